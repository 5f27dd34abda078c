/*
 * Base for main-screen fragments: if the layout has a toolbar, its info item opens the info dialog
 * in this fragment's child manager and logs a tap_main_screen event with source info.
 */
package com.pellano.besticky.ui.screen_main

import android.os.Bundle
import android.view.View

import com.pellano.besticky.CommonFragment
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.ui.dialogs.InfoFragment
import com.google.android.material.appbar.MaterialToolbar

abstract class BaseMainFragment: CommonFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialToolbar>(R.id.toolbar)?.setOnMenuItemClickListener {
            if (it?.itemId == R.id.action_info) {
                InfoFragment.showDialog(childFragmentManager)
                Analytic.EventBuilder("tap_main_screen")
                    .set("source", "info")
                    .send()
                return@setOnMenuItemClickListener true
            }
            // Other items are reported as not handled.
            return@setOnMenuItemClickListener false
        }
    }

}
