/*
 * Length-only phone number checks. The no-argument form requires exactly 11 characters and marks
 * isMobile, while the min/max form, used by the shared Instance with 6 to 16 characters, leaves it
 * false. Neither allows multiple lines.
 */
package com.elvator.support.app;

public class InputPhoneNumberValidator extends InputValidator {

	private final boolean isMobile;
	public static InputPhoneNumberValidator Instance = new InputPhoneNumberValidator(6, 16);
	
	public InputPhoneNumberValidator(int minValue, int maxValue) {
		super(minValue, maxValue, false);
		this.isMobile = false;
	}

	public boolean isMobile() {
		return this.isMobile;
	}

	public InputPhoneNumberValidator() {
		super(11, 11, false);
		this.isMobile = true;
	}

}
