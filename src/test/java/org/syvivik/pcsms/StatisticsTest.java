/*
 * Checks that screen sessions and SMS send outcomes reach the statistics SDK by polling the JSON
 * files it writes under the app's files directory. A pause should record a session naming
 * MainActivity. One successful and one failed send should each record a sendsms event labelled ok
 * or fail.
 */
package org.syvivik.pcsms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.SmsManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Usage statistics, read from the files that Baidu's SDK keeps. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	/** Waits for the SDK, which writes on its own threads, to put the text into the file. */
	private static boolean recorded(Activity activity, String file, String text) throws Exception {
		File f = new File(activity.getFilesDir(), file);
		// Polls up to 100 times, 100 ms apart, which is about ten seconds, before giving up with
		// false.
		for (int tries = 0; tries < 100; tries++) {
			if (f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void screenSessionAndSendResultsReachTheSdk() throws Exception {
		SmsRadio.register();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		controller.pause();
		assertTrue(recorded(activity, "__local_last_session.json", "\"n\":\"MainActivity\""));

		controller.resume();
		activity.findViewById(R.id.btn_start).performClick();
		try {
			Http.get("/sms?phone=10086&msg=hi", Activity.RESULT_OK);
			Http.get("/sms?phone=10086&msg=hi", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		} finally {
			// Stopping in finally frees the port even if a request throws.
			activity.findViewById(R.id.btn_stop).performClick();
		}
		// The events are checked only after Stop, and the SDK may still be writing, so both checks
		// poll.
		assertTrue(recorded(activity, "__local_stat_cache.json", "\"i\":\"sendsms\",\"l\":\"ok\""));
		assertTrue(recorded(activity, "__local_stat_cache.json", "\"i\":\"sendsms\",\"l\":\"fail\""));
	}
}
