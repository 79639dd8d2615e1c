/*
 * Receives activation and long press; when set, it replaces direct launching.
 */
package com.elvator.toolbox.view;

import com.elvator.toolbox.launcher.LaunchItem;

public interface ItemClickListener {
	public void onItemClicked(LaunchItem item);
	public void onItemLongPressed(LaunchItem item);
}
