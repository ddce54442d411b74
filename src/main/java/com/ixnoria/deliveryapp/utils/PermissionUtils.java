/*
 * Checks five runtime permissions (receiving SMS, placing calls, camera, writing external storage
 * and fine location) and asks the user for whichever are missing. getNeedPermissionList builds the
 * missing list and verifyPermissions sends it as one request. The answer comes back to the
 * activity's onRequestPermissionsResult under Constants.PERMISSION_REQUEST.
 */
package com.ixnoria.deliveryapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ixnoria.deliveryapp.data.Constants;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static void verifyPermissions(Activity mActivity) {
        // Collect the permissions that are not granted yet
        List<String> permissionList = getNeedPermissionList(mActivity);
        // An empty list means all five are granted, so no dialog is shown and no result callback
        // follows.
        if (!permissionList.isEmpty()) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(mActivity,
                    permissionList.toArray(new String[permissionList.size()]),
                    Constants.PERMISSION_REQUEST
            );
            NLogger.LOG("PermissionUtils", "requestPermissions");
        }
    }

    /**
     * Returns the missing permissions in a fixed order: SMS, call, camera, storage, location. For
     * example, with only the camera granted it returns four entries. The list is new on each call
     * and may be empty but is never null.
     */
    public static List<String> getNeedPermissionList(Activity mActivity) {
        int permissionForSMS = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.RECEIVE_SMS);
        int permissionForCallPhone = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE);
        int permissionForCam = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
        // External storage writes such as NLogger.addRecordToLog's log file depend on this
        // permission.
        int permissionStorage = ActivityCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionForAccessFineLocation = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> permissionList = new ArrayList<>();
        if (permissionForSMS != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECEIVE_SMS);
        }
        if (permissionForCallPhone != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CALL_PHONE);
        }
        if (permissionForCam != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionForAccessFineLocation != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        Log.v("PermissionUtils", "PermissionList :" + permissionList);

        return permissionList;
    }
}
