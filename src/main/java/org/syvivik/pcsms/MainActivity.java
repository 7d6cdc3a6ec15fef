/*
 * Runs a web server on port 8888 that serves bundled web pages and sends text messages on request,
 * while the screen shows the server address, the Wi-Fi state and a timestamped log. A request to
 * /sms reaches the SmsSender built in onCreate. It splits the text into parts, sends them and
 * blocks on SendReceiver until every part has reported back. The boolean result goes to the
 * caller, and a log line goes through MyHandler to the UI thread. The server starts only from the
 * Start button, and onDestroy stops it and unregisters both receivers.
 */
package org.syvivik.pcsms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatActivity;
import com.baidu.mobstat.StatService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.syvivik.anWebserver.DefaultHandler;
import org.syvivik.anWebserver.WebServer;

public class MainActivity extends StatActivity {
	private static final String TAG = "PCSMS";
	private TextView txtServerInfo;
	private TextView txtInfo;
	private TextView txtUsage;
	private TextView txtWifiState;
	private ImageView imgWifiState;
	private ToggleButton btnScreen;
	private Button btnStart;
	private Button btnStop;
	private ScrollView scrollTxtInfo;
	/**
	 * Created with the activity but not started until Start is clicked.
	 */
	private WebServer server = new WebServer(8888);
	/**
	 * The same action names the PendingIntent broadcast and SendReceiver's filter, so the two must
	 * stay equal.
	 */
	private static String ACTION_SMS_SEND = "com.syvivik.pcsms.sendsms";
	private SendReceiver sendReceiver;
	private WIFIStateReceiver wifiReceiver;
	/**
	 * Built during activity construction, so it posts to the main thread's looper.
	 */
	private Handler handler = new MyHandler(this);
	private SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Every path not matched more specifically is served from the "webapp" assets folder.
		server.register("/*", new DefaultHandler(getAssets(), "webapp"));

		sendReceiver = new SendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SMS_SEND);
		this.registerReceiver(sendReceiver, filter);
		server.register("/sms", new SendSmsHandler(new SmsSender() {
			// Synchronized on the single instance handed to SendSmsHandler, so only one send at a
			// time uses SendReceiver's shared permits and result code.
			@Override
			public synchronized boolean sendSms(String phonenumber, String msg,
					boolean save) {
				boolean result = false;
				SmsManager smsMgr = SmsManager.getDefault();
				try {
					ArrayList<String> msgs = smsMgr.divideMessage(msg);
					ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
					Intent i = new Intent(ACTION_SMS_SEND);
					i.putExtra("syvivik.sms.phone", phonenumber);
					// One PendingIntent is reused for every part, so each part's sent status
					// produces one ACTION_SMS_SEND broadcast; delivery intents are null, so
					// delivery reports are never awaited.
					PendingIntent pi = PendingIntent.getBroadcast(
							MainActivity.this, 0, i,
							PendingIntent.FLAG_UPDATE_CURRENT);

					// One entry per part makes the broadcast count equal msgs.size(): a 3-part
					// text gives 3 broadcasts, matching getResult(3).
					for (int j = 0; j < msgs.size(); j++) {
						sentIntents.add(pi);
					}
					smsMgr.sendMultipartTextMessage(phonenumber, null, msgs,
							sentIntents, null);

					// blocks until every part has reported its send status, for a minute at most
					result = sendReceiver.getResult(msgs.size());

					if (result) {
						StatService.onEvent(MainActivity.this, "sendsms", "ok",
								1);
						// what -1 marks success, so MyHandler logs it without red; the part count
						// is appended only for multi-part texts, e.g. "(3条)".
						handler.obtainMessage(
								-1,
								"发送成功:"
										+ phonenumber
										+ (msgs.size() == 1 ? "" : "("
												+ msgs.size() + "条)"))
								.sendToTarget();
						if (save) {
							// A copy goes into the system sent box only after a successful send
							// and only when save was requested; type 2 is the sent-box type, and
							// read 0 leaves it unread.
							ContentValues values = new ContentValues();

							values.put("date", System.currentTimeMillis());
							values.put("read", 0);
							values.put("type", 2);
							values.put("address", phonenumber);
							values.put("body", msg);
							getContentResolver().insert(
									Uri.parse("content://sms/sent"), values);
						}
					} else {
						StatService.onEvent(MainActivity.this, "sendsms",
								"fail", 1);
						// what 0, like any value but -1, is shown in red.
						handler.obtainMessage(0, "发送失败:" + phonenumber)
								.sendToTarget();
					}

				} catch (Exception e) {
					// Any exception from splitting, sending or waiting is logged in red and
					// returned as false.
					handler.obtainMessage(1, "发送失败:" + phonenumber)
							.sendToTarget();
					result = false;
				}
				return result;
			}

		}));

		// Looks up the views that onStart and the Wi-Fi receiver below update.
		init();

		wifiReceiver = new WIFIStateReceiver();
		IntentFilter wififilter = new IntentFilter();
		// Both actions refresh the Wi-Fi line; only connectivity changes also refresh the URL
		// line.
		wififilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		wififilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		this.registerReceiver(wifiReceiver, wififilter);

	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		// The activity's receivers were registered in onCreate and are released here along with
		// the server.
		server.stop();
		if (sendReceiver != null) {
			this.unregisterReceiver(sendReceiver);
		}
		if (wifiReceiver != null) {
			this.unregisterReceiver(wifiReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The server state or network may have changed while the activity was hidden.
		updateUrl();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.menu_exit) {
			// finish leads to onDestroy, which stops the server.
			finish();
		} else if (item.getItemId() == R.id.menu_usage) {
			// The usage text replaces the log until the next info() call swaps them back.
			scrollTxtInfo.setVisibility(View.GONE);
			txtUsage.setVisibility(View.VISIBLE);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateWifiState();
		Log.d(TAG, "onStart");
	}

	private void init() {
		scrollTxtInfo = (ScrollView) findViewById(R.id.scroll_txt_info);
		txtWifiState = (TextView) findViewById(R.id.wifi_state);
		imgWifiState = (ImageView) findViewById(R.id.wifi_state_image);

		imgWifiState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});

		txtInfo = (TextView) findViewById(R.id.txt_info);
		txtUsage = (TextView) findViewById(R.id.txt_usage);
		txtUsage.setText(Html.fromHtml(getString(R.string.usage)));
		txtServerInfo = (TextView) findViewById(R.id.txt_serverurl);
		btnScreen = (ToggleButton) findViewById(R.id.btn_screen);
		// Keep-screen-on follows the toggle once at start and again on each change.
		btnScreen.setKeepScreenOn(btnScreen.isChecked());
		btnScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				btnScreen.setKeepScreenOn(btnScreen.isChecked());
			}
		});
		btnStart = (Button) findViewById(R.id.btn_start);
		btnStop = (Button) findViewById(R.id.btn_stop);
		// Stop starts disabled because the server is not running yet.
		btnStop.setEnabled(false);

		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guard prevents a second start, but the buttons and log are updated either
				// way.
				if (!server.isRunning()) {
					Log.i(TAG, "start web server:" + server.getServerUrl());
					server.start();
				}
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
				info("启动成功", false);
				updateUrl();

				// The server still starts without Wi-Fi; the user only gets a warning toast.
				if (!isWifiOk()) {
					Toast.makeText(getApplicationContext(),
							R.string.wifi_state_off_tip, Toast.LENGTH_LONG)
							.show();
				}

			}
		});

		btnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				server.stop();
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
				info("服务已经停止!", false);
				updateUrl();
			}
		});
	}

	/**
	 * Appends one timestamped line such as "14:03:27 text", wrapped in a red font tag when error
	 * is set. Both cases pass through Html.fromHtml, so markup in the text is parsed too. It also
	 * switches the view from usage to the log.
	 */
	private void info(String info, boolean error) {
		txtUsage.setVisibility(View.GONE);
		scrollTxtInfo.setVisibility(View.VISIBLE);
		StringBuilder sb = new StringBuilder();
		sb.append(hhmmss.format(new Date())).append(" ");
		if (error) {
			sb.append("<font color='red'>");
			sb.append(info);
			sb.append("</font>");
		} else {
			sb.append(info);
		}
		txtInfo.append(Html.fromHtml(sb.toString()));
		txtInfo.append("\n");
		// Keeps the newest line in view.
		scrollTxtInfo.fullScroll(ScrollView.FOCUS_DOWN);
	}

	private void updateWifiState() {
		if (isWifiOk()) {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// The connected SSID is inserted into the wifi_state_on string before it is parsed as
			// HTML.
			txtWifiState.setText(Html.fromHtml(getString(R.string.wifi_state_on, wifiManager.getConnectionInfo().getSSID())));
			imgWifiState.setImageResource(R.drawable.wifi_state_on);
		} else {
			txtWifiState.setText(Html.fromHtml(getString(R.string.wifi_state_off)));
			imgWifiState.setImageResource(R.drawable.wifi_state_off);
		}
	}

	/**
	 * True only when the Wi-Fi network reports connected; mobile data does not count.
	 */
	private boolean isWifiOk() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.isConnected();
	}

	private void updateUrl() {
		if (!server.isRunning()) {
			txtServerInfo.setText(getString(R.string.service_off));
		} else {
			txtServerInfo.setText(getString(R.string.uri, server.getServerUrl()));
		}
	}

	/**
	 * Turns posted messages into log lines: what -1 is normal text, any other value red.
	 */
	private static class MyHandler extends Handler {
		private MainActivity activity;

		public MyHandler(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.info((String) msg.obj, msg.what != -1);
		}
	}

	/**
	 * Shared between the blocked sending thread and broadcast delivery. Each part's report adds
	 * one permit, and resultCode keeps the first non-OK code.
	 */
	private class SendReceiver extends BroadcastReceiver {
		private int resultCode = Activity.RESULT_OK;
		private Semaphore smsSem = new Semaphore(0);

		public boolean getResult(int count) {
			boolean success = false;
			try {
				// Takes all count permits at once or none. If a 3-part send gets only 2 reports
				// within the minute, the result is false even if both were OK.
				if (smsSem.tryAcquire(count, 60, TimeUnit.SECONDS)
						&& resultCode == Activity.RESULT_OK) {
					success = true;
				}
				// the next send starts afresh
				resultCode = Activity.RESULT_OK;
				// Discards late reports from a timed-out send so they are not counted toward the
				// next one.
				smsSem.drainPermits();
			} catch (InterruptedException e) {
				// An interrupted wait returns false, and the reset above is skipped.
				Log.e(TAG, "error when wait for send result", e);
			}
			return success;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// the first failed part decides the send's result
			if (resultCode == Activity.RESULT_OK) {
				resultCode = this.getResultCode();
			}
			// Every part's code is logged, not only the first failure.
			Log.d("sms", String.valueOf(this.getResultCode()));
			smsSem.release();
		}
	}

	public class WIFIStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateWifiState();
			final String action = intent.getAction();
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				updateUrl();
			}
		}
	}
}
