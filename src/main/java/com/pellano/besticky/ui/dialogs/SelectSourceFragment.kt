/*
 * Shows a bottom sheet holding a navigation menu, from which the user picks a source. The host
 * activity, when it implements OnSelectSourceListener, is the listener. It is captured on attach
 * and cleared on detach. A tap on a menu item goes to that listener, and the sheet closes whatever
 * the listener returns.
 */
package com.pellano.besticky.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView

const val SELECT_SOURCE_DIALOG_FRAGMENT = "select_source_dialog_fragment"

class SelectSourceFragment : BottomSheetDialogFragment() {

    /**
     * Null when the host does not implement the interface, and null again after detach.
     */
    var listener: OnSelectSourceListener? = null

    companion object {

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            // A sheet with this tag already in the manager blocks a second one.
            if (fragmentManager.findFragmentByTag(SELECT_SOURCE_DIALOG_FRAGMENT) != null) {
                Log.v("TAG", "Dialog already shown")
                return
            }

            val dialogFragment = SelectSourceFragment()
            dialogFragment.isCancelable = true
            dialogFragment.show(fragmentManager, SELECT_SOURCE_DIALOG_FRAGMENT)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The as? cast gives null instead of throwing when the host lacks the interface.
        listener = context as? OnSelectSourceListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.BottomSheetDialogNoBGTheme)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // The content view is built here, not in onCreateView, and inflated with no parent.
        val view = View.inflate(context, R.layout.fragment_select_source, null)
        dialog.setContentView(view)

        val navigation: NavigationView = view.findViewById(R.id.navigation_view)
        navigation.setNavigationItemSelectedListener { menuItem ->
            val selected: Boolean = listener?.onNavigationItemSelected(menuItem) ?: false
            dismissAllowingStateLoss()
            return@setNavigationItemSelectedListener selected
        }
    }
}
