/*
 * Carries the one required pack_id string to the templates screen and converts it to and from a
 * Bundle or a SavedStateHandle under the same key. Each reader throws when the key is absent or
 * holds null, so any instance built by them has a usable packId.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class TemplateStickersFragmentArgs(
    val packId: String
) : NavArgs {
    /**
     * Writes packId under pack_id, the same key fromBundle reads back, so the two round-trip.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("pack_id", this.packId)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("pack_id", this.packId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TemplateStickersFragmentArgs {
            // Sets the bundle's class loader before reading, so any parcelled values in it
            // unmarshal with this class's loader.
            bundle.classLoader = TemplateStickersFragmentArgs::class.java.classLoader
            val __packId: String?
            if (bundle.containsKey("pack_id")) {
                __packId = bundle.getString("pack_id")
                // A key that is present but null fails separately from a missing key; both throw
                // IllegalArgumentException instead of producing an instance.
                if (__packId == null) {
                    throw IllegalArgumentException("Argument \"pack_id\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"pack_id\" is missing and does not have an android:defaultValue")
            }
            return TemplateStickersFragmentArgs(__packId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TemplateStickersFragmentArgs {
            val __packId: String?
            if (savedStateHandle.contains("pack_id")) {
                __packId = savedStateHandle["pack_id"]
                if (__packId == null) {
                    throw IllegalArgumentException("Argument \"pack_id\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"pack_id\" is missing and does not have an android:defaultValue")
            }
            return TemplateStickersFragmentArgs(__packId)
        }
    }
}
