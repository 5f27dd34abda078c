/*
 * Rebuilds the crop screen's arguments from a navigation bundle, and throws
 * IllegalArgumentException when fileUri is missing or null.
 */
package com.pellano.besticky.ui.screen_create_sticker

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Navigation arguments for the crop screen: the required "fileUri" of the photo to crop.
 */
data class CropImageFragmentArgs(
    val fileUri: Uri
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CropImageFragmentArgs {
            // This is set before reading so that parcelables in the bundle are unmarshalled with
            // this app's class loader.
            bundle.classLoader = CropImageFragmentArgs::class.java.classLoader
            val __fileUri: Uri?
            if (bundle.containsKey("fileUri")) {
                __fileUri = bundle.getParcelable("fileUri")
                // A key that is present but holds null is rejected in the same way as a missing
                // key.
                if (__fileUri == null) {
                    throw IllegalArgumentException("Argument \"fileUri\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"fileUri\" is missing and does not have an android:defaultValue")
            }
            return CropImageFragmentArgs(__fileUri)
        }
    }
}
