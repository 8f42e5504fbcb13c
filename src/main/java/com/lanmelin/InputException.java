/*
 * Checked exception that wraps a NumberFormatException in a message naming the field and the text
 * that failed to parse.
 */
package com.lanmelin;

public class InputException extends Exception {
	

	private static final long serialVersionUID = 2890287701685600472L;

	public InputException(String fieldName, String fieldValue, NumberFormatException nfe) {
		super(String.format("Error while parsing %s with a value of %s", fieldName, fieldValue), nfe);
	}
}
