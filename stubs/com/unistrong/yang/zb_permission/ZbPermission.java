// Stand-in for the ZbPermission helper: asks the system for runtime permissions through the Activity's
// permission API; the Activity forwards its onRequestPermissionsResult here to get the answer.
package com.unistrong.yang.zb_permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ZbPermission {
    private static final int DEFAULT_REQUEST_CODE = 1;
    private static final SparseArray<ZbPermissionCallback> PENDING = new SparseArray<>();

    private final Activity activity;
    private String[] permissions = new String[0];

    private ZbPermission(Activity activity) {
        this.activity = activity;
    }

    public static ZbPermission with(Activity activity) {
        return new ZbPermission(activity);
    }

    public ZbPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Reports success at once when every permission is already granted; otherwise asks for the
     * missing ones and reports when the Activity forwards the answer.
     */
    public void request(ZbPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.permissionSuccess(DEFAULT_REQUEST_CODE);
            return;
        }
        PENDING.put(DEFAULT_REQUEST_CODE, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), DEFAULT_REQUEST_CODE);
    }

    /** Called from the Activity's own onRequestPermissionsResult with the same arguments. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZbPermissionCallback callback = PENDING.get(requestCode);
        if (callback == null) {
            return;
        }
        PENDING.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionSuccess(requestCode);
        } else {
            callback.permissionFail(requestCode);
        }
    }

    public interface ZbPermissionCallback {
        void permissionSuccess(int requestCode);

        void permissionFail(int requestCode);
    }
}
