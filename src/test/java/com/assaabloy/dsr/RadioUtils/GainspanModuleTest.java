/*
 * Checks that the module is picked from the twelfth character of a serial, G for GAINSPAN_1500 and
 * H for GAINSPAN_2011, and that any other character, a shorter serial or null gives UNKNOWN.
 */
package com.assaabloy.dsr.RadioUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GainspanModuleTest {

	@Test
	public void moduleIsTakenFromTheTwelfthCharacter() {
		assertEquals(GainspanModule.GAINSPAN_1500, GainspanModule.getGainspanModule("0123456789AG"));
		assertEquals(GainspanModule.GAINSPAN_2011, GainspanModule.getGainspanModule("0123456789AH3456"));
		assertEquals(GainspanModule.UNKNOWN, GainspanModule.getGainspanModule("0123456789AX"));
		// Lower-case g is not accepted, so the match is case-sensitive.
		assertEquals(GainspanModule.UNKNOWN, GainspanModule.getGainspanModule("0123456789Ag"));
		assertTrue(GainspanModule.isGainspanModule("0123456789AH"));
		assertFalse(GainspanModule.isGainspanModule("0123456789AX"));
	}

	@Test
	public void shortAndNullSerialsAreUnknown() {
		// Eleven characters, so there is no twelfth to read.
		assertEquals(GainspanModule.UNKNOWN, GainspanModule.getGainspanModule("0123456789G"));
		assertEquals(GainspanModule.UNKNOWN, GainspanModule.getGainspanModule(null));
		assertFalse(GainspanModule.isGainspanModule(null));
	}
}
