/*
 * Returns the host activity's default ViewModel factory when asked; requireActivity throws if the
 * fragment is not attached.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProducer(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
