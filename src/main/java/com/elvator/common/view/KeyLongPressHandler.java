/*
 * Detects a key held for 1200 ms. onKeyDown posts a delayed task for a new key code, onKey cancels
 * it and clears the remembered code, and both forward the event to the optional OnKeyListener. The
 * lock makes cancellation and the task's own check of longPressTask atomic, so a task that was
 * removed or replaced does nothing.
 */
package com.elvator.common.view;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class KeyLongPressHandler {

	private Runnable longPressTask;
	private View.OnKeyListener onKeyListener;
	private OnKeyLongPressListener longPressListener;
	private int lastKeyCode = -1;
	
	private Handler handler = new Handler();
	private Object lock = new byte[0];
	
	/**
	 * 取消上一次按键的长按事件。
	 */
	private void cancelLongPress(){
		synchronized (lock) {
			if(longPressTask != null){
				handler.removeCallbacks(longPressTask);
				longPressTask = null;
			}
		}
	}
	
	/**
	 * 按键抬起时的回调方法，取消长按检测。
	 * 
	 * @param view
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		cancelLongPress();
		lastKeyCode = -1;
		
		return onKeyListener != null && onKeyListener.onKey(view, keyCode, event);
	}
	
	/**
	 * 按键按下时的回调方法，开始长按检测。
	 * 
	 * @param view
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(View view, int keyCode, KeyEvent event) {
		
		// Repeated downs of the same key do not restart the timer, so the count keeps running from
		// the first down.
		if(lastKeyCode != keyCode) {
			cancelLongPress();
			lastKeyCode = keyCode;
			
			if(longPressListener != null) {
				longPressTask = new Runnable() {

					@Override
					public void run() {
						synchronized (lock) {
							// Only the current task fires; a superseded one that still runs finds
							// a different longPressTask and returns.
							if (longPressTask == this) {
								if (longPressListener != null) {
									
									longPressListener.onKeyLongPress(keyCode, event);
								}
								longPressTask = null;
							}
						}						
					}
					
				};
				
				handler.postDelayed(longPressTask, 1200);
			}			
		}
		
		return onKeyListener != null && onKeyListener.onKey(view, keyCode, event);
	}
	
	public void setOnKeyListener(View.OnKeyListener l) {
		this.onKeyListener = l;
	}
	
	public void setLongPressListener(OnKeyLongPressListener l) {
		this.longPressListener = l;
	}
	
	public interface OnKeyLongPressListener {
		
		boolean onKeyLongPress(int keyCode, KeyEvent event);
	}
}
