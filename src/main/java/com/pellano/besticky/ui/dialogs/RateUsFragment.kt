/*
 * Shows a rate-us prompt that the user cannot dismiss by back press or outside touch, and stores
 * their answer in preferences. showDialog creates it unless isFalseStart() says otherwise, and
 * attaching it marks the prompt as shown through AppManager. The positive button opens the rate
 * page and stores true. The negative button, and any cancel, go through onCancelRate, which stores
 * false. Every path closes the dialog with dismissAllowingStateLoss.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.managers.AppManager
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.Utilities

const val RATE_US_DIALOG_FRAGMENT = "rate_us_dialog_fragment"

class RateUsFragment : BaseDialogFragment() {

    companion object {

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            if (isFalseStart()) return

            val dialogFragment = RateUsFragment()
            // With cancel turned off, only the two buttons close the dialog, so the user has to
            // give an answer.
            dialogFragment.isCancelable = false
            dialogFragment.showAllowingStateLoss(fragmentManager, RATE_US_DIALOG_FRAGMENT)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The prompt is marked as shown as soon as it attaches, before any button is tapped, so it
        // counts as shown even if the user never answers.
        AppManager.setShownRateDialog()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Cancel takes the same path as the negative button, so both record false.
        onCancelRate()
    }

    fun onCancelRate() {
        // Reads the context from BsApplication rather than this fragment's activity.
        PrefUtils.setRateUsSuccess(BsApplication.context(), false)
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.PopupDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rate_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.button_positive).setOnClickListener {
            // If the fragment has no activity, the tap does nothing: nothing is stored and the
            // dialog stays open.
            val activity = activity ?: return@setOnClickListener
            Utilities.goToRatePage(activity)
            // The rate page is opened first and success stored after it, then the dialog closes.
            PrefUtils.setRateUsSuccess(activity.applicationContext, true)
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.button_negative).setOnClickListener {
            onCancelRate()
        }
    }
}
