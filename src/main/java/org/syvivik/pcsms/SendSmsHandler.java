/*
 * Turns a request to /sms into one text message. It reads phone, msg and save from the request URI
 * and hands them to the SmsSender, which blocks until sending finishes. The caller then gets a
 * plain-text status.
 */
package org.syvivik.pcsms;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.syvivik.anWebserver.BaseHandler;
import org.syvivik.pcsms.utils.UriUtils;

public class SendSmsHandler extends BaseHandler {

	private static final String TAG = "SMSSENDER";
	private SmsSender smsSender;

	public SendSmsHandler(SmsSender smsSender) {
		this.smsSender = smsSender;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,HttpContext context) throws HttpException,IOException {
		RequestLine reqLine = request.getRequestLine();
		String uri = reqLine.getUri();
		try {
			String phone = UriUtils.getParamValue(uri, "phone");
			String msg = UriUtils.getParamValue(uri, "msg");
			// save defaults to false when the parameter is absent.
			boolean save = UriUtils.getParamValue(uri, "save",false);
			
			// Both phone and msg must be non-empty; otherwise nothing is sent and the reply
			// explains why.
			if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(msg)){
				boolean ret = smsSender.sendSms(phone, msg,save);
				Log.d(TAG, "phone:" + phone +" msg:" + msg);
				// "ok" only when the sender reports that every part succeeded.
				sendData(response, ret ? "ok" : "failed");
			}else{
				Log.d(TAG, "not send phone:" + phone +" msg:" + msg);
				sendData(response, "msg or phone null");
			}
		} catch (URISyntaxException e) {
			// Wrapped because handle may throw only HttpException and IOException.
			throw new IOException(e);
		}
	}

}
