package org.syvivik.pcsms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.FutureTask;

/** A browser for the tests, on a raw socket to MainActivity's server at 127.0.0.1:8888. */
final class Http {

	/**
	 * Sends GET path from another thread while this, the main thread, plays the phone: it idles
	 * the main looper and has the radio report each send with the given results (see
	 * SmsRadio.report). Returns the whole response.
	 */
	static String get(String path, int... results) throws Exception {
		FutureTask<String> get = new FutureTask<>(() -> {
			try (Socket socket = connect()) {
				socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
				return new String(socket.getInputStream().readAllBytes(), "UTF-8");
			}
		});
		new Thread(get).start();
		while (!get.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			SmsRadio.report(results);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return get.get();
	}

	/** Connects once the server listens; the server binds its port on its own thread. */
	static Socket connect() throws Exception {
		for (int tries = 1;; tries++) {
			try {
				return new Socket("127.0.0.1", 8888);
			} catch (ConnectException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}
}
