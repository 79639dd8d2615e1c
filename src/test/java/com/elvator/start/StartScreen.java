package com.elvator.start;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The host's part of the start command (see README): starts one activity under Robolectric, the launcher
 * unless -Dactivity names another, and prints what its screen shows and what it says (toasts, in toast mode).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.elvator.toolbox.MainActivity");
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // A device always reports the app's signatures; Robolectric reports none (null). An empty list
        // stands for an app that carries no trusted key: the signature check still refuses the bind.
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[0];
        // The device's shared storage is mounted; the user grants what the manifest asks for; the device is
        // offline (no update check waits on the network).
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
        String[] asked = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen a moment after it starts
        System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView(), "");
        for (Toast toast : Shadows.shadowOf(activity.getApplication()).getShownToasts()) {
            System.out.println("says: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }

    /** The texts a list row shows, joined by ", ". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder row = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                row.append(row.length() > 0 ? ", " : "").append(text);
            }
        }
        return row.toString();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "item " + i + ": " + texts(adapter.getView(i, null, (AbsListView) view)));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
