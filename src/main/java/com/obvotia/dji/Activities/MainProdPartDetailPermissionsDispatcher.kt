/*
 * Gates the photo and video picker dialogs of MainProdPartDetail behind the WRITE_EXTERNAL_STORAGE
 * runtime permission. Each WithPermissionCheck function opens its dialog at once if the permission
 * is already held. Otherwise it asks the system using its own request code. The activity must
 * forward its permission callback to onRequestPermissionsResult so the grant reaches the dialog
 * that asked for it.
 */
package com.obvotia.dji.Activities

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val REQUEST_PHOTOPICKERDIALOG = 0
private val PERMISSION_PHOTOPICKERDIALOG = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun MainProdPartDetail.photoPickerDialogWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_PHOTOPICKERDIALOG)) {
        photoPickerDialog()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_PHOTOPICKERDIALOG, REQUEST_PHOTOPICKERDIALOG)
    }
}

private val REQUEST_VIDEOPICKERDIALOG = 1
private val PERMISSION_VIDEOPICKERDIALOG = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun MainProdPartDetail.videoPickerDialogWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_VIDEOPICKERDIALOG)) {
        videoPickerDialog()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_VIDEOPICKERDIALOG, REQUEST_VIDEOPICKERDIALOG)
    }
}


/**
 * The code is matched against the two request codes: 1 opens the video dialog and 0 the photo
 * dialog. A denial, or any other code, shows nothing.
 */
fun MainProdPartDetail.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_VIDEOPICKERDIALOG ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                videoPickerDialog()
            }
        REQUEST_PHOTOPICKERDIALOG ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                photoPickerDialog()
            }
    }
}
