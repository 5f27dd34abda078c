/*
 * Supplies ViewModel creation extras when asked: the passed producer's result if that producer is
 * non-null, otherwise the host activity's default extras, which requires the fragment to be
 * attached.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
