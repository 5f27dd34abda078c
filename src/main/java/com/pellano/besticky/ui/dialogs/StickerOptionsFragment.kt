/*
 * A bottom sheet of actions for one sticker, built from a NavigationView menu. Each tapped item
 * becomes a numeric option code that is passed, with the sticker id, to an OnOptionsListener. That
 * listener is taken from the parent fragment, or else the activity, when the sheet attaches, and
 * is cleared when it detaches. showDialog passes the sticker id as the only argument and will not
 * open a second sheet while one already holds its tag. Any item selection closes the sheet, except
 * when the sticker id argument is missing.
 */
package com.pellano.besticky.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_main.user_packs.OnOptionsListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView

class StickerOptionsFragment : BottomSheetDialogFragment(), NavigationView.OnNavigationItemSelectedListener {

    @JvmField
    var listener: OnOptionsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        listener = parentFragment as? OnOptionsListener ?: activity as? OnOptionsListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BottomSheetDialogNoBGTheme)
    }

    override fun onDetach() {
        listener = null

        super.onDetach()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Without a sticker id, the tap is ignored: false is returned and the sheet stays open.
        val stickerId = arguments?.getString("sticker_id", null) ?: return false

        // Codes sent on: emoji change 1, move 2, share 3, set cover 4, delete 6; no item here
        // sends 5.
        when (item.itemId) {
            R.id.action_emoji_change -> listener?.onStickerOptionSelected(1, stickerId)
            R.id.action_move -> listener?.onStickerOptionSelected(2, stickerId)
            R.id.action_share -> listener?.onStickerOptionSelected(3, stickerId)
            R.id.action_cover_set -> listener?.onStickerOptionSelected(4, stickerId)
            R.id.action_delete -> listener?.onStickerOptionSelected(6, stickerId)
            else -> {
                // An unrecognised item still closes the sheet, but returning false tells the
                // NavigationView not to mark it as selected.
                dismissAllowingStateLoss()
                return false
            }
        }

        dismissAllowingStateLoss()

        return true
    }

    /**
     * The content is inflated straight into the dialog in this library-restricted hook instead of
     * in onCreateView, hence the suppression; the menu listener is attached here.
     */
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val contentView = View.inflate(context, R.layout.fragment_sticker_options, null)
        dialog.setContentView(contentView)

        val navigationView = contentView.findViewById<NavigationView>(R.id.navigation_view)

        navigationView.setNavigationItemSelectedListener(this)
    }

    companion object {

        const val STICKER_OPTIONS_DIALOG_FRAGMENT = "sticker_options_dialog_fragment"

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, stickerId: String) {
            // Guards against repeated taps: a fragment already registered under the tag blocks
            // opening a second sheet.
            if (fragmentManager.findFragmentByTag(STICKER_OPTIONS_DIALOG_FRAGMENT) != null) {
                Log.w("TAG", "Dialog already shown")
                return
            }

            StickerOptionsFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString("sticker_id", stickerId)
                    }
                    isCancelable = true
                }
                .show(fragmentManager, STICKER_OPTIONS_DIALOG_FRAGMENT)
        }


    }
}
