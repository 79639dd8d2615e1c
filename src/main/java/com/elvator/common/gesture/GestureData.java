package com.elvator.common.gesture;

/**
 * What a recognised gesture carries to its GestureHandler.ActionListener.
 */
public class GestureData {

	/**
	 * x and y are raw screen coordinates of the first finger; start and end equal them for the
	 * two-finger hold (26). distance is the signed horizontal move since the previous event (25).
	 * position is the list position under the finger when the view is a list, else -1.
	 */
	public static class GestureTouch {
		private final float x, y, distance;
		private final int position;

		public GestureTouch(float x, float y, float distance, int position) {
			this.x = x;
			this.y = y;
			this.distance = distance;
			this.position = position;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getStart() {
			return x;
		}

		public float getEnd() {
			return y;
		}

		public float getDistance() {
			return distance;
		}

		public int getPosition() {
			return position;
		}
	}
}
