/*
 * Base activity that makes sure every permission a subclass lists is granted before it proceeds.
 * onCreate checks the list and either calls onPermissionsGranted at once or asks only for the
 * missing permissions. onRequestPermissionsResult rechecks the full list and calls
 * onPermissionsGranted or onPermissionDenied. An inPermission flag, kept across recreation through
 * the saved state, prevents a second request while one is still pending.
 */
package com.solnotra.mesinkasir;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public abstract class BasePermissionActivity extends AppCompatActivity {

    private boolean inPermission = false;
    private Bundle savedState;

    protected abstract void onPermissionDenied();

    protected abstract void onPermissionsGranted(Bundle bundle);

    private boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the order of the input array; an input whose permissions are all granted yields an
     * empty array.
     */
    private String[] missingPermissions(String[] permissions) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                arrayList.add(permission);
            }
        }
        return arrayList.toArray(new String[arrayList.size()]);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.savedState = bundle;
        if (bundle != null) {
            this.inPermission = bundle.getBoolean("inPermission", false);
        }
        // getRequiredPermissions is called inside this onCreate, so it must not rely on state a
        // subclass sets after super.onCreate. An empty list counts as all granted.
        if (hasAllPermissions(getRequiredPermissions())) {
            onPermissionsGranted(this.savedState);
        } else if (!this.inPermission) {
            this.inPermission = true;
            ActivityCompat.requestPermissions(this, missingPermissions(getRequiredPermissions()), 61125);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The outcome comes from rechecking every required permission, not from grantResults, so
        // permissions granted earlier still count.
        this.inPermission = false;
        if (requestCode != 61125) {
            return;
        }
        if (hasAllPermissions(getRequiredPermissions())) {
            onPermissionsGranted(this.savedState);
        } else {
            onPermissionDenied();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("inPermission", this.inPermission);
    }

    protected abstract String[] getRequiredPermissions();
}
