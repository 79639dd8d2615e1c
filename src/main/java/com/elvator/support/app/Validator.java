package com.elvator.support.app;

/**
 * Checks what is typed into an InputDialog.
 */
public interface Validator {
	/**
	 * Returns null or "" when the value is accepted, else the message to speak.
	 */
	String isValid(String value);

	String getLimitString();

	/**
	 * 0 or less means no limit.
	 */
	int getMaxLength();

	boolean isMultiLine();
}
