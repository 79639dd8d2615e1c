/*
 * Tests UpdateChecker end to end against UpdateMarketServer on loopback. setUp copies the build's
 * resource APK into a market folder under the file name the market serves, and points the checker
 * at the server through a system property. tearDown clears the property and stops the server. The
 * checker's results reach the test through the main looper, so await keeps idling it until a value
 * shows. One case follows a good download through to the installer; the other changes the file
 * after the check, so the downloaded file no longer matches what the market reported.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Intent;

import com.elvator.stubs.UpdateMarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The market on loopback offers version 2 of this app (the build's own resource APK, which holds its
 * manifest, with a one-byte zip comment so that the file can change without breaking the archive).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateMarketServer market;
    private File apk;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Properties config = new Properties();
        // The properties file that Robolectric reads for unit tests with Android resources names
        // the built resource APK under android_resource_apk.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        byte[] bytes = Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
        bytes[bytes.length - 2] = 1; // comment length of the end record
        File dir = folder.newFolder("market");
        apk = new File(dir, "com.elvator.toolbox.kc_2_1.1.apk");
        Files.write(apk.toPath(), bytes);
        // The appended byte is the one-byte comment that the end record now announces. It is also
        // the file's last byte, which the checksum case rewrites later.
        Files.write(apk.toPath(), new byte[]{'a'}, java.nio.file.StandardOpenOption.APPEND);
        market = new UpdateMarketServer(dir, 0);
        System.setProperty("elvator.market.server", market.getUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("elvator.market.server");
        market.stop();
    }

    /**
     * Runs up to 500 rounds, about 5 s in all. Each round idles the main looper, polls, and sleeps
     * 10 ms. It returns the first non-null value, or null on timeout.
     */
    private <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(activity.getMainLooper()).idle();
            T value = what.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Checks and sees the prompt (request 1000 to DialogActivity), which the tools answer with download(). */
    private UpdateChecker checkAndSeePrompt() throws Exception {
        UpdateChecker checker = new UpdateChecker("Toolbox", "toolbox", activity);
        checker.checkUpdate();
        // The update prompt is started for a result with request code 1000 on DialogActivity, and
        // its text must name version 1.1.
        ShadowActivity.IntentForResult prompt = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull("no update offered", prompt);
        assertEquals(1000, prompt.requestCode);
        assertEquals(DialogActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertTrue(prompt.intent.getStringExtra("PromptString").contains("1.1"));
        // Robolectric also records a start for result as a plain started activity. Popping that
        // record here keeps the later wait for the installer intent from picking up the prompt.
        shadowOf(activity).getNextStartedActivity();
        return checker;
    }

    @Test
    public void newerApkIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        checkAndSeePrompt().download();
        assertEquals("1.0", market.lastCheck().get("version")); // the manifest's versionName

        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertNotNull("not installed", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme()); // through the app's FileProvider
        // The copy saved in the cache dir under the name "Toolbox" must have the market file's
        // full length.
        assertEquals(apk.length(), new File(activity.getCacheDir(), "Toolbox").length());
    }

    @Test
    public void downloadWhoseMd5DiffersFromTheMarketsIsRefusedAndDeleted() throws Exception {
        UpdateChecker checker = checkAndSeePrompt();
        // the file changes on the market after the check: same size and package, other content
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(apk.length() - 1);
            file.write('b');
        }
        checker.download();

        File saved = new File(activity.getCacheDir(), "Toolbox");
        // The wait sleeps without idling the looper. The file can reach full size this way, while
        // the step that refuses it has not yet run on the main looper.
        for (int i = 0; i < 500 && saved.length() != apk.length(); i++) {
            Thread.sleep(10); // the download runs; its result waits on the main looper
        }
        assertEquals(apk.length(), saved.length());
        // Returns TRUE only once the file is gone. If it is never deleted, the assertion fails
        // with the message "kept".
        assertNotNull("kept", await(() -> saved.exists() ? null : Boolean.TRUE));
        // A refused download starts no installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
