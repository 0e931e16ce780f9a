/*
 * Copies input to output in chunks of up to 16384 bytes and calls the callback after each write.
 * It stops at end of stream or when the callback returns false, and it closes neither stream, so
 * the caller owns both.
 */
package com.dalmeria.i.p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
    public static void copy(InputStream input, OutputStream output, CopyCallback callback) throws IOException {
        byte[] buffer = new byte[16384];
        long current = 0;
        int length;
        while ((length = input.read(buffer)) > -1) {
            output.write(buffer, 0, length);
            current += length;
            if (!callback.onProgress(current, length)) {
                break;
            }
        }
    }
}
