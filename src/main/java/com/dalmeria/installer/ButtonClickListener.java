/*
 * Sends a button press to an action picked by the activity's current step: step 1 asks for the
 * install, step 3 shows a dialog for the package, step 4 starts the shared copier with the
 * activity's context as listener, and step 5 checks permissions, launches the game or re-applies
 * the pending state. Any other step does nothing.
 */
package com.dalmeria.installer;

import android.view.View;

import com.dalmeria.i.c.DialogHelper;
import com.dalmeria.i.c.InstallChecker;

class ButtonClickListener implements View.OnClickListener {
    final WelcomeActivity activity;

    ButtonClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        switch (this.activity.step) {
            case 1:
                this.activity.requestInstall();
                break;
            case 3:
                DialogHelper.showDialog(this.activity.context, this.activity.packageName);
                break;
            case 5:
                if (!this.activity.checked) {
                    this.activity.checkPermissions(true, true, true);
                } else if ((!this.activity.copyStarted) && (this.activity.needsObbCopy()) && (InstallChecker.isInstalled(this.activity.context, this.activity.packageName))) {
                    this.activity.showMessage(null);
                    this.activity.launchGame();
                } else {
                    this.activity.setPendingState(this.activity.pendingState);
                }
                break;
            case 4:
                // The cast needs the activity's context to implement ObbCopyListener, or it throws
                // ClassCastException.
                ObbCopier.getInstance().setListener((ObbCopyListener) this.activity.context)
                        .startCopy(this.activity.context, this.activity.needsObbCopy());
                break;
        }
    }
}
