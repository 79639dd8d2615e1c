/*
 * Three vibration levels, each giving its constructor an interval and a string resource.
 */
package com.elvator.common;

public enum VibrateLevel {

	H(1, R.string.high), M(2, R.string.medium), L(4, R.string.low);
	
	VibrateLevel(int interval, int zhName_resid) {
	}
}
