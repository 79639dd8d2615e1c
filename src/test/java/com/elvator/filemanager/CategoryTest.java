package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends FileManagerHarness {

    private void files() throws IOException {
        file("Music/a.mp3", "x");
        // An old modification time keeps this file out of Recent files while it still counts as
        // music.
        file("old.mp3", "x").setLastModified(1500000000000L);
        file("Documents/book.pdf", "x");
        file("Documents/notes.txt", "a small text without digits is hidden");
        file("Documents/Books/c.doc", "x");
        file("DCIM/Camera/p.jpg", "x");
        file("Movies/v.mp4", "x");
        file("Download/app.apk", "x");
        file("Download/pack.zip", "x");
        media.scan(root);
    }

    private void waitForLevel(int level) {
        // Opening a category changes the level only once its list has loaded in the background.
        waitFor(() -> screen.mCurrentLevel == level);
    }

    @Test
    public void categoriesAreCountedAndListedFromTheMediaStore() throws Exception {
        files();
        start();

        String[] categories = {"All music", "All documents", "All pictures", "All videos", "All apps", "All archives"};
        for (String category : categories) {
            // Each category shows "Counting" until its background count ends.
            waitFor(() -> !description(category).equals("Counting"));
        }
        assertEquals("2", description("All music"));
        assertEquals("2", description("All documents"));
        // Pictures, videos, apps and archives hold one file each: p.jpg, v.mp4, app.apk and
        // pack.zip.
        for (String category : Arrays.asList(categories).subList(2, 6)) {
            assertEquals(category, "1", description(category));
        }

        open("All music");
        waitForLevel(2);
        assertEquals(Arrays.asList("a.mp3", "old.mp3"), titles());
        press(KeyEvent.KEYCODE_BACK);
        open("All apps");
        waitForLevel(2);
        assertEquals(Arrays.asList("app.apk"), titles());
        press(KeyEvent.KEYCODE_BACK);
        open("Recent files");
        waitForLevel(2);
        // Nine files were written; old.mp3 and notes.txt are the two left out, leaving seven
        // recent ones.
        assertEquals(7, titles().size());
        assertTrue(!titles().contains("old.mp3") && !titles().contains("notes.txt"));
    }

    @Test
    public void aDeletedFolderLeavesNoMediaRowsBehind() throws Exception {
        files();
        start();
        open("Phone storage");
        hold("Music");
        open("Delete");
        answer(true);
        runProgress(DecompressionProgress.class, false);
        // Robolectric only records started services, so each MediaFileScanner request is run here
        // by hand; any other started intents are drained and skipped.
        for (Intent scan; (scan = Shadows.shadowOf(screen).getNextStartedService()) != null; ) {
            if (new ComponentName(app, MediaFileScanner.class).equals(scan.getComponent())) {
                Robolectric.buildIntentService(MediaFileScanner.class, scan).create().get().onHandleIntent(scan);
            }
        }
        // Any row still under a Music path would mean the scan after deletion left stale entries.
        try (Cursor rows = media.query(null, null, "_data like ?", new String[]{"%/Music/%"}, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void keywordSearchFindsFilesOrFoldersByName() throws Exception {
        files();
        start();

        open("Search");
        // The word is typed before the search kind is chosen; upper case must still match
        // book.pdf, and a file search must leave out the Books folder.
        type("BOOK");
        open("Search files");
        waitFor(() -> said("File search results"));
        assertEquals(Arrays.asList("book.pdf"), titles());

        press(KeyEvent.KEYCODE_BACK);
        open("Search");
        type("book");
        // A folder search with the same word lists only Books.
        open("Search folders");
        waitFor(() -> titles().contains("Books"));
        assertEquals(Arrays.asList("Books"), titles());
    }
}
