/*
 * Pins the VersionNumber order: parts compare as numbers, so 9.10 ranks above 9.6; trailing zero
 * parts do not count; and a one-part version such as 17 ranks above 1.8.
 */
package com.oblano.wm.is.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionNumberTest {

	@Test
	public void partsCompareAsNumbers() {
		assertTrue(new VersionNumber("9.10").compareTo(new VersionNumber("9.6")) > 0);
	}

	@Test
	public void trailingZeroPartsDoNotCount() {
		assertEquals(0, new VersionNumber("8.2").compareTo(new VersionNumber("8.2.0")));
		assertTrue(new VersionNumber("8.2").compareTo(new VersionNumber("8.2.1")) < 0);
	}

	@Test
	public void versionWithoutDotKeepsItsNumber() {
		assertTrue(new VersionNumber("17").compareTo(new VersionNumber("1.8")) > 0);
	}
}
