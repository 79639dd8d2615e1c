/*
 * Adds gesture input to CommonListView. Each constructor creates a GestureHandler for this view
 * plus a CommonListGestureDefiner, which registers its actions on that handler and attaches to it.
 * registerGesture forwards listeners to the handler, and long-click settings go to both the list
 * and the handler.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elvator.common.gesture.GestureHandler;

/**
 * 带有Gesture的ListView
 */
public class CommonGestureListView extends CommonListView {

	private GestureHandler gestureHelper = null;
	private CommonListGestureDefiner touchHelper = null;

	private void initGestures(Context context) {
		gestureHelper = new GestureHandler(context, this);
		touchHelper = new CommonListGestureDefiner(this);
		touchHelper.registerActions(gestureHelper);
		touchHelper.attachTo(gestureHelper);
	}

	/**
	 * gestureHelper is null until initGestures runs after the super constructor returns, so a call
	 * made during superclass construction only reaches the list.
	 */
	@Override
	public void setLongClickable(boolean longClickable) {
		super.setLongClickable(longClickable);
		if (this.gestureHelper != null) {
			this.gestureHelper.setLongClickable(longClickable);
		}
	}


	public CommonGestureListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestures(context);
	}

	public CommonGestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestures(context);
	}

	public CommonGestureListView(Context context) {
		super(context);
		initGestures(context);
	}

	/**
	 * 注册一个Gesture动作
	 */
	public void registerGesture(int gestureType, GestureHandler.ActionListener listener) {
		this.gestureHelper.setActionListener(gestureType, listener);
	}


	/**
	 * The mode goes only to the gesture handler; the list itself gets the plain flag.
	 */
	public void setLongClickableWithMode(boolean clickable, int mode) {
		super.setLongClickable(clickable);
		if (this.gestureHelper != null) {
			this.gestureHelper.setLongClickableWithMode(clickable, mode);
		}

	}

}
