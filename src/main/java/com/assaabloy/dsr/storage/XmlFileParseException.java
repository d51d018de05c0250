package com.assaabloy.dsr.storage;

/**
 * Exception for file parsing
 *
 */
public class XmlFileParseException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	public XmlFileParseException() {
		super();
	}

	/**
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public XmlFileParseException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public XmlFileParseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public XmlFileParseException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public XmlFileParseException(Throwable cause) {
		// XMLParserUtil wraps JAXB, StAX, SAX and I/O errors through this constructor and keeps
		// the original as the cause.
		super(cause);
	}

}
