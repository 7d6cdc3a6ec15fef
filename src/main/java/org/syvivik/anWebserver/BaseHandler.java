/*
 * Abstract base for request handlers; sendData sets the response body to the given string encoded
 * as UTF-8, and leaves it unset if that encoding is unsupported.
 */
package org.syvivik.anWebserver;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpRequestHandler;

public abstract class BaseHandler implements HttpRequestHandler {

	public void sendData(HttpResponse res, String data) {
		try {
			res.setEntity(new StringEntity(data, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

}
