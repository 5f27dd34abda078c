/*
 * Returns the fragment's argument bundle when asked, and throws IllegalStateException if the
 * fragment was given no arguments.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.os.Bundle
import androidx.fragment.app.Fragment

internal class NavArgumentsProducer(private val fragment: Fragment) : () -> Bundle {
    override fun invoke(): Bundle = fragment.arguments
        ?: throw IllegalStateException("Fragment $fragment has null arguments")
}
