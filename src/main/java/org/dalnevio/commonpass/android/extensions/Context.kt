/*
 * Reports whether the app currently holds the camera runtime permission.
 */
package org.dalnevio.commonpass.android.extensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

fun Context.cameraPermissionGranted(): Boolean =
    checkSelfPermission(
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
