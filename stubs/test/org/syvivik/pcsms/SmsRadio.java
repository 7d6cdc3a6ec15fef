// Stand-in for the phone's SMS service and radio, compiled for the tests and the start only:
// Robolectric has no "isms" service, so SmsManager could not divide a message, and no radio to
// report a send.
package org.syvivik.pcsms;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

public class SmsRadio {

	/** Registers the "isms" service; its calls answer plain values. */
	public static void register() {
		ShadowServiceManager.addBinderService("isms", ISms.class,
				new ISms.Default() {
					@Override
					public IBinder asBinder() {
						return new Binder();
					}
				});
	}

	/**
	 * Reports the waiting multipart send, once: prints it and sends each of its sent intents with
	 * the given result. Returns false when no send is waiting.
	 */
	public static boolean report(int result) throws PendingIntent.CanceledException {
		ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams send = sms.getLastSentMultipartTextMessageParams();
		if (send == null) {
			return false;
		}
		sms.clearLastSentMultipartTextMessageParams();
		System.out.println("SMS to " + send.getDestinationAddress() + ": " + send.getParts());
		for (PendingIntent sent : send.getSentIntents()) {
			sent.send(RuntimeEnvironment.getApplication(), result, null);
		}
		return true;
	}
}
