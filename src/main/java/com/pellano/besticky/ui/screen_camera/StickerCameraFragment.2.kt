package com.pellano.besticky.ui.screen_camera

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment.DIRECTORY_DCIM
import android.os.Environment.getExternalStoragePublicDirectory
import android.provider.MediaStore
import com.pellano.besticky.BsApplication.Companion.context
import com.pellano.besticky.utilities.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

const val KEY_EVENT_ACTION = "key_event_action"

const val KEY_EVENT_EXTRA = "key_event_extra"

private fun makePhotoFile(): File {

    var photoDir: File

    // Before Q the photo goes straight into the public DCIM/Camera folder; from Q on it stays in
    // app cache until copied through MediaStore.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        photoDir = File(getExternalStoragePublicDirectory(DIRECTORY_DCIM), "Camera")
    } else {
        photoDir = File(context().cacheDir, "photos")
    }

    FileUtils.mkDirs(photoDir)

    val photoFile =
        File(
            photoDir,
            "IMG_${FileUtils.getDateStringForImgFile()}.jpg"
        )

    // A file already at this name is deleted so the new photo does not start from an older image
    // with the same timestamp.
    if (photoFile.exists())
        photoFile.delete()

    return photoFile
}


private fun saveImageToStorage(photoFile: File) {

    val resolver = context().contentResolver

    val outputStream: OutputStream

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        val directory =
            File(
                getExternalStoragePublicDirectory(DIRECTORY_DCIM).toString() + File.separator + "Camera"
            )

        val file = File(directory, photoFile.name)
        outputStream = FileOutputStream(file)
    } else {

        // RELATIVE_PATH exists only from Q, so this branch puts the entry under DCIM/Camera by
        // MediaStore path.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "$DIRECTORY_DCIM" + File.separator + "Camera"
            )
        }

        val imageUri: Uri
        // If insert or openOutputStream yields null, the method returns and nothing is copied.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: return
        imageUri = uri

        outputStream = resolver.openOutputStream(imageUri) ?: return
    }
    FileUtils.copyFile(photoFile, outputStream)
}
