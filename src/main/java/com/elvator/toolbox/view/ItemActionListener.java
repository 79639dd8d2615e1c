/*
 * Receives pin and unpin requests for the focused launch item.
 */
package com.elvator.toolbox.view;

import com.elvator.toolbox.launcher.LaunchItem;

public interface ItemActionListener {
	public void onItemPinned(LaunchItem item);
	public void onItemUnpinned(LaunchItem item);
}
