/*
 * Builds the spoken text of a list item from its title and description, each with a settable
 * prefix. Bracketed letter-and-digit tags are stripped from both unless
 * Fusion.PREF_TTS_LABLE_ENABLED is set, and getSpeakString joins the pieces in a fixed order.
 */
package com.elvator.support.ui;

import com.elvator.common.CommonItem;
import com.elvator.support.Fusion;

/**
 * 列表中适用，除主标题外，还有说明，可以通过设置说明前缀添加分属关系
 *
 */
public abstract class BeanListItem extends CommonItem {
    protected String titlePrefix = "";
    protected String descriptionPrefix = "";
    
    public String getDescriptionPrefix() {
        return descriptionPrefix;
    }
    
    /**
     * Returns the description with a leading comma, or an empty string when there is none, so
     * getSpeakString can append it directly.
     */
    public String getDescriptionTTS() {
        if (getDescription() != null) {
            if (Fusion.PREF_TTS_LABLE_ENABLED) {
                return "," + getDescription();
            } else {
                // The pattern matches one letter followed by one or more digits inside square
                // brackets, so "[h1]Floor" becomes "Floor".
                return "," + getDescription().replaceAll("\\[[a-zA-Z][0-9]{1,}\\]", "");
            }
        } else {
            return "";
        }
    }
    
    protected String getItemTTS() {
        if (Fusion.PREF_TTS_LABLE_ENABLED) {
            return getItem();
        } else {
            return getItem().replaceAll("\\[[a-zA-Z][0-9]{1,}\\]", "");
        }
    }

    @Override
    protected String getSpeakString() {
        // With empty prefixes, title "Door" and description "Open", this yields "Door,,Open": one
        // comma comes from here and one from getDescriptionTTS.
        return titlePrefix + getItemTTS() + "," + descriptionPrefix + getDescriptionTTS();
    }
    
    public String getTitlePrefix() {
        return titlePrefix;
    }

    public void setDescriptionPrefix(String descriptionPrefix) {
        this.descriptionPrefix = descriptionPrefix;
    }

    public void setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
    }
}
