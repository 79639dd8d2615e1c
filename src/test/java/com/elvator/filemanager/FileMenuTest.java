/*
 * Exercises the per-file actions of the file manager: opening by file type, Open with and its
 * remembered choice, copy, cut and paste between folders, rename, send, delete, new folder and
 * properties. Each test writes files into Docs, walks there from the start screen and drives menus
 * by holding the centre key on a row. Launched screens are read back from Robolectric's record of
 * started activities, and long work runs through the harness's progress helpers.
 */
package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileMenuTest extends FileManagerHarness {

    private Intent started() {
        // Pops the oldest started activity, so each launch must be read exactly once and in order.
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void filesOpenByTypeOrWithTheAppChosenOnce() throws Exception {
        File song = file("Docs/a.mp3", "x");
        file("Docs/b.pdf", "x");
        file("Docs/page.html", "<p>x</p>");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registers an outside viewer that handles VIEW for text/html, giving Open with exactly
        // one app to offer.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/html");
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        start();
        open("Phone storage");
        open("Docs");

        open("a.mp3");
        Intent intent = started();
        // Audio goes straight to a fixed player component, with the file's path in the
        // MusicPathName extra rather than a content URI.
        assertEquals("com.elvator.music.MusicPlayUI", intent.getComponent().getClassName());
        assertEquals(song.getPath(), intent.getStringExtra("MusicPathName"));
        open("b.pdf");
        assertEquals("com.elvator.book.kc", started().getComponent().getPackageName());
        open("page.html");
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/html", intent.getType());
        // HTML goes out as an implicit VIEW with a FileProvider URI; the read grant flag is what
        // lets the receiving app open it.
        assertEquals("com.elvator.toolbox.kc.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        hold("page.html");
        open("Open with");
        // Only the registered viewer matches text/html here, so the list has a single row.
        assertEquals(1, titles().size());
        open(titles().get(0));
        assertEquals(viewer, started().getComponent());
        // Picking the app returns to the Docs listing at level 3.
        assertEquals(3, screen.mCurrentLevel);
        open("page.html");
        // A plain open after the choice must reuse that viewer instead of sending the implicit
        // intent again.
        assertEquals("remembered", viewer, started().getComponent());
    }

    @Test
    public void aSourceFileOpensAsAFileNotAsMusic() throws Exception {
        file("Docs/main.c", "int main;");
        start();
        open("Phone storage");
        open("Docs");

        open("main.c");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The .c file yields an implicit VIEW with no component, unlike the .mp3 above.
        assertEquals(null, intent.getComponent());
    }

    @Test
    public void copyOrCutThenPasteIntoAnotherFolder() throws Exception {
        file("Docs/a.doc", "1234");
        file("Docs/b.doc", "5678");
        new File(root, "Music").mkdirs();
        start();
        open("Phone storage");
        open("Docs");

        hold("a.doc");
        open("Copy");
        assertTrue(said("Copied"));
        hold("b.doc");
        open("Cut");
        // Back leaves Docs for the storage listing that holds Music; the second open of Music
        // picks the row naming that folder, whose list offers Paste.
        press(KeyEvent.KEYCODE_BACK);
        open("Music");
        open("Music");
        open("Paste");
        answer(true);
        runProgress(FileOperateProgress.class, false);
        assertTrue(said("Moved successfully"));
        assertTrue(new File(root, "Music/b.doc").exists());
        assertFalse(new File(root, "Docs/b.doc").exists());
        // Only the last copy or cut is pasted, so a.doc stays out of Music.
        assertFalse("the last cut replaced the copy", new File(root, "Music/a.doc").exists());
        // Level 2 is the storage listing, from which Docs is opened next.
        assertEquals("the menu closed", 2, screen.mCurrentLevel);

        open("Docs");
        hold("a.doc");
        open("Copy");
        press(KeyEvent.KEYCODE_BACK);
        open("Music");
        open("Music");
        open("Paste");
        answer(true);
        runProgress(FileOperateProgress.class, false);
        // This time the held item was a copy, so both the source and the pasted file remain.
        assertTrue(said("Copied successfully"));
        assertTrue(new File(root, "Music/a.doc").exists() && new File(root, "Docs/a.doc").exists());
    }

    @Test
    public void renameDeleteSendNewFolderAndProperties() throws Exception {
        file("Docs/page.html", "<p>x</p>");
        file("Docs/old.doc", "1234");
        start();
        open("Phone storage");
        open("Docs");

        hold("page.html");
        open("Rename");
        // Only the base name is typed; the .html extension is kept.
        type("index");
        assertTrue(said("Renamed successfully"));
        assertTrue(new File(root, "Docs/index.html").exists());
        assertTrue(titles().toString(), titles().contains("index.html"));

        hold("index.html");
        open("Send");
        Intent chooser = started();
        // Send goes out through a chooser that wraps the ACTION_SEND intent, whose stream is a
        // FileProvider URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.elvator.toolbox.kc.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        press(KeyEvent.KEYCODE_BACK);

        hold("old.doc");
        open("Delete");
        answer(true);
        // Deletion also runs on the DecompressionProgress screen, and no closing question is
        // answered.
        runProgress(DecompressionProgress.class, false);
        assertFalse(new File(root, "Docs/old.doc").exists());
        assertFalse(titles().contains("old.doc"));

        // Opening Docs here picks the row naming the current folder, whose list has New folder and
        // Properties.
        open("Docs");
        open("New folder");
        type("Inbox");
        assertTrue(new File(root, "Docs/Inbox").isDirectory());
        assertTrue(said("Inbox created successfully"));

        open("Docs");
        open("Properties");
        // The 8 bytes are index.html's "<p>x</p>"; old.doc's 4 bytes are gone, and the empty Inbox
        // adds nothing.
        assertEquals("8 bytes,Folder ,Docs", ShadowToast.getTextOfLatestToast());
    }
}
