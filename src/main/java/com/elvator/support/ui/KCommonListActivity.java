/*
 * Adds key-tap detection to CommonListActivity: each key down and key up goes to a KeyTapDetector
 * before normal handling. A long press of the center key, a long press of delete, or gesture code
 * 23 becomes a page action. Long presses reach onLongPress of the current page when it is a
 * KCommonListFragment or a KMultipleSelectFragment.
 */
package com.elvator.support.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import input.key.tap.KeyTapDetector;

public class KCommonListActivity extends CommonListActivity {
	
	private KeyTapDetector keyEventObserver = new KeyTapDetector();

	private void onLongPrress() {
		CommonListFragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof KCommonListFragment) {
			((KCommonListFragment) currentFragment).onLongPress();
		} else if (currentFragment instanceof KMultipleSelectFragment) {
			((KMultipleSelectFragment) currentFragment).onLongPress();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		keyEventObserver.setListener(new KeyTapDetector.OnKeyTapListener() {
			@Override
			public boolean onKeyTap(int keyCode) {
				// Short taps are not handled here.
				return false;
			}
	
			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					onLongPrress();
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				    CommonListFragment currentFragment = getCurrentFragment();
	                if (currentFragment instanceof KCommonListFragment) {
	                    ((KCommonListFragment) currentFragment).enterBatchDelete();
	                }
				    return true;
				}
				return false;
			}
		});
		
		if (mListView != null) {
			mListView.registerGesture(23, (event, touch) -> onLongPrress());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
	
}
