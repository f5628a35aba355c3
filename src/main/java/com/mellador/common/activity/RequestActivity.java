/*
 * Checks the four permissions one by one and requests only the missing ones, under request code 1.
 * It reports to CommonSdk.sdkListener and finishes, either straight from onCreate or after the
 * system's answer.
 */
package com.mellador.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mellador.common.CommonSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for the permissions CommonSdk found missing and hands the answer to
 * CommonSdk.sdkListener: all granted is onGranted, otherwise onDenied then onResumed.
 */
public class RequestActivity extends Activity {
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, onGranted fires at once and no system prompt appears.
        if (missing.isEmpty()) {
            CommonSdk.sdkListener.onGranted();
            finish();
        } else {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts true only for a non-empty result, because Android returns empty arrays when a
        // request is interrupted, and that counts as denied.
        boolean granted = grantResults.length > 0;
        // A single denied entry makes the whole request count as denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            CommonSdk.sdkListener.onGranted();
        } else {
            CommonSdk.sdkListener.onDenied();
            CommonSdk.sdkListener.onResumed();
        }
        finish();
    }
}
