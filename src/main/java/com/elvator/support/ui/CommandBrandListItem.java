/*
 * A CommandListItem whose spoken text is always preceded by the tags "[n1][h1]"; every constructor
 * passes its arguments unchanged to CommandListItem.
 */
package com.elvator.support.ui;

public class CommandBrandListItem extends CommandListItem {
    @Override
    protected String getSpeakString() {
        // The tags go in front of the whole parent text, so an item "Exit" with description "Now"
        // speaks "[n1][h1]Exit,Now".
        return "[n1][h1]" + super.getSpeakString();
    }
    
    public CommandBrandListItem(int id, String item, String description) {
        super(id, item, description);
    }

    public CommandBrandListItem(String item,
            OnClickedEvent event) {
        super(item, event);
    }

    public CommandBrandListItem(String item, String description,
            OnClickedEvent event) {
        super(item, description, event);
    }

    public CommandBrandListItem(int id, String item) {
        super(id, item);
    }

    public CommandBrandListItem() {
        super();
    }

}
