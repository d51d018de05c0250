/*
 * Builds a 48-bit card bitmap from decimal facility-code and card-number strings and renders it as
 * a binary or hex string. getInstance fixes the layout, counted from the most significant bit: 22
 * facility bits starting at index 2 and 23 card bits starting at index 24. getBitmap places both
 * fields with shifts, sets two mask-driven parity bits, then an overall odd-parity top bit. It can
 * add a sentinel bit above the card and zero-pads the result; getHexString parses that bitmap back
 * and prints it in base 16.
 */
package com.assaabloy.dsr.cardformat;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Corporate Thousand 48 bit format: Parity, Facility Code (22 bits),
 * Card Number (23 bits), Odd Parity.
 */
public class CorporateThousand48 {
	/**
	 * The total number of bits on the card.
	 */
	private int numBitsOnCard;
	private int bitsForEven;
	private int bitsForOdd;
	private int bitsFacCode;	
	private int indexToFirstFac;
	private int bitsCardNum;
	private int indexToFirstCard;
	
	private final static int MAX_BIT_LENGTH = 64;

	private CorporateThousand48( int numBitsOnCard, int bitsForEven, int bitsForOdd, int parityStep, int bitsFacCode, int indexToFirstFac,
			int bitsCardNum, int indexToFirstCard, int indexToFirstIssue,
			int bitsIssueCode) {		
		this.numBitsOnCard = numBitsOnCard;
		this.bitsForEven = bitsForEven;
		this.bitsForOdd = bitsForOdd;
		this.bitsFacCode = bitsFacCode;
		this.indexToFirstFac = indexToFirstFac;
		this.bitsCardNum = bitsCardNum;
		this.indexToFirstCard = indexToFirstCard;
	}
	public static CorporateThousand48 getInstance() {
		return new CorporateThousand48(48,0,0,0,22,2,
				23,24,0,0);
	}
	public static void main(String[] args) {
	}
	private BigInteger parseBigInt(String newNumber) {
		return new BigInteger(newNumber);
	}

	
	public String getBitmap(String facilityCode, String cardNumber, 
			String issueCode, String cardNumberOffset, boolean isSentinalReqd) {
		BigInteger rawWiegand = BigInteger.ZERO;
		if (bitsFacCode > 0 && StringUtils.isNumeric(facilityCode)) {
			// The shift is 48-2-22 = 24, so the facility field fills bits 24 to 45 and leaves bits
			// 46 and 47 for parity.
			rawWiegand = parseBigInt(facilityCode)
					.shiftLeft(numBitsOnCard - indexToFirstFac - bitsFacCode);
		}
		if (bitsCardNum > 0 && StringUtils.isNumeric(cardNumber)) {
			BigInteger cardNum = parseBigInt(cardNumber);
			if(StringUtils.isNumeric(cardNumberOffset)) {
				// A numeric offset is subtracted before the range check, so the check applies to
				// the adjusted value.
				cardNum = cardNum.subtract(parseBigInt(cardNumberOffset));
			}
			// The accepted range is 0 to 2^23-1 = 8388607; for example, card 9000000 with no
			// offset throws.
			if (cardNum.compareTo(BigInteger.ZERO)==-1 || cardNum
					.compareTo(BigInteger.ONE.shiftLeft(bitsCardNum).subtract(BigInteger.ONE))==1)
				throw new CardFormatBitmapException("cardNum " + cardNum
						+ " too long", this);
			// The shift is 48-24-23 = 1, so the card field fills bits 1 to 23 and leaves bit 0 for
			// parity.
			rawWiegand = rawWiegand.or(cardNum.shiftLeft(numBitsOnCard
					- indexToFirstCard - bitsCardNum));
		}
		int countOfSetBitsForEvenCorp = rawWiegand.and(new BigInteger(
				"30158033218998")).bitCount();
		// An odd count of set bits under the fixed mask sets bit 46.
		if(countOfSetBitsForEvenCorp%2!=0)
			rawWiegand = rawWiegand.or(BigInteger.ONE.shiftLeft(numBitsOnCard-2));
		
		int countOfSetBitsForOddCorp = rawWiegand.and(new BigInteger(
				"60316066437996")).bitCount();
		// An even count under the second mask sets bit 0, so this step must follow the bit-46 step
		// and the field placement.
		if(countOfSetBitsForOddCorp%2==0)
			rawWiegand = rawWiegand.or(BigInteger.ONE);
		/*Calculate odd parity*/
		int countOfSetBitsForOdd = rawWiegand
				.bitCount();
		// This runs last so that the whole-value count includes both earlier parity bits; setting
		// bit 47 makes the total number of ones odd.
		if (countOfSetBitsForOdd % 2 == 0) {
			rawWiegand = rawWiegand.or(BigInteger.ONE.shiftLeft(
					numBitsOnCard-1));
		}
		if(isSentinalReqd == true)
		{
			// getInstance passes zero for both counts, so bit 48 is set here only because 48 is
			// below MAX_BIT_LENGTH.
			if(bitsForEven == 0 && bitsForOdd == 0)
			{
				if(numBitsOnCard < MAX_BIT_LENGTH)
				rawWiegand = rawWiegand.or(BigInteger.ONE.shiftLeft(
						numBitsOnCard));
			}
			else
			rawWiegand = rawWiegand.or(BigInteger.ONE.shiftLeft(
					numBitsOnCard));
		}
		String bitmap = rawWiegand.toString(2);
		// toString(2) drops leading zeros, so this pads back to 48 digits.
		if (bitmap.length() < numBitsOnCard) {
			while (bitmap.length() < numBitsOnCard) {
				bitmap = "0" + bitmap;
			}
		}
		// With the sentinel the string has 49 digits, and one more zero makes its length even.
		if (bitmap.length() % 2 != 0) {
			bitmap = "0" + bitmap;
		}
		return bitmap;
	}
	public String getHexString(String facilityCode, String number,
			String verCode, String cardNumberOffset, boolean sentinelBitInCrendetial) {
		BigInteger newCardNumber = null;
		try {
			newCardNumber = new BigInteger(getBitmap(facilityCode, number,
					verCode, cardNumberOffset, sentinelBitInCrendetial), 2);
		} catch (NumberFormatException e) {
			// The rethrown exception carries neither the caught message nor its cause.
			throw new NumberFormatException();
		}
		// Leading zero nibbles are lost here; a value with bit 47 clear prints fewer than 12 hex
		// digits.
		return newCardNumber.toString(16); // Corporate comes in base hex.
	}
	
	public String getHexString(int facilityCode, Long number,
			int verCode, int cardNumberOffset, boolean sentinelBitInCrendetial) {
		// The values are converted to decimal strings before delegating; a null number throws
		// NullPointerException.
		return getHexString(Integer.toString(facilityCode), number.toString(), Integer.toString(verCode), 
				Integer.toString(cardNumberOffset), sentinelBitInCrendetial);
	}
}
