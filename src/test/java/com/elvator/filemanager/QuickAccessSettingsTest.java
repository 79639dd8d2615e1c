/*
 * Tests the quick-access list and the settings page of the file manager. Folders are added to
 * quick access from their menu with a typed remark, which becomes the entry's title. The entries
 * are then noted, moved and removed, with the saved config checked afterwards. The settings test
 * toggles hidden files and the sort order, then confirms both in the phone storage list.
 */
package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elvator.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuickAccessSettingsTest extends FileManagerHarness {

    private void addQuickAccess(String folder, String remark) {
        // The folder is opened twice; the second open reaches the row that leads to the "Add to
        // quick access" entry.
        open(folder);
        open(folder);
        open("Add to quick access");
        type(remark);
        assertTrue(said("Added successfully"));
        // Back returns to the parent list so the next folder can be added from the same place.
        press(KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void quickAccessEntriesAreAddedRemarkedMovedAndRemoved() throws Exception {
        file("Work/a.doc", "x");
        file("Music/b.mp3", "x");
        file("DCIM/Camera/p.jpg", "x");
        start();
        open("Phone storage");
        addQuickAccess("Work", "work");
        addQuickAccess("Music", "tunes");
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);

        open("Quick access");
        assertEquals("1 items", description("Camera photos"));
        // Custom entries sit after the built-in ones, in the order they were added.
        assertEquals(Arrays.asList("work", "tunes"), titles().subList(titles().size() - 2, titles().size()));
        assertEquals("1 items", description("work"));
        select("work");
        press(KeyEvent.KEYCODE_STAR);
        assertTrue(titles().containsAll(Arrays.asList("Quick notes", "Move to bottom", "Move down")));
        // "work" is the first custom entry, so its menu offers moving down but not moving up.
        assertFalse(titles().contains("Move up"));

        open("Quick notes");
        type("job");
        assertTrue(said("Note saved"));
        open("Move down");
        assertTrue(said("Moved successfully"));
        // Once "work" has moved below "tunes", moving up becomes possible.
        assertTrue(titles().contains("Move up"));
        open("Remove from quick access");
        answer(true);
        assertTrue(said("Removed successfully"));
        assertEquals(2, screen.mCurrentLevel);
        // After removal the list is back at level 2 with "tunes" as the only custom entry left.
        assertEquals("tunes", titles().get(titles().size() - 1));
        assertFalse(titles().contains("job"));
        // The custom entries are kept in config under "custom_quick_access"; the saved text must
        // keep "tunes" and lose the note "job".
        String saved = Config.getInstance().valueOr("custom_quick_access", "");
        assertTrue(saved, saved.contains("tunes") && !saved.contains("job"));

        open("tunes");
        // Opening the remark opens the folder it was made from.
        assertEquals(Arrays.asList("Music", "b.mp3"), titles());
    }

    @Test
    public void settingsShowHiddenFilesAndSortByName() throws Exception {
        // a.mp3 gets an older fixed modification time (in milliseconds) than the fresh b.mp3.
        // Placing a.mp3 first at the end therefore follows name order, not the newest-first order
        // that modification times would give.
        file("a.mp3", "x").setLastModified(1500000000000L);
        file("b.mp3", "x");
        file(".secret/c.doc", "x");
        start();
        open("Settings");
        assertEquals("Hide", description("Hidden files"));
        open("Hidden files");
        assertEquals("Show", description("Hidden files"));
        assertTrue(said("Switch to Show"));
        open("File sort order");
        assertEquals("By name", description("File sort order"));
        // The sort type is stored as 0 under "FileSortType"; the fallback 1 makes a missing key
        // fail the check.
        assertEquals(Integer.valueOf(0), Config.getInstance().valueOr("FileSortType", 1));

        press(KeyEvent.KEYCODE_BACK);
        open("Phone storage");
        // With hidden files shown, the dot-folder now appears in the list.
        assertTrue(titles().contains(".secret"));
        assertTrue(titles().indexOf("a.mp3") < titles().indexOf("b.mp3"));
    }
}
