/*
 * Bottom-sheet menu for a pack. It inflates a navigation-view menu into the dialog and forwards a
 * chosen edit or delete item to an OnOptionsListener as a numeric option, then closes itself. The
 * listener is looked up on attach, first on the parent fragment and then on the hosting activity,
 * and it is cleared on detach. showDialog is the entry point and will not add a second sheet under
 * the same tag.
 */
package com.pellano.besticky.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_main.user_packs.OnOptionsListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView

class PackSettingsFragment : BottomSheetDialogFragment(), NavigationView.OnNavigationItemSelectedListener {

    var listener: OnOptionsListener? = null

    /**
     * This library-restricted method is overridden in place of onCreateView, and the annotation
     * silences the lint check on it. The content view is built here so the menu's item listener
     * can be attached directly to it.
     */
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.fragment_pack_settings, null)
        dialog.setContentView(contentView)
        contentView.findViewById<NavigationView>(R.id.navigation_view).setNavigationItemSelectedListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val parent = parentFragment
        // When both the parent fragment and the activity implement the interface, the parent
        // fragment is used.
        listener = if (parent is OnOptionsListener) parent else null
        if (listener == null) {
            val activity = activity
            listener = if (activity is OnOptionsListener) activity else null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BottomSheetDialogNoBGTheme)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        run {
            when (item.itemId) {
                R.id.action_edit_pack -> listener?.onPackOptionSelected(5)
                R.id.action_delete_pack -> listener?.onPackOptionSelected(6)
                else -> {
                    dismissAllowingStateLoss()
                    return false
                }
            }
        }
        dismissAllowingStateLoss()
        return true
    }

    companion object {
        const val PACK_SETTINGS_DIALOG_FRAGMENT = "pack_settings_dialog_fragment"

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            // A fragment already registered under this tag means a sheet is showing or pending, so
            // nothing new is added.
            val fragment = fragmentManager.findFragmentByTag(PACK_SETTINGS_DIALOG_FRAGMENT)
            if (fragment != null) {
                Log.w("TAG", "Dialog already shown")
                return
            }
            PackSettingsFragment().apply {
                isCancelable = true
                show(fragmentManager, PACK_SETTINGS_DIALOG_FRAGMENT)
            }
        }
    }
}
