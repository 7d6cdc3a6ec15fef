/*
 * Serves static files stored under baseDir in the Android asset store. handle turns the request
 * URI into a path and opens it through openPath, which treats any path that climbs above the base
 * as missing. If a path ending in '/' opened nothing, it tries index.html, then index.htm. A file
 * that is found is read fully into memory, sent as a byte entity, and given a content type from
 * MimeType when its extension is known; otherwise sendNotFound sets a 404 status with a short text
 * body.
 */
package org.syvivik.anWebserver;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * 默认处理器。显示assets中baseDir目录下的文件。 如果请求的路径以/结尾，依此访问 index.html和index.htm
 * 
 */
public class DefaultHandler implements HttpRequestHandler {

	private static final String TAG = "DefaultHandler";
	private String[] defaultPages = { "index.html", "index.htm" };

	private AssetManager as;
	private String baseDir;

	public DefaultHandler(AssetManager as,String baseDir) {
		this.as = as;
		this.baseDir = baseDir;
	}

	public void handle(HttpRequest req, HttpResponse res, HttpContext ctx)
			throws HttpException, IOException {
		String path = getRequestPath(req);
		InputStream in = this.openPath(path);
		byte[] data;
		// 如果文件是以/结尾，看看是否存在目录下的index.html 或 index.htm文件
		if (in == null && path.endsWith("/")) {
			for (String dp : defaultPages) {
				in = this.openPath(path + dp);
				// 如果指定默认首页存在就用这个默认首页返回
				if (in != null) {
					// Appending the page name lets the MIME lookup see the extension: "/docs/"
					// becomes "/docs/index.html", which is typed text/html.
					path += dp;
					break;
				}
			}
		}
		if (in != null) {
			data = read(in);
			in.close();
			// read returns null only when reading failed part way; the stream has already been
			// closed above.
			if (data == null) {
				throw new HttpException("error when read:" + path);
			}
			
			ByteArrayEntity entity = new ByteArrayEntity(data);

			String mt = MimeType.getFileMimeType(path);
			if (mt != null) {
				entity.setContentType(mt);
			}
			res.setEntity(entity);
			Log.d(TAG,
					"200 OK " + req.getRequestLine().getUri());
		} else {
			this.sendNotFound(res, "not found:" + path);
			Log.d(TAG, "404 NF "
					+ req.getRequestLine().getUri());
		}

	}

	private InputStream openPath(String path) {
		InputStream in = null;
		// Traversal such as "/../secret" yields null, the same as a missing asset, so the caller
		// answers 404.
		if (leavesBaseDir(path)) {
			Log.d("open", path);
			return in;
		}
		try {
			in = this.as.open(this.baseDir + path);
		} catch (IOException e) {
			Log.d("open", path);
		}
		return in;
	}

	private static boolean leavesBaseDir(String path) {
		int depth = 0;
		// Splits on / or \ and tracks depth: "/a/../../x" gives the segments "", "a", "..", "..",
		// "x", so depth goes 1, 0, -1 and it returns true. Empty and "." segments leave depth
		// unchanged.
		for (String seg : path.split("[/\\\\]")) {
			if (seg.equals("..")) {
				if (--depth < 0) {
					return true;
				}
			} else if (seg.length() > 0 && !seg.equals(".")) {
				depth++;
			}
		}
		return false;
	}

	public void sendNotFound(HttpResponse res, String data) {
		res.setStatusLine(HttpVersion.HTTP_1_1,
				HttpStatus.SC_NOT_FOUND, "Not Found");
		if (data != null) {
			try {
				res.setEntity(new StringEntity(data, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * 返回请求的path, 例如：http://localhost/a/b.html  ，则返回 /a/b.html
	 */
	public String getRequestPath(HttpRequest req) {
		RequestLine rl = req.getRequestLine();
		String path;
		try {
			// Only the URI path is kept, so "/a/b.html?x=1" gives "/a/b.html". An unparsable URI,
			// or one without a path, falls back to "/", which then tries the index pages.
			URI uri = new URI(rl.getUri());
			path = uri.getPath();
			if (path == null) {
				path = "/";
			}
		} catch (URISyntaxException e) {
			path = "/";
		}
		return path;
	}
	
	public byte[] read(InputStream input) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(512);
		try {
			byte[] buffer = new byte[512];
			do {
				int numRead = input.read(buffer);
				// read returns -1 at end of stream; a count of 0 also ends the loop.
				if (numRead <= 0) {
					break;
				}
				output.write(buffer, 0, numRead);
			} while (true);

			output.flush();

			return output.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
