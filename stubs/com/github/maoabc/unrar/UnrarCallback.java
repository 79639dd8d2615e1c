// A stand-in for unrar-jni's UnrarCallback (com.github.maoabc.unrar, a native library not served by
// Maven Central): the stand-in RarFile, over junrar, asks it for the password and hands it the data.
package com.github.maoabc.unrar;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface UnrarCallback extends Closeable {
    /** The archive's password, or null for none. */
    String needPassword();

    /** The next length bytes of the entry, from buffer's position. */
    void processData(ByteBuffer buffer, int length) throws IOException;
}
