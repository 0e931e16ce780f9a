package com.dalmeria.i.p;

public interface CopyCallback {
    /**
     * Called after each chunk with the bytes copied so far and the chunk's size; false stops the copy.
     */
    boolean onProgress(long current, long size);
}
