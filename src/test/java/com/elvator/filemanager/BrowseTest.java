/*
 * Covers plain browsing from the start screen. The storage root speaks its space and lists folders
 * with item counts, selecting a file speaks its details, and Back climbs one level. Destroying the
 * screen releases its service bindings.
 */
package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends FileManagerHarness {

    @Test
    public void storageRootSpeaksItsSpaceAndOpensFoldersWithTheirCounts() throws Exception {
        file("Music/a.mp3", "x");
        file("Music/b.mp3", "xyz");
        start();
        assertEquals(Arrays.asList("Search", "Phone storage"), titles().subList(0, 2));

        open("Phone storage");
        // "[n2]" is checked as part of the spoken text; the free and total sizes depend on the
        // host, so only the separators around them are matched.
        assertTrue(spoken.toString(), said("Phone storage,[n2]") && said(" free, ") && said(" total"));
        assertEquals(root.getName(), titles().get(0));
        assertTrue(titles().contains("Music"));
        assertEquals("2 items", description("Music"));

        open("Music");
        // Level 3 is inside a folder; Back returns to the storage listing at level 2.
        assertEquals(3, screen.mCurrentLevel);
        assertTrue(titles().containsAll(Arrays.asList("a.mp3", "b.mp3")));
        select("b.mp3");
        // b.mp3 holds "xyz", hence 3 bytes, followed by its folder name.
        assertTrue(spoken.toString(), said("b.mp3Music,[n2]3 bytes,"));

        press(KeyEvent.KEYCODE_BACK);
        assertEquals(2, screen.mCurrentLevel);
    }

    @Test
    public void closingTheScreenUnbindsTheOptionServices() throws Exception {
        start();
        // Two service bindings are recorded once setup finishes; the full pause, stop, destroy
        // teardown must leave none.
        assertEquals(2, Shadows.shadowOf(screen.getApplication()).getBoundServiceConnections().size());

        controller.pause().stop().destroy();
        assertTrue(Shadows.shadowOf(screen.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
