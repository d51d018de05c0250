/*
 * Encodes a decimal extended ID as binary-coded decimal, four bits per digit, for a 200-bit PIV
 * layout. getInstance limits the extended-ID width to 40, 64, 75, 128 or 200 bits.
 * isValidExtendedId demands exactly width/4 digits, and getBitmap encodes the ID and left-pads it
 * to the width.
 */
package com.assaabloy.dsr.cardformat;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;

/**
 * PIVGenericFormat represents the following bitmap. 200 bit PIV Bitmap
 * Extended id is in BCD encoded bitmap.
 */
public class PIVGenericFormat {
	/**
	 * The total number of bits on the card.
	 */
	private int numBitsOnCard;
	private int indexToFirstExtId;
	private int bitsExtendedId;

	private PIVGenericFormat(int numBitsOnCard, int indexToFirstExtId,
			int bitsExtendedId) {
		this.numBitsOnCard = numBitsOnCard;
		this.indexToFirstExtId = indexToFirstExtId;
		this.bitsExtendedId = bitsExtendedId;
	}

	public static PIVGenericFormat getInstance(int lengthExtId) {
		switch(lengthExtId)
		{
		case 64:
		case 128:
		case 200:
		case 75:
		case 40:
			break;
		default:
			// Any other width is rejected before an instance exists.
			throw new CardFormatBitmapException("Invalid ExtendedId Length",lengthExtId);
		}
		return new PIVGenericFormat(200, 0, lengthExtId);
	}

	public String getBitmap(String extendedId) throws CardFormatBitmapException {

		if (!isValidExtendedId(extendedId)) {
			throw new CardFormatBitmapException("PIV cardNum " + extendedId
					+ " too long for given PIV format length : "
					+ this.bitsExtendedId, this);
		}
		// The padding restores leading zero digits that encoding drops; for example, "0000000042"
		// at width 40 encodes to "01000010" and is padded back to 40 bits.
		return StringUtils.leftPad(toBinaryCodedBitMap(extendedId), this.bitsExtendedId, '0');
	}

	public static void main(String[] args) {
		BigInteger cardNumber = null;
		try{
		String bitMap = toBinaryCodedBitMap("1624556438");
		System.out.println(bitMap);
		cardNumber = new BigInteger(bitMap, 2);
		}catch (NumberFormatException e) {
			throw new CardFormatBitmapException("Invalid Card format, cardFormat : "+cardNumber,cardNumber);
		}
		System.out.println(cardNumber);
		String hexString = cardNumber.toString(16);
		System.out.println(hexString);
	}	
	public static String toBinaryCodedBitMap(String numStr) {
		BigInteger num = new BigInteger(numStr);

		String bcd = "";

		// Each pass takes the lowest decimal digit and prepends its 4-bit nibble, so 42 gives
		// "0100" + "0010". Zero gives an empty string, and non-numeric input throws
		// NumberFormatException.
		for (; !num.equals(BigInteger.ZERO); num = num.divide(BigInteger.TEN)) {
			BigInteger digit = num.mod(BigInteger.TEN);
			String nibble = digit.toString(2);

			while (nibble.length() < 4) {
				nibble = "0" + nibble;
			}
			bcd = nibble + bcd;
		}
		return bcd;
	}

	public boolean isValidExtendedId(String extendedId) {
		if (!StringUtils.isEmpty(extendedId)) {
			// Integer division applies here, so width 75 expects 18 digits, which encode to 72
			// bits and are padded to 75.
			if (this.bitsExtendedId / 4 == extendedId.length()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}
}
