/*
 * Describes one launchable screen, either a class inside this app or a package and class pair, and
 * starts it in a fresh task. The constructor used decides which target fields are set, and
 * getComponent reads them to build the ComponentName that launch starts. Label and icon feed the
 * CommonItem hooks for display and speech. Getters marked serialize = false are left out of JSON
 * output.
 */
package com.elvator.toolbox.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CommonItem;

public class LaunchItem extends CommonItem {
	private final String label;
	private final int iconResId;
	/**
	 * Set only by the package and class constructor; while it stays null, getComponent uses
	 * targetClass instead.
	 */
	private String packageName;
	private String className;
	@SuppressWarnings("rawtypes")
	private Class targetClass;

	public LaunchItem(String label,
			@SuppressWarnings("rawtypes") Class cls,
			int iconResId) {
		super();
		this.label = label;
		this.targetClass = cls;
		this.iconResId = iconResId;
	}

	public LaunchItem(String label, String packageName, String className, int iconResId) {
		super();
		this.label = label;
		this.packageName = packageName;
		this.className = className;
		this.iconResId = iconResId;
	}

	/**
	 * NEW_TASK with CLEAR_TASK clears the target's existing task before starting it.
	 */
	public void launch(Activity activity) {
		Intent intent = new Intent().setComponent(getComponent(activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// startActivity throws if the component cannot be resolved; SubLaunchView's
		// activateFocusedItem catches any exception from launch.
		activity.startActivity(intent);
	}

	/**
	 * A non-null packageName selects the component form, otherwise targetClass in this app is used.
	 */
	public ComponentName getComponent(Context context) {
		return packageName != null ? new ComponentName(packageName, className)
				: new ComponentName(context, targetClass);
	}

	public String getLabel() {
		return label;
	}

	@JSONField(serialize = false)
	public int getIconResId() {
		return iconResId;
	}

	@JSONField(serialize = false)
	public String getDisplayName() {
		return label;
	}

	@JSONField(serialize = false)
	@Override
	protected int getIconResourceId() {
		return iconResId;
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return label;
	}
	
	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
		return label;
	}

	public Class getTargetClass() {
		return targetClass;
	}
}
