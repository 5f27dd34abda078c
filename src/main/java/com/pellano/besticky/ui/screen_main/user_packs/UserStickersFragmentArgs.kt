/*
 * Carries the arguments for the user stickers screen: a required pack id and two flags that
 * default to false. The arguments convert to and from a Bundle and a SavedStateHandle. Both
 * directions use the same three keys, "pack_id", "show_dialog" and "repeat_export_telegram", so
 * what toBundle writes, fromBundle reads back, and the same holds for the handle pair. Reading
 * throws IllegalArgumentException when the pack id is absent or null, and a missing flag key
 * becomes false.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class UserStickersFragmentArgs(
    val packId: String,
    val showDialog: Boolean = false,
    val repeatExportTelegram: Boolean = false
) : NavArgs {
    /**
     * All three keys are always written, so reading this bundle never takes a default branch. For
     * example, UserStickersFragmentArgs("abc").toBundle() read by fromBundle gives packId "abc"
     * with both flags false.
     */
    fun toBundle(): Bundle {
        val __result = Bundle()
        __result.putString("pack_id", this.packId)
        __result.putBoolean("show_dialog", this.showDialog)
        __result.putBoolean("repeat_export_telegram", this.repeatExportTelegram)
        return __result
    }

    /**
     * Mirrors toBundle with the same keys, so fromSavedStateHandle can rebuild an equal instance
     * from the result.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val __result = SavedStateHandle()
        __result.set("pack_id", this.packId)
        __result.set("show_dialog", this.showDialog)
        __result.set("repeat_export_telegram", this.repeatExportTelegram)
        return __result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UserStickersFragmentArgs {
            // The class loader is set before any read, so values are unparceled with the loader
            // that loaded this class.
            bundle.classLoader = UserStickersFragmentArgs::class.java.classLoader
            val __packId : String?
            if (bundle.containsKey("pack_id")) {
                __packId = bundle.getString("pack_id")
                // A key present with a null string counts as an error, just like a missing key.
                if (__packId == null) {
                    throw IllegalArgumentException("Argument \"pack_id\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"pack_id\" is missing and does not have an android:defaultValue")
            }
            val __showDialog : Boolean
            if (bundle.containsKey("show_dialog")) {
                // Bundle.getBoolean gives false when the stored value is not a Boolean, so only a
                // missing or false entry yields false here.
                __showDialog = bundle.getBoolean("show_dialog")
            } else {
                __showDialog = false
            }
            val __repeatExportTelegram : Boolean
            if (bundle.containsKey("repeat_export_telegram")) {
                __repeatExportTelegram = bundle.getBoolean("repeat_export_telegram")
            } else {
                __repeatExportTelegram = false
            }
            return UserStickersFragmentArgs(__packId, __showDialog, __repeatExportTelegram)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): UserStickersFragmentArgs {
            val __packId : String?
            if (savedStateHandle.contains("pack_id")) {
                __packId = savedStateHandle["pack_id"]
                if (__packId == null) {
                    throw IllegalArgumentException("Argument \"pack_id\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"pack_id\" is missing and does not have an android:defaultValue")
            }
            val __showDialog : Boolean?
            if (savedStateHandle.contains("show_dialog")) {
                // A flag read from the handle is a nullable Boolean. Unlike fromBundle, an
                // explicit null stored under a flag key is rejected here instead of turning into
                // false.
                __showDialog = savedStateHandle["show_dialog"]
                if (__showDialog == null) {
                    throw IllegalArgumentException("Argument \"show_dialog\" of type boolean does not support null values")
                }
            } else {
                __showDialog = false
            }
            val __repeatExportTelegram : Boolean?
            if (savedStateHandle.contains("repeat_export_telegram")) {
                __repeatExportTelegram = savedStateHandle["repeat_export_telegram"]
                if (__repeatExportTelegram == null) {
                    throw IllegalArgumentException("Argument \"repeat_export_telegram\" of type boolean does not support null values")
                }
            } else {
                __repeatExportTelegram = false
            }
            return UserStickersFragmentArgs(__packId, __showDialog, __repeatExportTelegram)
        }
    }
}
