/*
 * Starts the player only once storage access is held. When access is missing, it asks for both
 * read and write access in one request, and starts the player from the request's result if every
 * permission was granted.
 */
package myapp.embratoria.g10.player;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PlayerHelper {

    private static final String[] storagePermissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE };

    // Starts the player if storage access is granted, otherwise asks for it
    static void initPlayerWithCheck(TVPlayerActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.initPlayer();
            // Returning here keeps a check that passed from also raising a permission request.
            return;
        }
        ActivityCompat.requestPermissions(activity, storagePermissions, 0);
    }

    // Request code 0 is also the one the player's own storage request for file: URIs uses
    static void onRequestPermissionsResult(TVPlayerActivity activity, int requestCode, int[] grantResults) {
        // A refusal leaves the player unstarted, and nothing here asks again.
        if (requestCode == 0 && PermissionUtils.verifyPermissions(grantResults)) {
            activity.initPlayer();
        }
    }
}
