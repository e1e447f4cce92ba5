/*
 * Checks a list of runtime permissions. It either asks the system for the missing ones, or, when
 * none are missing or the platform predates runtime permissions, reports straight back through
 * PermissionCallback. The constructor casts the given context to both Activity and
 * PermissionCallback, so any other context throws ClassCastException.
 */
package com.renratra.rdservice;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {
    ArrayList<String> missingPermissions = new ArrayList<>();

    Activity activity;

    PermissionCallback callback;

    public PermissionHelper(Context context){
        activity = (Activity)context;
        callback = (PermissionCallback)context;
    }

    private boolean checkPermissions(final ArrayList<String> permissions, int permissionRequestCode){
        if(permissions.size()>0){
            // Rebuilt on each non-empty call, so it holds only the permissions missing from the
            // latest request.
            missingPermissions = new ArrayList<>();

            for(int i=0;i< permissions.size();i++){

                if (ContextCompat.checkSelfPermission(activity, permissions.get(i)) != PackageManager.PERMISSION_GRANTED){
                    missingPermissions.add(permissions.get(i));
                }
            }

            if(!missingPermissions.isEmpty()){
                ActivityCompat.requestPermissions(activity,missingPermissions.toArray(new String[missingPermissions.size()]), permissionRequestCode);

                // False means a prompt was shown, and the callback is then not called from here.
                return false;
            }
        }
        // An empty list counts as all granted.
        return true;
    }

    public void requestPermissions(ArrayList<String> permissionsToAccess, String rationale, int permissionRequestCode){
        // Below API 23 permissions are granted at install, so the check is skipped and the
        // callback fires at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissions(permissionsToAccess, permissionRequestCode)!=true){
                return;
            }
        }

        callback.onPermissionResult(permissionRequestCode);
    }

}
