/*
 * Checks under Robolectric that the crash handling installed by AppInitializer.init writes an
 * uncaught exception to one report file in the app's files directory. It also checks that the same
 * exception is then handed on to the handler that was in place before init ran.
 */
package app.crash;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsWrittenToAReportAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // A recording handler is installed before init, so the test can see whether init's handler
        // passes the crash on to the one it found.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        IllegalStateException crash = new IllegalStateException("list index gone");
        try {
            AppInitializer.init(context);
            AppInitializer.init(context); // a second screen starting installs nothing more
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // join returns only after the thread has died, so the uncaught-exception handling has
            // finished before anything is checked.
            thread.join();
        } finally {
            // Restored whatever happens, so later tests run with the handler they had before.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }

        assertSame(crash, passedOn[0]);
        File[] reports = context.getFilesDir().listFiles((dir, name) -> name.matches("kc-\\d+\\.stacktrace"));
        // Exactly one report file, so the second init call added no second writer.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report, report.startsWith("com.elvator.toolbox.kc "));
        assertTrue(report, report.contains("java.lang.IllegalStateException: list index gone"));
        // The trace must include the frame of the throwing lambda, which is compiled into this
        // test class.
        assertTrue(report, report.contains("at app.crash.CrashReportTest"));
    }
}
