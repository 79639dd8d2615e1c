/*
 * Application entry point that publishes itself in the static instance field, then initialises the
 * recorder manager and the notepad module.
 */
package com.elvator.toolbox;

import android.app.Application;

import com.elvator.notepad.NPAppliction;
import com.elvator.recorder.RecordManager;

public class ToolBoxApplication extends Application {
    public static ToolBoxApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        ToolBoxApplication.instance = this;
        RecordManager.getInstance().init(this);
        NPAppliction.getInstance().onCreate(this);
    }
}
