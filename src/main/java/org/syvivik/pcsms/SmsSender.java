/*
 * Sends a text to a number, optionally saving it, and reports success.
 */
package org.syvivik.pcsms;

public interface SmsSender {
	
	boolean sendSms(String phonenum, String msg,boolean save);
}
