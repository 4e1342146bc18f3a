/*
 * Makes activation wait for storage access on behalf of ActivationFragment.
 * requestStoragePermission starts activation at once when read and write external storage are both
 * held, and otherwise has the fragment request them with code 0. onPermissionResult starts it only
 * for code 0 with every permission granted.
 */
package myapp.embratoria.activation;

import permissions.dispatcher.PermissionUtils;

final class ActivationPermissions {

    private static final String[] storagePermissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE };

    // Starts the activation if storage access is granted, otherwise asks for it
    static void requestStoragePermission(ActivationFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissions)) {
            fragment.startActivation();
            return;
        }

        fragment.requestPermissions(storagePermissions,0);
    }

    static void onPermissionResult(ActivationFragment fragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.startActivation();

                }
            }
        }
    }
}
