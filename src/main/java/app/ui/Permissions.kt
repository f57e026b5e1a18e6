/*
 * Adds permission handling to MainMenu. Each request function starts its activity at once when
 * every listed permission is already held; otherwise it asks for them under its own request code.
 * handlePermissionResult then routes the answer by that code to a start or a denial handler.
 */
package app.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import app.permissions.PermissionChecks
import ee.almemex.MainMenu

private const val REQUEST_STORAGE_WRITE = 0

private const val REQUEST_STORAGE_READ = 1

private const val REQUEST_CAMERA = 2

private const val REQUEST_STORAGE_ONLY = 3

private val cameraAndStoragePermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

private val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * Codes that match no branch are ignored; each branch needs every result to be granted.
 */
fun MainMenu.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode == REQUEST_CAMERA) {
        if (PermissionChecks.allGranted(*grantResults)) {
            startCaptureActivity()
        } else {
            onCameraAndStoragePermissionsDenied()
        }
    } else if (requestCode == REQUEST_STORAGE_ONLY) {
        if (PermissionChecks.allGranted(*grantResults)) {
            startResultsActivity()
        } else {
            onStoragePermissionsDenied()
        }
    } else if (requestCode == REQUEST_STORAGE_WRITE) {
        if (PermissionChecks.allGranted(*grantResults)) {
            showPermissionsMissing()
        } else {
            onCameraAndStoragePermissionsDenied()
        }
    } else if (requestCode == REQUEST_STORAGE_READ) {
        if (PermissionChecks.allGranted(*grantResults)) {
            showPermissionsDenied()
        } else {
            onStoragePermissionsDenied()
        }
    }
}

fun MainMenu.requestCameraAndStorage() {
    // Camera plus both storage permissions: if any is missing, all three are requested under
    // REQUEST_CAMERA, whose result starts capture only when every one is granted.
    val hasCameraPermission = PermissionChecks.hasPermissions(this, *cameraAndStoragePermissions)
    if (hasCameraPermission) {
        startCaptureActivity()
    } else {
        ActivityCompat.requestPermissions(this, cameraAndStoragePermissions, REQUEST_CAMERA)
    }
}

fun MainMenu.requestStoragePermissions() {
    // Example: read granted but write missing requests both under REQUEST_STORAGE_ONLY, which
    // later leads to startResultsActivity or onStoragePermissionsDenied.
    val hasStoragePermission = PermissionChecks.hasPermissions(this, *storagePermissions)
    if (hasStoragePermission) {
        startResultsActivity()
    } else {
        ActivityCompat.requestPermissions(this, storagePermissions, REQUEST_STORAGE_ONLY)
    }
}
