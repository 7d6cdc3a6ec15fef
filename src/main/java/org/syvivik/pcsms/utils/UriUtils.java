/*
 * Reads single query parameters from a request URI. The boolean overload calls the string lookup
 * and falls back to its default only when that lookup returns null.
 */
package org.syvivik.pcsms.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class UriUtils {

	/**
	 * 返回uri中名为name的参数值，按浏览器表单的编码解码（UTF-8，'+'为空格）；没有该参数时返回null。
	 */
	public static String getParamValue(String uri, String name)
			throws URISyntaxException {
		String query = new URI(uri).getRawQuery();
		if (query == null) {
			return null;
		}
		for (String param : query.split("&")) {
			int i = param.indexOf('=');
			// A pair with no '=' is all name, so a bare "save" matches and yields "". Only the
			// first matching pair is used.
			if (name.equals(i < 0 ? param : param.substring(0, i))) {
				try {
					return URLDecoder.decode(i < 0 ? "" : param.substring(i + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * 读取true/false参数；没有该参数时返回defaultValue。
	 */
	public static boolean getParamValue(String uri, String name,
			boolean defaultValue) throws URISyntaxException {
		String value = getParamValue(uri, name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
