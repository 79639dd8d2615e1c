/*
 * Holds a label, icon, package name and class name for one app component and gives them to the
 * CommonItem list row; the label is used both as the row text and as the spoken text.
 */
package com.elvator.filemanager;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import com.elvator.common.CommonItem;

public class ComponentItem extends CommonItem {
	String label;
	Drawable icon;
	String packageName;
	String className;

	public ComponentItem(String label, Drawable icon, String packageName,
			String className) {
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
		this.className = className;
	}

	/**
	 * A new ComponentName is built on each call from the two stored names.
	 */
	public ComponentName getComponentName() {
		return new ComponentName(this.packageName, this.className);
	}

	public String getClassName() {
		return className;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	protected Drawable getIcon() {
		return icon;
	}

	@Override
	protected String getItem() {
		return label;
	}

	@Override
	protected String getSpeakString() {
		return label;
	}

}
