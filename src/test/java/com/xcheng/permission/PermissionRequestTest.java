/*
 * Drives PermissionManager's storage request through Robolectric. setUp starts the request from a
 * plain Activity and runs the main looper. answer checks the intent started for the platform
 * dialog and feeds back a result. Each test then checks which single callback ran.
 */
package com.xcheng.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storage request of the recorder and text-to-audio screens, answered by the user in the
 * platform's permission dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity activity;
    /**
     * Collects callback names in order, so a test can tell that exactly one callback fired and
     * which one.
     */
    private final List<String> outcome = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the request is made.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager.with(activity).permissions(STORAGE).request(110, new PermissionCallback() {
            @Override
            public void onAllowed() {
                outcome.add("allowed");
            }

            @Override
            public void onRefused(DeniedPermissions deniedPermissions) {
                outcome.add("refused");
            }
        });
        // Idling the main looper runs whatever the request posted, so the dialog intent has been
        // started before any test answers it.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void answer(int read, int write) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.intent.getAction());
        assertArrayEquals(STORAGE, dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertEquals(110, dialog.requestCode);
        // No callback may have run before the user answers.
        assertEquals(0, outcome.size());
        // The reply has the shape the platform dialog returns: the permission names, plus one
        // grant code per name in the same order as STORAGE.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{read, write});
        // receiveResult matches the started intent to find its request code, then hands the answer
        // back to the activity.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, result);
        // Idles again, so callbacks posted while the result is handled have run before a test
        // reads outcome.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void requestTheUserAllowsCallsOnAllowed() {
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("allowed"), outcome);
    }

    @Test
    public void requestWithOnePermissionRefusedCallsOnRefused() {
        // One denied permission out of two is enough to call onRefused, and onAllowed is not
        // called.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("refused"), outcome);
    }
}
