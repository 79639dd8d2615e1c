// A stand-in for unrar-jni's RarFile (com.github.maoabc.unrar, a native library not served by Maven
// Central), handing on to junrar (RAR 1.5 to 5).
// junrar's own errors (a wrong password among them) come out as IOException.
package com.github.maoabc.unrar;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.WrongPasswordException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RarFile {
    private final File file;

    public RarFile(String path) {
        file = new File(path);
    }

    /** Whether the archive's entries or headers need a password. */
    public boolean isEncrypted() throws IOException {
        try (Archive archive = new Archive(file)) {
            return archive.isPasswordProtected();
        } catch (WrongPasswordException e) {
            // Encrypted headers: not even the entry list can be read without the password.
            return true;
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    /** The entries, in archive order; the callback (or null) gives the password of encrypted headers. */
    public Iterable<RarEntry> getEntries(UnrarCallback callback) throws IOException {
        List<RarEntry> entries = new ArrayList<>();
        try (Archive archive = open(callback)) {
            for (FileHeader header : archive.getFileHeaders()) {
                entries.add(new RarEntry(header));
            }
        } catch (RarException e) {
            throw new IOException(e);
        }
        return entries;
    }

    /** Extracts the entry called name into the callback's processData, then closes the callback. */
    public void extract(String name, UnrarCallback callback) throws IOException {
        try (Archive archive = open(callback)) {
            boolean solid = archive.getMainHeader().isSolid();
            for (FileHeader header : archive.getFileHeaders()) {
                boolean wanted = name.equals(nameOf(header));
                if (wanted) {
                    archive.extractFile(header, new CallbackStream(callback));
                    if (header.getFullUnpackSize() == 0) {
                        // An empty file gets one empty chunk, so the callback sees it whole.
                        callback.processData(ByteBuffer.allocate(0), 0);
                    }
                    callback.close();
                    return;
                } else if (solid && !header.isDirectory()) {
                    // A solid archive unpacks each file from the state the files before it leave.
                    archive.extractFile(header, OutputStream.nullOutputStream());
                }
            }
        } catch (RarException e) {
            throw new IOException(e);
        }
        throw new FileNotFoundException(name);
    }

    private Archive open(UnrarCallback callback) throws RarException, IOException {
        return new Archive(file, callback == null ? null : callback.needPassword());
    }

    static String nameOf(FileHeader header) {
        return header.getFileName().replace('\\', '/');
    }

    private static class CallbackStream extends OutputStream {
        private final UnrarCallback callback;

        CallbackStream(UnrarCallback callback) {
            this.callback = callback;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len > 0) {
                callback.processData(ByteBuffer.wrap(b, off, len), len);
            }
        }
    }
}
