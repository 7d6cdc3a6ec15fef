/*
 * Maps file extensions to MIME type strings through a static table filled once when the class
 * loads. getFileMimeType takes the text after a path's last dot and looks it up, returning null
 * when there is no extension or no entry for it.
 */
package org.syvivik.anWebserver;

import java.util.HashMap;

public class MimeType {
	/**
	 * All state and the lookup are static, so no instance is needed.
	 */
	public MimeType() {
	}

	// 根据扩展名来确定MIME类型
	final static HashMap<String, String> mimeMapping = new HashMap<String, String>();

	static {
		// Keys are extensions without the leading dot.
		mimeMapping.put("abs", "audio/x-mpeg");
		mimeMapping.put("ai", "application/postscript");
		mimeMapping.put("aif", "audio/x-aiff");
		mimeMapping.put("aifc", "audio/x-aiff");
		mimeMapping.put("aiff", "audio/x-aiff");
		mimeMapping.put("aim", "application/x-aim");
		mimeMapping.put("art", "image/x-jg");
		mimeMapping.put("asf", "video/x-ms-asf");
		mimeMapping.put("asx", "video/x-ms-asf");
		mimeMapping.put("au", "audio/basic");
		mimeMapping.put("avi", "video/x-msvideo");
		mimeMapping.put("avx", "video/x-rad-screenplay");
		mimeMapping.put("bcpio", "application/x-bcpio");
		mimeMapping.put("bin", "application/octet-stream");
		mimeMapping.put("bmp", "image/bmp");
		// "body" files are sent as text/html, the same as htm and html.
		mimeMapping.put("body", "text/html");
		mimeMapping.put("cdf", "application/x-cdf");
		mimeMapping.put("cer", "application/x-x509-ca-cert");
		mimeMapping.put("class", "application/java");
		mimeMapping.put("cpio", "application/x-cpio");
		mimeMapping.put("csh", "application/x-csh");
		mimeMapping.put("css", "text/css");
		mimeMapping.put("dib", "image/bmp");
		mimeMapping.put("doc", "application/msword");
		// dtd, java, jsf and jspf are all sent as plain text.
		mimeMapping.put("dtd", "text/plain");
		mimeMapping.put("dv", "video/x-dv");
		mimeMapping.put("dvi", "application/x-dvi");
		mimeMapping.put("eps", "application/postscript");
		mimeMapping.put("etx", "text/x-setext");
		mimeMapping.put("exe", "application/octet-stream");
		mimeMapping.put("gif", "image/gif");
		mimeMapping.put("gtar", "application/x-gtar");
		mimeMapping.put("gz", "application/x-gzip");
		mimeMapping.put("hdf", "application/x-hdf");
		mimeMapping.put("hqx", "application/mac-binhex40");
		mimeMapping.put("htc", "text/x-component");
		mimeMapping.put("htm", "text/html");
		mimeMapping.put("html", "text/html");
		// hqx was already put above with this same value, so this put leaves the map unchanged.
		mimeMapping.put("hqx", "application/mac-binhex40");
		mimeMapping.put("ief", "image/ief");
		mimeMapping.put("jad", "text/vnd.sun.j2me.app-descriptor");
		mimeMapping.put("jar", "application/java-archive");
		mimeMapping.put("java", "text/plain");
		mimeMapping.put("jnlp", "application/x-java-jnlp-file");
		// Three spellings map to one type, so jpe, jpeg and jpg files are all sent as image/jpeg.
		mimeMapping.put("jpe", "image/jpeg");
		mimeMapping.put("jpeg", "image/jpeg");
		mimeMapping.put("jpg", "image/jpeg");
		mimeMapping.put("js", "text/javascript");
		mimeMapping.put("jsf", "text/plain");
		mimeMapping.put("jspf", "text/plain");
		mimeMapping.put("kar", "audio/x-midi");
		mimeMapping.put("latex", "application/x-latex");
		mimeMapping.put("m3u", "audio/x-mpegurl");
		mimeMapping.put("mac", "image/x-macpaint");
		mimeMapping.put("man", "application/x-troff-man");
		mimeMapping.put("me", "application/x-troff-me");
		mimeMapping.put("mid", "audio/x-midi");
		mimeMapping.put("midi", "audio/x-midi");
		mimeMapping.put("mif", "application/x-mif");
		mimeMapping.put("mov", "video/quicktime");
		mimeMapping.put("movie", "video/x-sgi-movie");
		// The mp1, mp2, mp3, mpa and mpega keys are audio, while mpe, mpeg and mpg are typed
		// video/mpeg.
		mimeMapping.put("mp1", "audio/x-mpeg");
		mimeMapping.put("mp2", "audio/x-mpeg");
		mimeMapping.put("mp3", "audio/x-mpeg");
		mimeMapping.put("mpa", "audio/x-mpeg");
		mimeMapping.put("mpe", "video/mpeg");
		mimeMapping.put("mpeg", "video/mpeg");
		mimeMapping.put("mpega", "audio/x-mpeg");
		mimeMapping.put("mpg", "video/mpeg");
		mimeMapping.put("mpv2", "video/mpeg2");
		mimeMapping.put("ms", "application/x-wais-source");

		mimeMapping.put("nc", "application/x-netcdf");

		mimeMapping.put("oda", "application/oda");

		mimeMapping.put("pbm", "image/x-portable-bitmap");
		mimeMapping.put("pct", "image/pict");
		mimeMapping.put("pdf", "application/pdf");
		mimeMapping.put("pgm", "image/x-portable-graymap");
		mimeMapping.put("pic", "image/pict");
		mimeMapping.put("pict", "image/pict");
		mimeMapping.put("pls", "audio/x-scpls");
		mimeMapping.put("png", "image/png");
		mimeMapping.put("pnm", "image/x-portable-anymap");
		mimeMapping.put("pnt", "image/x-macpaint");
		mimeMapping.put("ppm", "image/x-portable-pixmap");
		mimeMapping.put("ppt", "application/powerpoint");
		mimeMapping.put("ps", "application/postscript");
		mimeMapping.put("psd", "image/x-photoshop");

		mimeMapping.put("qt", "video/quicktime");
		mimeMapping.put("qti", "image/x-quicktime");
		mimeMapping.put("qtif", "image/x-quicktime");

		mimeMapping.put("ras", "image/x-cmu-raster");
		mimeMapping.put("rgb", "image/x-rgb");
		mimeMapping.put("rm", "application/vnd.rn-realmedia");
		mimeMapping.put("roff", "application/x-troff");
		mimeMapping.put("rtf", "application/rtf");
		mimeMapping.put("rtx", "text/richtext");

		mimeMapping.put("sh", "application/x-sh");
		mimeMapping.put("shar", "application/x-shar");
		mimeMapping.put("smf", "audio/x-midi");
		mimeMapping.put("sit", "application/x-stuffit");
		mimeMapping.put("snd", "audio/basic");
		mimeMapping.put("src", "application/x-wais-source");
		mimeMapping.put("sv4cpio", "application/x-sv4cpio");
		mimeMapping.put("sv4crc", "application/x-sv4crc");
		mimeMapping.put("swf", "application/x-shockwave-flash");

		mimeMapping.put("t", "application/x-troff");
		mimeMapping.put("tar", "application/x-tar");
		mimeMapping.put("tcl", "application/x-tcl");
		mimeMapping.put("tex", "application/x-tex");
		mimeMapping.put("texi", "application/x-texinfo");
		mimeMapping.put("texinfo", "application/x-texinfo");
		mimeMapping.put("tif", "image/tiff");
		mimeMapping.put("tiff", "image/tiff");
		mimeMapping.put("tr", "application/x-troff");
		mimeMapping.put("tsv", "text/tab-separated-values");
		mimeMapping.put("txt", "text/plain");

		mimeMapping.put("ulw", "audio/basic");
		mimeMapping.put("ustar", "application/x-ustar");

		mimeMapping.put("xbm", "image/x-xbitmap");
		mimeMapping.put("xht", "application/xhtml+xml");
		mimeMapping.put("xhtml", "application/xhtml+xml");
		mimeMapping.put("xml", "text/xml");
		mimeMapping.put("xpm", "image/x-xpixmap");
		mimeMapping.put("xsl", "text/xml");
		mimeMapping.put("xwd", "image/x-xwindowdump");

		mimeMapping.put("wav", "audio/x-wav");
		mimeMapping.put("svg", "image/svg+xml");
		// svgz gets the same type as svg.
		mimeMapping.put("svgz", "image/svg+xml");
		mimeMapping.put("vsd", "application/x-visio");
		mimeMapping.put("wbmp", "image/vnd.wap.wbmp");
		mimeMapping.put("wml", "text/vnd.wap.wml");
		mimeMapping.put("wmlc", "application/vnd.wap.wmlc");
		mimeMapping.put("wmls", "text/vnd.wap.wmlscript");
		mimeMapping.put("wmlscriptc", "application/vnd.wap.wmlscriptc");

		mimeMapping.put("wrl", "x-world/x-vrml");

		// Both cases of z are listed because keys match case-sensitively; every other key is
		// lowercase, so "A.PNG" gets null and DefaultHandler sends it with no content type.
		mimeMapping.put("Z", "application/x-compress");
		mimeMapping.put("z", "application/x-compress");
		mimeMapping.put("zip", "application/zip");
	}

	/**
	 * A null s throws NullPointerException.
	 */
	public static String getFileMimeType(String s) {
		// Searching from s.length() scans the whole string, the same as lastIndexOf('.');
		// "/a/b.html" gives i = 4 and the extension "html".
		int i = s.lastIndexOf('.', s.length());
		// i is -1 when there is no dot, and 0 for a name whose only dot is its first character, as
		// in ".htaccess"; both return null.
		if (i <= 0)
			return null;

		// The extension is everything after the last dot, even across slashes: "/v1.2/readme"
		// gives "2/readme" and "name." gives "", neither of which is in the table, so the result
		// is null.
		String ext = s.substring(i + 1);
		return mimeMapping.get(ext);
	}
}
