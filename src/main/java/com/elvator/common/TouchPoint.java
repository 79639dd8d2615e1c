/*
 * Holds one touch sample's coordinates and timestamp, fixed at construction and only read
 * afterwards through its three getters.
 */
package com.elvator.common;

/**
 * One sampled point of a finger's path.
 */
public class TouchPoint {
	private final int x;
	private final int y;
	private final long timestamp;

	public TouchPoint(int x, int y, long timestamp) {
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
