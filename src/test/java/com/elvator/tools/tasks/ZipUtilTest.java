/*
 * Round-trips files through ZipUtil.zipFiles and ZipUtil.unzipFile inside a JUnit temporary
 * folder. The tests check that folders keep their relative tree, that entry names use forward
 * slashes, and that an explicit folder entry ahead of its files unpacks. They also check that an
 * entry whose name climbs out of the target writes nothing outside it.
 */
package com.elvator.tools.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws IOException {
		// Creates any missing parent folders, so a path such as sub/b.txt is written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void zippedFilesAndFoldersUnzipToTheSameTree() throws Exception {
		File notes = tmp.newFolder("notes");
		write(new File(notes, "a.txt"), "alpha");
		write(new File(notes, "sub/b.txt"), "beta");
		File single = tmp.newFile("c.txt");
		write(single, "gamma");
		File zip = new File(tmp.getRoot(), "all.zip");

		// A folder and a single file go into one archive, each stored under its own name, so notes
		// and c.txt unpack side by side under out.
		ZipUtil.zipFiles(Arrays.asList(notes, single), zip);
		File out = new File(tmp.getRoot(), "out");
		ZipUtil.unzipFile(zip, out.getPath());

		assertEquals("alpha", read(new File(out, "notes/a.txt")));
		assertEquals("beta", read(new File(out, "notes/sub/b.txt")));
		assertEquals("gamma", read(new File(out, "c.txt")));
	}

	@Test
	public void folderEntryBeforeItsFilesUnzipsToAFolder() throws Exception {
		File zip = tmp.newFile("dirs.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry whose name ends in a slash marks a directory; unzipFile has to make d as a
			// folder, or d/a.txt could not be written beneath it.
			out.putNextEntry(new ZipEntry("d/"));
			out.putNextEntry(new ZipEntry("d/a.txt"));
			out.write("alpha".getBytes(StandardCharsets.UTF_8));
		}
		File out = new File(tmp.getRoot(), "out");
		ZipUtil.unzipFile(zip, out.getPath());
		assertEquals("alpha", read(new File(out, "d/a.txt")));
	}

	@Test
	public void entryNamesAreRelativeWithForwardSlashes() throws Exception {
		File notes = tmp.newFolder("notes");
		write(new File(notes, "sub/b.txt"), "beta");
		File zip = new File(tmp.getRoot(), "names.zip");
		ZipUtil.zipFiles(Arrays.asList(notes), zip);
		try (ZipFile read = new ZipFile(zip)) {
			// Only the first entry is read, so the test also requires that no separate entry for
			// the notes or sub folders comes before the file.
			assertEquals("notes/sub/b.txt", read.entries().nextElement().getName());
		}
	}

	@Test
	public void entryLeadingOutOfTheTargetIsRefused() throws Exception {
		File zip = tmp.newFile("bad.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		File target = new File(tmp.getRoot(), "out");
		// Either outcome passes: unzipFile may throw an IOException or skip the entry, as long as
		// evil.txt never lands one level above out.
		try {
			ZipUtil.unzipFile(zip, target.getPath());
		} catch (IOException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
