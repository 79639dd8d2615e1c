package input.key.tap;

import android.view.KeyEvent;

import com.elvator.common.view.KeyLongPressHandler;

/**
 * Tells a short press of a key (a tap, reported on key-up) from a held key (a long press, reported
 * once while the key is still down). The owner hands it every key-down and key-up it sees.
 */
public class KeyTapDetector {

	/**
	 * onKeyLongPress matches Activity, Dialog and View, so those implementers inherit it.
	 */
	public interface OnKeyTapListener extends KeyLongPressHandler.OnKeyLongPressListener {

		boolean onKeyTap(int keyCode);
	}

	private final KeyLongPressHandler longPressHandler = new KeyLongPressHandler();

	private OnKeyTapListener listener;

	private int downKeyCode = -1;

	private boolean longPressed = false;

	public KeyTapDetector() {
		longPressHandler.setLongPressListener(new KeyLongPressHandler.OnKeyLongPressListener() {
			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				longPressed = true;
				return listener != null && listener.onKeyLongPress(keyCode, event);
			}
		});
	}

	public void setListener(OnKeyTapListener listener) {
		this.listener = listener;
	}

	/**
	 * Repeated key-downs of a held key keep the first one's timer.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != downKeyCode) {
			downKeyCode = keyCode;
			longPressed = false;
		}
		longPressHandler.onKeyDown(null, keyCode, event);
	}

	/**
	 * A key-up is a tap only for the key that went down and was not long pressed.
	 */
	public void onKeyUp(int keyCode, KeyEvent event) {
		longPressHandler.onKey(null, keyCode, event);
		boolean tap = downKeyCode != -1 && keyCode == downKeyCode && !longPressed;
		downKeyCode = -1;
		longPressed = false;
		if (tap && listener != null) {
			listener.onKeyTap(keyCode);
		}
	}
}
