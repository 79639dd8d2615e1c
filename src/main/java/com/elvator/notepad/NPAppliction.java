/*
 * Holds one process-wide Context in the single INSTANCE; getContext returns null until onCreate
 * has stored one.
 */
package com.elvator.notepad;

import android.content.Context;

public class NPAppliction {
    private Context context;
    public static final NPAppliction INSTANCE = new NPAppliction();


    public void onCreate(Context context) {
        this.context = context;
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public static NPAppliction getInstance() {
        return INSTANCE;
    }
}
