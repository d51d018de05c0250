package com.assaabloy.dsr.cardformat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Bits are counted 1 to 48 from the left: 1 odd parity over all, 2 even parity, 3-24 facility
 * code, 25-47 card number, 48 odd parity. The expected values are worked out by hand.
 */
public class CorporateThousand48Test {

	private final CorporateThousand48 format = CorporateThousand48.getInstance();

	@Test
	public void bitsAndParityFollowTheLayout() {
		// facility 1 sets bit 24 (odd mask), card 1 sets bit 47 (even mask): bit 2 is set, bit 48
		// and bit 1 are not
		assertEquals("01" + zeros(21) + "1" + zeros(22) + "10", format.getBitmap("1", "1", "0", "0", false));
		// card 2 sets bit 46, in both masks: bit 2 is set, bit 48 is not, and bit 1 makes the count odd
		assertEquals("11" + zeros(43) + "100", format.getBitmap("0", "2", "0", "0", false));
		// nothing set: only bit 48
		assertEquals(zeros(47) + "1", format.getBitmap("0", "0", "0", "0", false));
	}

	@Test
	public void offsetIsSubtractedAndTheResultMustFitIn23Bits() {
		assertEquals(format.getBitmap("0", "2", "0", "0", false), format.getBitmap("0", "102", "0", "100", false));
		assertEquals("101" + ones(45), format.getBitmap("4194303", "8388607", "0", "0", false));
		assertThrows("8388608", "0");
		assertThrows("100", "200");
	}

	@Test
	public void sentinelAndHexForms() {
		assertEquals("01" + format.getBitmap("0", "2", "0", "0", false), format.getBitmap("0", "2", "0", "0", true));
		assertEquals("c00000000004", format.getHexString("0", "2", "0", "0", false));
		assertEquals("1", format.getHexString("0", "0", "0", "0", false));
		assertEquals("1400001000002", format.getHexString(1, 1L, 0, 0, true));
	}

	private void assertThrows(String cardNumber, String offset) {
		try {
			format.getBitmap("1", cardNumber, "0", offset, false);
			throw new AssertionError("card " + cardNumber + " offset " + offset + " was encoded");
		} catch (CardFormatBitmapException expected) {
		}
	}

	private static String zeros(int count) {
		return "0".repeat(count);
	}

	private static String ones(int count) {
		return "1".repeat(count);
	}
}
