/*
 * A LinearLayout that intercepts every touch event, so its child views never receive touches and
 * the layout itself handles them.
 */
package com.elvator.financial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MainLayout extends LinearLayout {

	public MainLayout(Context context) {
		super(context);
	}

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {// 主界面禁止点屏
		return true;
	}
}
