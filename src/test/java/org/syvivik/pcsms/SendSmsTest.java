/*
 * Sends SMS requests through MainActivity's server and plays the radio's reports with chosen
 * results. It then checks the response body, the log panel, and the rows written to the SMS
 * content provider. Each test registers the SMS service and starts the server before any request.
 */
package org.syvivik.pcsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Sending SMS from the browser, through MainActivity's server and the SMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {

	/** A message that the SMS service divides into several parts. */
	private static final String LONG_MSG = new String(new char[200]).replace('\0', 'a');

	private MainActivity activity;

	@Before
	public void start() {
		// Needed before any send, since SmsManager relies on this service to divide messages.
		SmsRadio.register();
		activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_start).performClick();
	}

	@After
	public void stop() {
		activity.findViewById(R.id.btn_stop).performClick();
	}

	private CharSequence log() {
		return ((TextView) activity.findViewById(R.id.txt_info)).getText();
	}

	private List<ShadowContentResolver.InsertStatement> saved() {
		return shadowOf(activity.getContentResolver()).getInsertStatements();
	}

	@Test
	public void sentMessageAnswersOkLogsAndIsSaved() throws Exception {
		// The msg is percent-encoded UTF-8 with '+' for the space, as a browser form sends it. The
		// saved body shows it decoded.
		String response = Http.get("/sms?phone=10086&msg=%E4%BD%A0%E5%A5%BD+hi&save=true", Activity.RESULT_OK);
		assertTrue(response.endsWith("\r\n\r\nok"));
		assertTrue(log().toString().endsWith(" 发送成功:10086\n"));
		assertEquals(1, saved().size());
		assertEquals("content://sms/sent", saved().get(0).getUri().toString());
		ContentValues row = saved().get(0).getContentValues();
		assertEquals("10086", row.getAsString("address"));
		assertEquals("你好 hi", row.getAsString("body"));
		// 2 is the SMS provider's sent-message type.
		assertEquals(2, (int) row.getAsInteger("type"));
	}

	@Test
	public void longMessageWaitsForEveryPart() throws Exception {
		// Asks SmsManager how many parts 200 'a's make, so the log check follows its division
		// rather than a fixed count.
		int parts = SmsManager.getDefault().divideMessage(LONG_MSG).size();
		assertTrue(parts > 1);
		assertTrue(Http.get("/sms?phone=10010&msg=" + LONG_MSG, Activity.RESULT_OK).endsWith("\r\n\r\nok"));
		// A multipart send logs its part count in parentheses; a three-part send, for example,
		// ends in "(3条)".
		assertTrue(log().toString().endsWith(" 发送成功:10010(" + parts + "条)\n"));
		// No save parameter was given, so no row is written.
		assertTrue(saved().isEmpty());
		// no part's report is left over to answer the next send
		assertTrue(Http.get("/sms?phone=10010&msg=hi", SmsManager.RESULT_ERROR_GENERIC_FAILURE).endsWith("\r\n\r\nfailed"));
	}

	@Test
	public void failedSendAnswersFailedAndLogsInRed() throws Exception {
		String response = Http.get("/sms?phone=10086&msg=hi", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertTrue(response.endsWith("\r\n\r\nfailed"));
		Spanned log = (Spanned) log();
		int at = log.toString().indexOf("发送失败:10086");
		// Looks for a colour span over the first character of the failure entry.
		ForegroundColorSpan[] red = log.getSpans(at, at + 1, ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(Color.RED, red[0].getForegroundColor());
		// a long message whose first part fails is failed and not saved; the next send is not held to it
		assertTrue(Http.get("/sms?phone=10010&save=true&msg=" + LONG_MSG, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
				Activity.RESULT_OK).endsWith("\r\n\r\nfailed"));
		assertTrue(saved().isEmpty());
		assertTrue(Http.get("/sms?phone=10086&msg=hi", Activity.RESULT_OK).endsWith("\r\n\r\nok"));
	}

	@Test
	public void sendThatNeverReportsAnswersFailedAfterAMinute() throws Exception {
		// No results are passed, so no sent intent ever fires and the server gives up with failed.
		// This makes the test take about a minute.
		assertTrue(Http.get("/sms?phone=10086&msg=hi").endsWith("\r\n\r\nfailed"));
		// An OK send afterwards still succeeds, so the abandoned wait does not block later sends.
		assertTrue(Http.get("/sms?phone=10086&msg=hi", Activity.RESULT_OK).endsWith("\r\n\r\nok"));
	}

	@Test
	public void missingPhoneOrMsgSendsNothing() throws Exception {
		// Both phone and msg are required. Either one missing gets the fixed reply and no send, as
		// the log check confirms.
		assertTrue(Http.get("/sms?phone=10086", Activity.RESULT_OK).endsWith("\r\n\r\nmsg or phone null"));
		assertTrue(Http.get("/sms?msg=hi", Activity.RESULT_OK).endsWith("\r\n\r\nmsg or phone null"));
		assertFalse(log().toString().contains("发送"));
	}
}
