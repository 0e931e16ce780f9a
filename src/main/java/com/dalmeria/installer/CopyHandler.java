/*
 * Runs on the looper it is given and turns each message into one listener call, reading the
 * progress sizes from the ObbCopier's fields rather than from the message.
 */
package com.dalmeria.installer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands CopyObbThread's messages to the listener: 100 progress, 101 finished with the path in obj,
 * 102 failed.
 */
class CopyHandler extends Handler {
    final ObbCopier owner;

    CopyHandler(ObbCopier owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public void handleMessage(Message msg) {
        // Any message other than progress ends the copy, so copying is cleared before the listener
        // check and is reset even when no listener is set.
        if (msg.what != 100) {
            owner.copying = false;
        }
        ObbCopyListener listener = owner.listener;
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case 100:
                listener.onProgress(owner.copiedSize, owner.totalSize);
                break;
            case 101:
                listener.onFinish((String) msg.obj);
                break;
            case 102:
                listener.onError();
                break;
        }
    }
}
