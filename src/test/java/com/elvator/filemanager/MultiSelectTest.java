/*
 * Tests multi-select in the file manager. Star turns the mode on, each row title carries its state
 * as a suffix, and a long centre press opens the menu of bulk actions for the selection. One test
 * compresses, cuts and pastes, then deletes a selection, checking the results on disk. The other
 * checks that leaving the mode after select-all restores plain titles.
 */
package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest extends FileManagerHarness {

    /** Star turns multi-select on; the rows are ticked; a long centre opens the selection's menu. */
    private void selectAndOpenMenu(String... names) {
        press(KeyEvent.KEYCODE_STAR);
        for (String name : names) {
            // Before ticking, a row's title is its name plus "Not selected"; after ticking it ends
            // in "Selected", so the hold must use the ticked title.
            open(name + "Not selected");
        }
        hold(names[0] + "Selected");
    }

    @Test
    public void selectedFilesAreCompressedMovedAndDeletedTogether() throws Exception {
        file("Docs/1.doc", "one");
        file("Docs/2.doc", "two");
        file("Docs/3.doc", "three");
        new File(root, "Music").mkdirs();
        start();
        open("Phone storage");
        open("Docs");

        selectAndOpenMenu("1.doc", "2.doc");
        // The spoken text names the last ticked row and the running count.
        assertTrue(said("2.doc selected, 2 selected in all"));
        assertEquals(Arrays.asList("Copy", "Cut", "Delete", "Compress"), titles());
        open("Compress");
        type("both");
        // Compression finishes inside a progress screen that runProgress drives to its end before
        // the archive is read.
        runProgress(DecompressionProgress.class, false);
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(new File(root, "Docs/both.zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
        }
        // The order of entries in a ZIP is not fixed, so the names are sorted before they are
        // compared.
        Collections.sort(names);
        assertEquals(Arrays.asList("1.doc", "2.doc"), names);
        // kept the sources: the menu has closed and the folder's list shows the new archive
        assertTrue(titles().contains("both.zip"));

        selectAndOpenMenu("1.doc", "3.doc");
        open("Cut");
        press(KeyEvent.KEYCODE_BACK);
        open("Music");
        open("Music");
        open("Paste");
        answer(true);
        runProgress(FileOperateProgress.class, false);
        // Cut and paste moves both files: they exist under Music and neither is left in Docs.
        assertTrue(new File(root, "Music/1.doc").exists() && new File(root, "Music/3.doc").exists());
        assertFalse(new File(root, "Docs/1.doc").exists() || new File(root, "Docs/3.doc").exists());

        open("Music");
        // Select all is reached through the star menu instead of ticking rows one by one.
        press(KeyEvent.KEYCODE_STAR);
        open("Select all");
        hold("1.docSelected");
        open("Delete");
        answer(true);
        runProgress(DecompressionProgress.class, false);
        // Every file in Music was selected, so after the delete the folder is empty.
        assertEquals(0, new File(root, "Music").list().length);
    }

    @Test
    public void leavingMultiSelectAfterSelectAllLeavesOnlyTheFiles() throws Exception {
        file("Documents/book.pdf", "x");
        // Documents come from the media table, so the files under root are scanned into it before
        // start.
        media.scan(root);
        start();
        open("All documents");
        waitFor(() -> titles().contains("book.pdf"));
        press(KeyEvent.KEYCODE_STAR);
        open("Select all");
        press(KeyEvent.KEYCODE_BACK);
        // After select-all and back, only the file row remains and its title has no selection
        // suffix.
        assertEquals(Arrays.asList("book.pdf"), titles());
    }
}
