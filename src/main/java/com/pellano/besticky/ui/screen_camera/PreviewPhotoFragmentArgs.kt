/*
 * Carries the preview screen's two required arguments, a file path and a crop offset. It converts
 * them to and from a Bundle or a SavedStateHandle under the keys "file_path" and "offset". Both
 * readers throw IllegalArgumentException when a key is absent or the path is null, so no default
 * is ever filled in.
 */
package com.pellano.besticky.ui.screen_camera

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class PreviewPhotoFragmentArgs(
  val filePath: String,
  val offset: Float
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("file_path", this.filePath)
    result.putFloat("offset", this.offset)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("file_path", this.filePath)
    result.set("offset", this.offset)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PreviewPhotoFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.setClassLoader(PreviewPhotoFragmentArgs::class.java.classLoader)
      val __filePath : String?
      if (bundle.containsKey("file_path")) {
        __filePath = bundle.getString("file_path")
        if (__filePath == null) {
          throw IllegalArgumentException("Argument \"file_path\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"file_path\" is missing and does not have an android:defaultValue")
      }
      val __offset : Float
      if (bundle.containsKey("offset")) {
        // Bundle.getFloat returns a primitive, so only the key's presence is checked here.
        // fromSavedStateHandle also rejects a stored null.
        __offset = bundle.getFloat("offset")
      } else {
        throw IllegalArgumentException("Required argument \"offset\" is missing and does not have an android:defaultValue")
      }
      return PreviewPhotoFragmentArgs(__filePath, __offset)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PreviewPhotoFragmentArgs {
      val __filePath : String?
      if (savedStateHandle.contains("file_path")) {
        __filePath = savedStateHandle["file_path"]
        if (__filePath == null) {
          throw IllegalArgumentException("Argument \"file_path\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"file_path\" is missing and does not have an android:defaultValue")
      }
      val __offset : Float?
      if (savedStateHandle.contains("offset")) {
        __offset = savedStateHandle["offset"]
        // A SavedStateHandle can hold null under a present key, so this extra check is needed
        // before the value is used as a Float.
        if (__offset == null) {
          throw IllegalArgumentException("Argument \"offset\" of type float does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"offset\" is missing and does not have an android:defaultValue")
      }
      return PreviewPhotoFragmentArgs(__filePath, __offset)
    }
  }
}
