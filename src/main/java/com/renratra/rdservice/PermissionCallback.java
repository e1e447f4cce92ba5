/*
 * Receives the request code when PermissionHelper finds that no runtime prompt is needed.
 */
package com.renratra.rdservice;

interface PermissionCallback {
    public void onPermissionResult(int permissionRequestCode);
}
