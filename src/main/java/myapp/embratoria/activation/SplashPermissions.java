/*
 * Makes SplashActivity wait for storage access, using request code 1. requestStoragePermission
 * calls onStoragePermissionGranted directly when read and write external storage are already held,
 * and otherwise asks through ActivityCompat. onPermissionResult calls it only when code 1 comes
 * back with every permission granted, so a denial gets no callback from here.
 */
package myapp.embratoria.activation;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashPermissions {

    private static final String[] storagePermissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE };

    // Continues the splash screen if storage access is granted, otherwise asks for it
    static void requestStoragePermission(SplashActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.onStoragePermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, storagePermissions, 1);
    }

    static void onPermissionResult(SplashActivity activity, int requestCode, int[] grantResults) {
                switch (requestCode) {
                    case 1: {
                        if (PermissionUtils.verifyPermissions(grantResults)) {
                            activity.onStoragePermissionGranted();

                        }
                    }
                }
    }
}
