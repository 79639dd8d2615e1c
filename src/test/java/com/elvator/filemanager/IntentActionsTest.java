/*
 * Drives the file manager through its custom intent actions and checks which list each one opens
 * and at what depth. Each test builds intents with action(). It either starts the activity with
 * them or delivers them again to the running activity through newIntent. It then reads the current
 * level and the row titles.
 */
package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IntentActionsTest extends FileManagerHarness {

    /**
     * The name is appended to the action prefix, so action("opendir", "path", p) yields the action
     * "com.elvator.filemanager.action.opendir" carrying the string extra path=p.
     */
    private Intent action(String name, String extra, String value) {
        return new Intent("com.elvator.filemanager.action." + name).putExtra(extra, value);
    }

    @Test
    public void opendirOpensTheFolderOfThePathWithItsParentsBeneath() throws Exception {
        String song = file("Music/Live/a.mp3", "x").getPath();
        start(action("opendir", "path", song));
        assertEquals(4, screen.mCurrentLevel);
        // The path names a file, so the folder holding it opens: its own name comes first, then
        // its entries.
        assertEquals(Arrays.asList("Live", "a.mp3"), titles());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("Music", titles().get(0));

        // A second intent goes to the activity that is already running; idle() lets the main
        // looper handle it before the check.
        controller.newIntent(action("opendir", "path", root.getPath()));
        idle();
        assertEquals(root.getName(), titles().get(0));
    }

    @Test
    public void opencateAndFilesearchOpenTheirListsFromTheRoot() throws Exception {
        file("DCIM/p.jpg", "x");
        file("Download/pack.zip", "x");
        media.scan(root);
        start(action("opencate", "name", "Pictures"));
        // The category list fills asynchronously, so the test polls the level rather than checking
        // it at once.
        waitFor(() -> screen.mCurrentLevel == 2);
        assertEquals(Arrays.asList("p.jpg"), titles());

        // The keyword is in capitals while the file name is lower case, so the search must match
        // regardless of case.
        controller.newIntent(action("filesearch", "keyword", "PACK"));
        waitFor(() -> titles().contains("pack.zip"));
        assertEquals(2, screen.mCurrentLevel);
        assertEquals(Arrays.asList("pack.zip"), titles());
    }
}
