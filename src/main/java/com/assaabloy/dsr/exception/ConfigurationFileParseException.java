/*
 * A checked exception for configuration-file parse failures; each constructor passes its message
 * and cause through to Exception unchanged.
 */
package com.assaabloy.dsr.exception;

public class ConfigurationFileParseException extends Exception {

	private static final long serialVersionUID = 5140097468628056656L;

		public ConfigurationFileParseException() {
			
		}
		public ConfigurationFileParseException(String message, Throwable cause) {
			super(message,cause);
		}

		public ConfigurationFileParseException(String message) {
			super(message);
		}
		
		public ConfigurationFileParseException(Throwable cause) {
			super(cause);
		}
}
