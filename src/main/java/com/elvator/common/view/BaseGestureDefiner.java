/*
 * Builds the action-code-to-listener map once, through the subclass hook createActions called from
 * the constructor. registerActions copies every pair into a GestureHandler, and attachTo hands the
 * definer itself to the handler.
 */
package com.elvator.common.view;

import android.util.SparseArray;

import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureHandler.ActionListener;
import com.elvator.common.gesture.GestureHandler.GestureDefinable;

abstract class BaseGestureDefiner implements GestureDefinable {

	private SparseArray<ActionListener> actions = null; 
	
	public BaseGestureDefiner() {
		// This runs before subclass field initialisers, so createActions must not rely on subclass
		// fields.
		actions = createActions();
	}
	
	public void registerActions(GestureHandler handler) {
		final int c = actions.size();
		for (int i = 0; i < c; i++) {
			handler.setActionListener(actions.keyAt(i), actions.valueAt(i));
		}
	}
	
	/**
	 * Create all action set.
	 * @return
	 */
	protected abstract SparseArray<ActionListener> createActions();
	
	/**
	 * Attach definer to handler.
	 * @param handler
	 */
	public void attachTo(GestureHandler handler) {
		handler.addDefiner(this);
	}
}
