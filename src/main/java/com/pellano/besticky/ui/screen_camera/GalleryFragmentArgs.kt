/*
 * Converts the gallery screen's one required argument, the root directory path, between a Bundle
 * or SavedStateHandle and a typed value. The to-methods write the string under the key
 * "root_directory" and the from-methods read that same key back, so both sides must keep the key
 * in step. Reading throws IllegalArgumentException instead of building an object when the key is
 * absent or holds null.
 */
package com.pellano.besticky.ui.screen_camera

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class GalleryFragmentArgs(
        val rootDirectory: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("root_directory", this.rootDirectory)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("root_directory", this.rootDirectory)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): GalleryFragmentArgs {
            bundle.setClassLoader(GalleryFragmentArgs::class.java.getClassLoader())
            val __rootDirectory : String?
            if (bundle.containsKey("root_directory")) {
                __rootDirectory = bundle.getString("root_directory")
                // A key that is present but holds null is rejected separately from a missing key,
                // so the message tells the caller which case occurred.
                if (__rootDirectory == null) {
                    throw IllegalArgumentException("Argument \"root_directory\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"root_directory\" is missing and does not have an android:defaultValue")
            }
            return GalleryFragmentArgs(__rootDirectory)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): GalleryFragmentArgs {
            val __rootDirectory : String?
            if (savedStateHandle.contains("root_directory")) {
                // The same two checks as fromBundle, with the value read through the handle's get
                // operator.
                __rootDirectory = savedStateHandle["root_directory"]
                if (__rootDirectory == null) {
                    throw IllegalArgumentException("Argument \"root_directory\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"root_directory\" is missing and does not have an android:defaultValue")
            }
            return GalleryFragmentArgs(__rootDirectory)
        }
    }
}
