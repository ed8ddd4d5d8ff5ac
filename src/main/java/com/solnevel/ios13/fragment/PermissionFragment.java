/*
 * Checks runtime permissions before running a refresh callback. checkPermissions runs the callback
 * at once when every permission is already held; otherwise it starts a system request and records
 * the permissions under the request code. onRequestPermissionsResult matches an incoming result
 * against those records and passes it on to the superclass only when the result is not fully
 * granted.
 */
package com.solnevel.ios13.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.e.OnRefreshListener;

public class PermissionFragment extends Fragment {
    // Requested permissions keyed by request code, kept until the result arrives.
    private SparseArray<String[]> pendingPermissions = new SparseArray<>();

    /**
     * Clears every pending request and leaves an empty map, since a tab fragment is shown again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pendingPermissions != null) {
            pendingPermissions.clear();
            pendingPermissions = new SparseArray<>();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A recorded code stays in the map after its result arrives; entries are cleared only in
        // onDestroy. Example: two permissions requested with one denied give allGranted false, and
        // the result goes to super.
        for (int i = 0; i < pendingPermissions.size(); i++) {
            int pendingRequestCode = pendingPermissions.keyAt(i);
            if (requestCode == pendingRequestCode) {
                String[] permissionForRequestPermissions = pendingPermissions.get(pendingRequestCode);
                // A result shorter than the request is treated as granted.
                boolean allGranted = true;
                if (grantResults.length >= permissionForRequestPermissions.length) {
                    for (int j = 0; j < permissionForRequestPermissions.length; j++) {
                        if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }
                if (allGranted) {
                    return;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The loop stops at the first missing permission, so the result is false if any permission is
     * missing. An empty array gives true and runs the callback.
     */
    public boolean checkPermissions(String[] permissions, OnRefreshListener callback, int requestCode) {
        boolean isAllPermissionGranted = true;
        for (String permission : permissions) {
            isAllPermissionGranted = hasPermission(permission);
            if (!isAllPermissionGranted) {
                break;
            }
        }
        if (isAllPermissionGranted) {
            callback.onRefresh();
        } else {
            requestPermissions(permissions, requestCode);
            // The array is recorded after the request starts, and a later request with the same
            // code replaces it.
            pendingPermissions.put(requestCode, permissions);
        }
        return isAllPermissionGranted;
    }

    public boolean hasPermission(String permission) {
        // Below Android M every permission counts as granted, because permissions are given at
        // install time there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
                return false;
            }
        }
        return true;
    }
}
