/*
 * A menu item whose spoken text adds an optional nameplate tag, its description and, in help mode,
 * a help string; onClicked lets the item claim a click before the fragment's dispatch.
 */
package com.elvator.support.ui;

import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

public class ExtendListItem extends MenuItem {
	public String helpString;
	
	public ExtendListItem(int id, String title) {
		super(id, title, "");
	}
	
	public ExtendListItem(int id, String title, String description) {
		super(id, title, description);
	}
	
	public ExtendListItem(int id, String title, String description, String helpString) {
		this(id, title, description);
		this.helpString = helpString;
	}
	
	@Override
	protected String getSpeakString() {
	    String title = getItem();
	    StringBuilder sb = new StringBuilder();
	    if (this.isNameplate()) {
	        sb.append("[n1][h1]");
	    }
	    sb.append(title);
	    if (getDescription() != null) {
	        sb.append(",").append(getDescription());
	    }
	    
	    // Help text is spoken only when Fusion.HELP_MODE is on and the string is non-empty.
	    if (Fusion.HELP_MODE && !Fusion.isEmpty(helpString)) {
	        sb.append(",").append(helpString);
	    }
        
	    Log.d(sb.toString());
        return sb.toString();
	}
	
	public boolean isNameplate() {
	    return false;
	}
	
	/**
	 * Returning true stops CommonListFragment.onItemClick from passing the click on; the default
	 * false lets it reach onCmdItemClicked.
	 */
	public boolean onClicked(ExtendListItem extendListItem) {
	    return false;
	}
}
