/*
 * Drives the file manager through archive work on a temporary storage root: extracting
 * password-protected ZIP and RAR archives in place, extracting to a folder that clashes with the
 * archive's own name, and compressing a folder. Each test first builds its archive on disk. It
 * then walks from the start screen to Docs with the harness's key presses, answers the dialogs and
 * the progress screen, and finally checks both what was spoken and what lies on disk.
 */
package com.elvator.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest extends FileManagerHarness {

    /** Extracting the archive's row here asks for the password, refuses a wrong one, takes the right one. */
    private DecompressionProgress extract(String archive, String wrong, String right) {
        start();
        open("Phone storage");
        open("Docs");
        open(archive);
        // Opening the archive row brings up a dialog; confirming it starts the
        // DecompressionProgress screen that progress() picks up next.
        answer(true);
        DecompressionProgress progress = progress(DecompressionProgress.class);
        // Each wait polls the spoken text, since extraction runs on background threads; the wrong
        // password goes in first so the retry prompt is reached before success.
        waitFor(() -> said("needs a password"));
        type(wrong);
        waitFor(() -> said("Wrong password"));
        type(right);
        waitFor(() -> said("Extraction succeeded"));
        // The progress screen is returned still running; finish() waits for it to end and passes
        // its result back.
        return progress;
    }

    private String read(String path) throws Exception {
        // Paths are relative to the storage root, so "Docs/in/a.txt" names a file that the
        // extraction wrote next to the archive.
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }

    @Test
    public void zipWithPasswordIsExtractedHereAndDeletedOnRequest() throws Exception {
        File src = file("in/a.txt", "alpha");
        file("in/sub/b.txt", "beta");
        // AES-256 with the password "right"; addFolder keeps the folder name in each entry path,
        // so the entries are in/a.txt and in/sub/b.txt and extraction lands under Docs/in.
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        p.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        p.setPassword("right");
        // Docs must exist before zip4j writes the archive into it; file() above only made folders
        // under in.
        new File(root, "Docs").mkdirs();
        new ZipFile(new File(root, "Docs/secret.zip")).addFolder(src.getParentFile(), p);

        // Answering yes to the closing question deletes the source archive, which the last three
        // asserts check on disk and in the refreshed list.
        finish(extract("secret.zip", "wrong", "right"), true);
        assertEquals("alpha", read("Docs/in/a.txt"));
        assertEquals("beta", read("Docs/in/sub/b.txt"));
        assertFalse(new File(root, "Docs/secret.zip").exists());
        assertTrue(titles().contains("in"));
        assertFalse(titles().contains("secret.zip"));
    }

    @Test
    public void rarWithPasswordIsExtractedHere() throws Exception {
        new File(root, "Docs").mkdirs();
        Files.write(new File(root, "Docs/enc.rar").toPath(), Base64.getDecoder().decode(ENC_RAR));

        finish(extract("enc.rar", "nope", "pw"), false);
        assertEquals("Hello from a stored RAR entry.\n", read("Docs/docs/readme.txt"));
        assertTrue(read("Docs/top.txt").startsWith("top level file"));
        // A zero-length entry must come out as an empty file rather than being skipped.
        assertEquals("", read("Docs/empty.txt"));
        assertTrue(new File(root, "Docs/enc.rar").exists());
    }

    @Test
    public void rarWithUpperCaseExtensionIsExtractedAsRar() throws Exception {
        new File(root, "Docs").mkdirs();
        // Same bytes under an upper-case name: the extension check must ignore case for the RAR
        // path to be taken.
        Files.write(new File(root, "Docs/ENC.RAR").toPath(), Base64.getDecoder().decode(ENC_RAR));

        finish(extract("ENC.RAR", "nope", "pw"), false);
        assertEquals("Hello from a stored RAR entry.\n", read("Docs/docs/readme.txt"));
    }

    @Test
    public void anArchiveNamedWithoutADotCannotTakeItsOwnNameAsAFolder() throws Exception {
        new File(root, "Docs").mkdirs();
        // The archive is a file named exactly "zip" with no password, so no prompt comes;
        // extracting to a folder of that name would need Docs/zip to be a directory.
        new ZipFile(new File(root, "Docs/zip")).addFile(file("in/a.txt", "alpha"), new ZipParameters());
        start();
        open("Phone storage");
        open("Docs");
        hold("zip");
        open("Extract to folder zip");
        answer(true);
        runProgress(DecompressionProgress.class, false);
        assertTrue(said("Extraction failed"));
        // The failure must leave the archive untouched as a regular file.
        assertTrue(new File(root, "Docs/zip").isFile());
    }

    @Test
    public void folderIsCompressedWithItsPaths() throws Exception {
        file("Docs/in/a.txt", "alpha");
        start();
        open("Phone storage");
        open("Docs");
        // Inside "in", the second open picks the row that names the current folder, whose list
        // offers Compress.
        open("in");
        open("in");
        open("Compress");
        answer(true);
        runProgress(DecompressionProgress.class, false);
        assertTrue(said("Compression succeeded"));
        // The zip is written beside the folder as Docs/in.zip; its single entry carries the folder
        // name, and the folder gets no entry of its own.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(root, "Docs/in.zip").toPath()))) {
            assertEquals("in/a.txt", zip.getNextEntry().getName());
            assertEquals(null, zip.getNextEntry());
        }
    }

    /**
     * A RAR 4 archive of stored entries docs/readme.txt, top.txt and empty.txt (and the folder
     * docs), encrypted with the password "pw"; written by a small RAR 4 writer, as no rar tool is
     * at hand here.
     */
    private static final String ENC_RAR = "UmFyIRoHAM+QcwAADQAAAAAAAACMxXTggCQAAAAAAAAAAAADAAAAAABgK1odMAQA7UEAAGRvY3NRdnQEhDcAIAAAAB8AAAADIZNmGABgK1odMA8ApIEAAGRvY3NccmVhZG1lLnR4dA8gMUJTZHWG6avRWhgIEU+d0P19SaFi522rXehqE1DhI0pNU+ckdiq9KHQEhC8AQAAAADMAAAADEjnhQABgK1odMAcApIEAAHRvcC50eHQHGCk6S1xtfmB1HbH9GB8VYUf2mQhFYOoYjzrHNdmwdGvRBLQqesA5jou+O5BVF+PgS9OCKjBoBGC5w/NwzIKWFMT59nB811PLX3QEhDEAAAAAAAAAAAADAAAAAABgK1odMAkApIEAAGVtcHR5LnR4dAkaKzxNXm+AxD17AEAHAA==";
}
