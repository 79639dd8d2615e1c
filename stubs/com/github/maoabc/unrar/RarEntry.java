// A stand-in for unrar-jni's RarEntry (com.github.maoabc.unrar): one entry of a RAR archive, read
// from a junrar FileHeader.
package com.github.maoabc.unrar;

import com.github.junrar.rarfile.FileHeader;

public class RarEntry {
    private final String name;
    private final long size;
    private final boolean directory;

    RarEntry(FileHeader header) {
        name = RarFile.nameOf(header);
        size = header.getFullUnpackSize();
        directory = header.isDirectory();
    }

    /** The path inside the archive, with '/' between folders. */
    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }
}
