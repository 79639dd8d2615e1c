package com.elvator.toolbox;

import android.content.pm.Signature;

import org.robolectric.Shadows;

/**
 * The host's part for every test: Robolectric creates this class ("Test" + the manifest's application class) in
 * place of ToolBoxApplication. A device always reports an app's signatures; Robolectric reports none (null), and
 * CommonUtils.isSignedByKey, reached at start through RecordManager's speech bind, reads their number. An empty
 * list stands for an app that carries no trusted key: the signature check still refuses the bind.
 */
public class TestToolBoxApplication extends ToolBoxApplication {

    @Override
    public void onCreate() {
        Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[0];
        super.onCreate();
    }
}
