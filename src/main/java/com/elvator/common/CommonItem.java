/*
 * Base list item that answers the Common* accessors it overrides by forwarding each to a protected
 * hook: description, second description, icon, icon id, title and speak text. The hooks return
 * null, or ICON_ID_DEFAULT for the icon id, so a subclass overrides only the ones it fills in.
 * Each getter is marked serialize=false, so fastjson leaves these derived values out when an item
 * is written as JSON.
 */
package com.elvator.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.annotation.JSONField;

public class CommonItem extends com.elvator.common.view.CommonListItem implements Comparable {

    protected boolean actionDirectly = false;
    public boolean isDummy = false;

    @Override
    @JSONField(serialize=false)
    public Object getCommonDescription() {
        return getDescription();
    }

    @Override
    @JSONField(serialize=false)
    public Object getCommonDescription2() {
        return getDescription2();
    }

    @Override
    @JSONField(serialize=false)
    public Drawable getCommonIcon(Context context) {
        return getIcon();
    }

    @Override
    @JSONField(serialize=false)
    public int getCommonIconId() {
        return getIconResourceId();
    }

    @Override
    @JSONField(serialize=false)
    public Object getCommonTitle() {
        return getItem();
    }

    @Override
    @JSONField(serialize=false)
    public String getDfCommonSpeakString(Context context) {
        return getSpeakString();
    }

    @JSONField(serialize=false)
    protected int getIconResourceId() {
        return ICON_ID_DEFAULT;
    }

    @Override
    public int compareTo(Object that) {
        return 0;
    }

    @JSONField(serialize=false)
    protected String getDescription() {
        return null;
    }

    @JSONField(serialize=false)
    protected String getDescription2() {
        return null;
    }

    @JSONField(serialize=false)
    public String getDetailedIntro() {
        return null;
    }

    @JSONField(serialize=false)
    protected Drawable getIcon() {
        return null;
    }

    @JSONField(serialize=false)
    protected String getItem() {
        return null;
    }

    @JSONField(serialize=false)
    protected String getSpeakString() {
        return null;
    }

}
