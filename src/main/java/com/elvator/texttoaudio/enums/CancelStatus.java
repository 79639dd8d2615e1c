/*
 * Enumerates the three cancellation states: NONE, DELETE and CANCEL.
 */
package com.elvator.texttoaudio.enums;

public enum CancelStatus {
	NONE, DELETE, CANCEL
}
