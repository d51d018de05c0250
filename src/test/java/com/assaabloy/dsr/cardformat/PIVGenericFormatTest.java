/*
 * Checks that PIVGenericFormat encodes a decimal extended id as four-bit BCD digits padded on the
 * left to the format's bit length, refuses lengths and ids it does not support, and that its main
 * prints the sample.
 */
package com.assaabloy.dsr.cardformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PIVGenericFormatTest {

	/**
	 * Each group is one decimal digit of 1624556438 in four bits.
	 */
	private static final String BCD_1624556438 = "0001" + "0110" + "0010" + "0100" + "0101" + "0101" + "0110"
			+ "0100" + "0011" + "1000";

	@Test
	public void extendedIdIsEncodedAsBcd() {
		PIVGenericFormat format = PIVGenericFormat.getInstance(40);
		assertTrue(format.isValidExtendedId("1624556438"));
		assertEquals(BCD_1624556438, format.getBitmap("1624556438"));
		assertEquals("01000010", PIVGenericFormat.toBinaryCodedBitMap("42"));
	}

	@Test
	public void bitmapKeepsTheFormatLength() {
		// Leading zero digits stay in the bitmap as 0000 groups, so the length remains 40.
		assertEquals("00000000" + BCD_1624556438.substring(8), PIVGenericFormat.getInstance(40).getBitmap("0024556438"));
		// Eighteen digits give 72 bits; three zero bits on the left make up 75.
		assertEquals("000" + BCD_1624556438 + BCD_1624556438.substring(0, 32),
				PIVGenericFormat.getInstance(75).getBitmap("162455643816245564"));
	}

	@Test
	public void otherLengthsAndIdsOfTheWrongLengthAreRefused() {
		try {
			PIVGenericFormat.getInstance(48);
			fail("48 bits accepted");
		} catch (CardFormatBitmapException expected) {
		}
		PIVGenericFormat format = PIVGenericFormat.getInstance(64);
		assertFalse(format.isValidExtendedId("1624556438"));
		assertFalse(format.isValidExtendedId(""));
		try {
			format.getBitmap("1624556438");
			fail("10 digits accepted for 64 bits");
		} catch (CardFormatBitmapException expected) {
		}
	}

	@Test
	public void mainPrintsTheSample() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			PIVGenericFormat.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// main prints the bitmap, that bitmap read as a binary number (0x1624556438 is
		// 95098856504) and the id again; carriage returns are removed so the check holds where
		// println ends lines with CRLF.
		assertEquals(BCD_1624556438 + "\n95098856504\n1624556438\n", out.toString().replace("\r", ""));
	}
}
