/*
 * Carries the pack_id argument of the prepared stickers screen. It converts that argument to and
 * from a Bundle or a SavedStateHandle, using the same key the navigation action writes.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class PreparedStickersFragmentArgs(
  public val packId: String,
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    // toBundle and fromBundle use the same key, so a round trip gives back an equal instance.
    result.putString("pack_id", this.packId)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("pack_id", this.packId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): PreparedStickersFragmentArgs {
      bundle.setClassLoader(PreparedStickersFragmentArgs::class.java.classLoader)
      val __packId : String?
      if (bundle.containsKey("pack_id")) {
        __packId = bundle.getString("pack_id")
        if (__packId == null) {
          throw IllegalArgumentException("Argument \"pack_id\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"pack_id\" is missing and does not have an android:defaultValue")
      }
      return PreparedStickersFragmentArgs(__packId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        PreparedStickersFragmentArgs {
      val __packId : String?
      if (savedStateHandle.contains("pack_id")) {
        // Read through the handle's get operator; the same missing-key and null checks apply as
        // for a Bundle.
        __packId = savedStateHandle["pack_id"]
        if (__packId == null) {
          throw IllegalArgumentException("Argument \"pack_id\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"pack_id\" is missing and does not have an android:defaultValue")
      }
      return PreparedStickersFragmentArgs(__packId)
    }
  }
}
