package com.assaabloy.dsr.cardformat;

/**
 * Thrown when a credential cannot be encoded in a card format. It is unchecked, so callers need
 * not declare it.
 */
public class CardFormatBitmapException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 * @param source
	 *            : the format or the value that the error is about
	 */
	public CardFormatBitmapException(String message, Object source) {
		super(message);
	}
}
