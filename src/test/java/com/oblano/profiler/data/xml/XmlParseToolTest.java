/*
 * Tests two XmlParseTool readers of SAX attributes: a missing mandatory long must raise
 * IllegalArgumentException naming the attribute, and a time with a three-digit fraction must parse
 * to the exact millisecond in the default time zone.
 */
package com.oblano.profiler.data.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

public class XmlParseToolTest {

	@Test
	public void missingMandatoryAttributeIsRejected() {
		AttributesImpl xAttributes = new AttributesImpl();
		// Only "count" is present, so looking up "calls" hits the missing case.
		xAttributes.addAttribute("", "count", "count", "CDATA", "12");
		try {
			XmlParseTool.getMandatoryLong(xAttributes, "calls");
			fail("IllegalArgumentException expected");
		}
		catch (IllegalArgumentException expected) {
			assertEquals("Mandatory attribute not found: calls", expected.getMessage());
		}
	}

	@Test
	public void timeIsReadToTheMillisecond() throws Exception {
		AttributesImpl xAttributes = new AttributesImpl();
		xAttributes.addAttribute("", "start", "start", "CDATA", "2026-03-04 05:06:07.089");

		Calendar xExpected = new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7);
		// The calendar constructor sets milliseconds to zero; the fraction .089 in the string must
		// become 89 here.
		xExpected.set(Calendar.MILLISECOND, 89);
		assertEquals(xExpected.getTime(), XmlParseTool.getMandatoryTime(xAttributes, "start"));
	}
}
