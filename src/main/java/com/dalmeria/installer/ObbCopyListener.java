package com.dalmeria.installer;

/**
 * Told on the main thread how a copy started by ObbCopier goes.
 */
public interface ObbCopyListener {
    void onStart(long total);

    void onProgress(long copied, long total);

    /**
     * path is the extracted APK, or "" when the copy was stopped.
     */
    void onFinish(String path);

    void onError();
}
