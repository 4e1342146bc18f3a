/*
 * Shows the splash layout and asks SplashPermissions for storage access at creation. The
 * permission result is passed back to SplashPermissions, and once access is granted the
 * ActivationFragment is put into the container.
 */
package myapp.embratoria.activation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

public class SplashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Runs on every creation, including recreation after a configuration change, so the check
        // is made again each time.
        SplashPermissions.requestStoragePermission(this);
    }

    // Storage access is there: show the activation screen
    void onStoragePermissionGranted() {
        // Uses replace rather than add, so a second grant leaves one ActivationFragment in the
        // container instead of two stacked.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ActivationFragment()).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SplashPermissions.onPermissionResult(this, requestCode, grantResults);
    }
}
