/*
 * A process-wide singleton that gates help text on the boolean preference "helpinfo_enable", which
 * counts as enabled when it is absent. setPreferences must be called before any other method,
 * because each of them reads or writes prefs. The two getters return the given text when help is
 * on, and null or an empty string when it is off.
 */
package com.elvator.financial;

import android.content.SharedPreferences;

public class HelpInfoManager {
    private static final HelpInfoManager instance = new HelpInfoManager();

    private SharedPreferences prefs;

    public static HelpInfoManager getInstance() {
        return instance;
    }


    public void setPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isHelpInfoEnabled() {
        return prefs.getBoolean("helpinfo_enable", true);
    }

    public String getTextOrNull(String text) {
        return isHelpInfoEnabled() ? text : null;
    }

    public void setHelpInfoEnabled(boolean enabled) {
        // commit writes the change synchronously before returning.
        prefs.edit().putBoolean("helpinfo_enable", enabled).commit();
    }

    public String getTextOrEmpty(String text) {
        return isHelpInfoEnabled() ? text : "";
    }

}
