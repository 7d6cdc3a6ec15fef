package org.syvivik.pcsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.syvivik.anWebserver.WebServer;

/** The phone's screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept beside the activity so a test can drive lifecycle steps such as destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume, so its views and click
		// handlers are in place.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer() {
		// Every test's server uses the same port 8888, so it must be released before the next test
		// starts its own.
		activity.findViewById(R.id.btn_stop).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int imageResId() {
		// Robolectric records which resource a drawable was created from, so the shown Wi-Fi image
		// can be compared by its id.
		return shadowOf(((ImageView) activity.findViewById(R.id.wifi_state_image)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void opensWithWifiStateServerLineUsageAndButtons() {
		// No Wi-Fi network has been set in the shadows, so the screen opens in the off state.
		assertEquals(activity.getString(R.string.wifi_state_off), text(R.id.wifi_state));
		assertEquals(R.drawable.wifi_state_off, imageResId());
		assertEquals(activity.getString(R.string.service_off), text(R.id.txt_serverurl));
		// The usage view holds the HTML-rendered usage string, so the expectation renders it the
		// same way and compares plain text.
		assertEquals(Html.fromHtml(activity.getString(R.string.usage)).toString(), text(R.id.txt_usage));
		assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_stop).isEnabled());
		assertFalse(((ToggleButton) activity.findViewById(R.id.btn_screen)).isChecked());
	}

	@Test
	public void startListensAndShowsTheUrl() throws Exception {
		activity.findViewById(R.id.btn_start).performClick();
		// Blocks until the listener accepts, so the port is known to be bound before the checks.
		Http.connect().close();
		// The expected line formats the uri string with the URL that a WebServer on port 8888
		// reports.
		assertEquals(activity.getString(R.string.uri, new WebServer(8888).getServerUrl()),
				text(R.id.txt_serverurl));
		assertTrue(text(R.id.txt_info).endsWith(" 启动成功\n"));
		assertEquals(View.GONE, activity.findViewById(R.id.txt_usage).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_txt_info).getVisibility());
		// No Wi-Fi is connected here, so starting also shows the Wi-Fi-off tip as the latest
		// toast.
		assertEquals(activity.getString(R.string.wifi_state_off_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
		assertTrue(activity.findViewById(R.id.btn_stop).isEnabled());
	}

	/**
	 * Passes only when a plain connect to port 8888 is refused. Any accepted connection fails the
	 * test.
	 */
	private static void assertNotListening() throws Exception {
		try {
			new Socket("127.0.0.1", 8888).close();
			fail("still listening");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void stopStopsListening() throws Exception {
		activity.findViewById(R.id.btn_start).performClick();
		Http.connect().close();
		activity.findViewById(R.id.btn_stop).performClick();
		assertNotListening();
		assertTrue(text(R.id.txt_info).endsWith(" 服务已经停止!\n"));
		assertEquals(activity.getString(R.string.service_off), text(R.id.txt_serverurl));
		assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_stop).isEnabled());
	}

	@Test
	public void destroyStopsTheServer() throws Exception {
		activity.findViewById(R.id.btn_start).performClick();
		Http.connect().close();
		// Destroying the activity, with no Stop click, must be enough to close the listener.
		controller.destroy();
		assertNotListening();
	}

	@Test
	public void toggleKeepsTheScreenOn() {
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.btn_screen);
		toggle.performClick();
		assertTrue(toggle.getKeepScreenOn());
		toggle.performClick();
		assertFalse(toggle.getKeepScreenOn());
	}

	@Test
	public void menuShowsUsageAndExits() {
		activity.findViewById(R.id.btn_stop).performClick(); // logs, so the log panel shows
		// A RoboMenu lets the activity inflate its menu without a real menu UI, so items can be
		// found by id and handed straight to onOptionsItemSelected.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_usage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_usage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.scroll_txt_info).getVisibility());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wifiStateFollowsConnectivityAndOpensSettings() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets a connected Wi-Fi network in ConnectivityManager and an SSID in WifiManager; the
		// assertions below show the activity reads them when the broadcast arrives.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// state view changes.
		shadowOf(Looper.getMainLooper()).idle();
		// Uses info.getSSID() rather than the literal "home", so it matches whatever form WifiInfo
		// returns.
		assertEquals(activity.getString(R.string.wifi_state_on, info.getSSID()), text(R.id.wifi_state));
		assertEquals(R.drawable.wifi_state_on, imageResId());

		activity.findViewById(R.id.wifi_state_image).performClick();
		// Robolectric records the started intent instead of opening the settings screen.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
