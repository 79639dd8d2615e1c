package com.elvator.start;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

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
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView(), "");
        for (Toast toast : Shadows.shadowOf(activity.getApplication()).getShownToasts()) {
            System.out.println("says: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "item " + i + ": " + adapter.getItem(i));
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
