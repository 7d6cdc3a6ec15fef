/*
 * Requests pages from MainActivity's server through Http.get and checks the status line, headers
 * and body against the app's webapp assets. It also covers path climbing, a repeated start, an
 * idle client and MIME lookup. Each test gets a freshly started server on port 8888.
 */
package org.syvivik.pcsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.InputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syvivik.anWebserver.DefaultHandler;
import org.syvivik.anWebserver.MimeType;
import org.syvivik.anWebserver.WebServer;

/** The browser's pages, through MainActivity's server. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_start).performClick();
	}

	@After
	public void stop() {
		activity.findViewById(R.id.btn_stop).performClick();
	}

	@Test
	public void rootServesIndexHtml() throws Exception {
		String response = Http.get("/", Activity.RESULT_OK);
		try (InputStream page = activity.getAssets().open("webapp/index.html")) {
			assertTrue(response.startsWith("HTTP/1.1 200 OK"));
			assertTrue(response.contains("\r\nContent-Type: text/html\r\n"));
			// The body must be exactly the asset's bytes, read as UTF-8, after the blank line that
			// ends the headers.
			assertTrue(response.endsWith("\r\n\r\n" + new String(page.readAllBytes(), "UTF-8")));
		}
	}

	@Test
	public void missingOrClimbingPathsAreNotFound() throws Exception {
		String response = Http.get("/none.html", Activity.RESULT_OK);
		assertTrue(response.startsWith("HTTP/1.1 404 Not Found"));
		assertTrue(response.endsWith("\r\n\r\nnot found:/none.html"));
		// Paths that climb out of the asset folder, through '/' or an encoded backslash, must get
		// 404 rather than a file.
		assertTrue(Http.get("/a/../../x", Activity.RESULT_OK).startsWith("HTTP/1.1 404"));
		assertTrue(Http.get("/a%5C..%5C..%5Cx", Activity.RESULT_OK).startsWith("HTTP/1.1 404"));
	}

	@Test
	public void startingARunningServerKeepsItServing() throws Exception {
		activity.findViewById(R.id.btn_stop).performClick();
		// A bare server with only the asset handler, so start can be called twice on the same
		// instance.
		WebServer server = new WebServer(8888);
		server.register("/*", new DefaultHandler(activity.getAssets(), "webapp"));
		server.start();
		Http.connect().close();
		server.start();
		Thread.sleep(2500); // longer than the accept timeout, after which a replaced listener is gone
		try {
			assertTrue(Http.get("/", Activity.RESULT_OK).startsWith("HTTP/1.1 200 OK"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void silentClientIsClosed() throws Exception {
		try (Socket socket = Http.connect()) {
			// A client that sends nothing must be closed within ten seconds. read returns -1 at
			// end of stream, while a timeout would throw instead.
			socket.setSoTimeout(10000);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void mimeTypeComesFromTheExtensionAfterTheLastDot() {
		assertEquals("text/html", MimeType.getFileMimeType("/a.b/index.html"));
		// No dot after the last '/', a bare ".html", or an unknown extension all give no MIME
		// type.
		assertNull(MimeType.getFileMimeType("/a.b/index"));
		assertNull(MimeType.getFileMimeType(".html"));
		assertNull(MimeType.getFileMimeType("/a.nope"));
	}
}
