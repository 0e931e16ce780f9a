/*
 * Feeds StreamCopier progress for one document-file entry into the owner: the total becomes the
 * size before this entry plus bytes copied so far, and returning false once copying is cleared
 * asks the copier to stop.
 */
package com.dalmeria.installer;

import com.dalmeria.i.p.CopyCallback;

class CopyProgressListener implements CopyCallback {
    final CopyObbThread thread;
    final long baseSize;

    CopyProgressListener(CopyObbThread thread, long baseSize) {
        this.thread = thread;
        this.baseSize = baseSize;
    }

    public boolean onProgress(long current, long size) {
    	if (!thread.owner.copying)
			return false;
        thread.owner.copiedSize = baseSize + current;
        thread.owner.handler.obtainMessage(100).sendToTarget();
        return true;
    }
}
