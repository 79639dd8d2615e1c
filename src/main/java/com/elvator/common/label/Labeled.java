/*
 * Declares a single getLabel method for types that expose a text label.
 */
package com.elvator.common.label;

public interface Labeled {
	
	/** 返回标签label */
	String getLabel();
}
