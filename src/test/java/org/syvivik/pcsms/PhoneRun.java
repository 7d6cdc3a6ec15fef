/*
 * Keeps a Robolectric-hosted MainActivity serving for a set time so a real browser can use it.
 * Each pass idles the main looper, reports any waiting SMS send with RESULT_OK, and echoes new log
 * lines to the console.
 */
package org.syvivik.pcsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity with Robolectric as its host, taps Start and serves the page until
 * the time is up. mvn test -Dtest=PhoneRun [-Dminutes=N]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

	@Test
	public void run() throws Exception {
		SmsRadio.register();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_start).performClick();
		System.out.println(((TextView) activity.findViewById(R.id.txt_serverurl)).getText());
		System.out.println("The page is at http://127.0.0.1:8888/");
		TextView log = (TextView) activity.findViewById(R.id.txt_info);
		int printed = 0;
		// Runs for the minutes system property, default 10. For example, -Dminutes=2 gives 120000
		// ms.
		long end = System.currentTimeMillis() + Long.getLong("minutes", 10) * 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SmsRadio.report(Activity.RESULT_OK);
			String[] lines = log.getText().toString().split("\n");
			// printed counts the lines already echoed, so each pass prints only the lines added
			// since the last one.
			for (; printed < lines.length; printed++) {
				System.out.println(lines[printed]);
			}
			Thread.sleep(100);
		}
		activity.findViewById(R.id.btn_stop).performClick();
	}
}
