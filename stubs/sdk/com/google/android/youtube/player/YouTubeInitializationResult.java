/*
 * Stand-in for the YouTube Android Player API's failure reasons, which no registry serves. The
 * stand-in player fails only for a missing key, which the user cannot mend.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    INVALID_DEVELOPER_KEY;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
