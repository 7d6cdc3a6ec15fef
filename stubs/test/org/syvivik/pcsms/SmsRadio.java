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
	 * Reports the waiting multipart send, once: prints it and sends its sent intents, part by part,
	 * with the given results, the last one for the remaining parts (no results: no report).
	 * Returns false when no send is waiting.
	 */
	public static boolean report(int... results) throws PendingIntent.CanceledException {
		ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextMultipartParams send = sms.getLastSentMultipartTextMessageParams();
		if (send == null) {
			return false;
		}
		sms.clearLastSentMultipartTextMessageParams();
		System.out.println("SMS to " + send.getDestinationAddress() + ": " + send.getParts());
		for (int i = 0; i < send.getSentIntents().size() && results.length > 0; i++) {
			send.getSentIntents().get(i).send(RuntimeEnvironment.getApplication(),
					results[Math.min(i, results.length - 1)], null);
		}
		return true;
	}
}
