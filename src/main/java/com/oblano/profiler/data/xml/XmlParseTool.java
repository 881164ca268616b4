/*
 * Static helpers that read attributes by qualified name from a SAX Attributes set and convert them
 * to long, String or Date. The mandatory variants go through getMandatoryText, so a missing
 * attribute throws IllegalArgumentException, while getLong falls back to its default and getText
 * returns null.
 */
package com.oblano.profiler.data.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

public class XmlParseTool {
	
	
	// .......................
	// === UTIL Methods ===
	// .......................
	
	/////////////////////////////////////////////////////////////////////////////
	public static final long getLong(Attributes i_attribs,
					String i_qName, long i_default) {
		
		String xStr = i_attribs.getValue(i_qName);
		if (xStr == null) return i_default;	

		// A value that is present but not numeric is not replaced by the default: Long.parseLong
		// throws NumberFormatException, for example on "12x".
		return Long.parseLong(xStr);
	}

	
	/////////////////////////////////////////////////////////////////////////////
	public static final long getMandatoryLong(final Attributes i_attribs, final String i_qName)  {

		final String xStr = getMandatoryText(i_attribs, i_qName);
		// A missing attribute fails in getMandatoryText before parsing, and a non-numeric one
		// throws NumberFormatException here.
		return Long.parseLong(xStr);
	}


	/////////////////////////////////////////////////////////////////////////////
	public static final String getMandatoryText(Attributes i_attribs, String i_qName) {		
		
		String res = i_attribs.getValue(i_qName);
		if (res == null) {
			// The message names the attribute that was asked for, so the caller can tell which
			// mandatory field was absent.
			throw new IllegalArgumentException("Mandatory attribute not found: " + i_qName);
		}
		
		return res;
	}

	
	/////////////////////////////////////////////////////////////////////////////
	public static final String getText(Attributes i_attribs, String i_qName) {		
		return i_attribs.getValue(i_qName);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	public static final Date getMandatoryTime(Attributes i_attribs, String i_qName)
					throws ParseException  {
		
		String dateStr = getMandatoryText(i_attribs, i_qName);
		
		// The text must match yyyy-MM-dd HH:mm:ss.SSS and is read in the default time zone. A
		// value that doesn't fit raises ParseException instead of returning null.
		return getTimeFormat().parse(dateStr);
	}


	/////////////////////////////////////////////////////////////////////////////
	public static final SimpleDateFormat getTimeFormat() {
		// A new formatter is built on each call, so the non-thread-safe SimpleDateFormat is never
		// shared between callers.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}
}
