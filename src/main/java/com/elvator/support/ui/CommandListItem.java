/*
 * A menu item that can carry a click callback, which CommonListFragment.onItemClick runs, when it
 * is set, instead of its own dispatch.
 */
package com.elvator.support.ui;

import com.elvator.common.MenuItem;

/**
 * 列表中适用，除主标题外，还可以有事件，可以触发动作
 *
 */
public class CommandListItem extends MenuItem {
    /**
     * Only the constructors taking a listener set this; the id-based ones leave it null, so those
     * items fall through to the fragment's normal click handling.
     */
    private final OnClickedEvent event;

    @Override
    protected String getSpeakString() {
        // Any non-null description, even an empty one, adds a comma after the title.
        if (getDescription() != null) {
            return getItem() + "," + getDescription();
        } else {
            return getItem();
        }
    }

    public interface OnClickedEvent {
        public void onClicked(CommandListItem item);
    }

    public CommandListItem(String item,
                           OnClickedEvent event) {
        // The delegated constructor gives the item id 0 and an empty description.
        this(item, "", event);
    }
    
    public CommandListItem(String item, String description, OnClickedEvent event) {
        super(0, item, description);
        this.event=event;
    }

    public CommandListItem(int id, String item, String description) {
        super(id, item,description);
        this.event=null;
    }
    
    public CommandListItem(int id, String item) {
        super(id, item, "");
        this.event=null;
    }

    public CommandListItem() {
        this.event=null;
    }

    public OnClickedEvent getEvent() {
        return event;
    }

}
