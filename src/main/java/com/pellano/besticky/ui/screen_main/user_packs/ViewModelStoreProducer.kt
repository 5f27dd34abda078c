/*
 * Returns the host activity's ViewModelStore, so view models created with it live at activity
 * scope.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val fragment: Fragment) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
