/*
 * Checks UriUtils.getParamValue against query strings of the kind a browser form sends.
 */
package org.syvivik.pcsms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URISyntaxException;

import org.junit.Test;

public class UriUtilsTest {

	@Test
	public void decodesAsABrowserFormSends() throws Exception {
		// %2B decodes to '+' while a bare '+' becomes a space. A name with no '=' yields an empty
		// string, not null.
		String uri = "/sms?phone=10086&msg=%E4%BD%A0%E5%A5%BD+a%2Bb&save";
		assertEquals("10086", UriUtils.getParamValue(uri, "phone"));
		assertEquals("你好 a+b", UriUtils.getParamValue(uri, "msg"));
		assertEquals("", UriUtils.getParamValue(uri, "save"));
	}

	@Test
	public void absentParameterIsNull() throws Exception {
		assertNull(UriUtils.getParamValue("/sms?phone=1", "msg"));
		// Names must match whole, so myphone does not satisfy phone. A URI without '?' has no
		// parameters.
		assertNull(UriUtils.getParamValue("/sms?myphone=1", "phone"));
		assertNull(UriUtils.getParamValue("/sms", "phone"));
	}

	@Test
	public void booleanFallsBackToTheDefaultOnlyWhenAbsent() throws Exception {
		assertTrue(UriUtils.getParamValue("/sms?save=true", "save", false));
		assertFalse(UriUtils.getParamValue("/sms?save=false", "save", true));
		assertTrue(UriUtils.getParamValue("/sms?phone=1", "save", true));
		assertFalse(UriUtils.getParamValue("/sms?phone=1", "save", false));
	}

	@Test(expected = URISyntaxException.class)
	public void unparsableUriThrows() throws Exception {
		// %zz is not a valid escape, so java.net.URI rejects the string before any parameter is
		// read.
		UriUtils.getParamValue("/sms?msg=%zz", "msg");
	}
}
