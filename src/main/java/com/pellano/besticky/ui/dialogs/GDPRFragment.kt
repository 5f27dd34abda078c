/*
 * Shows a privacy-policy consent dialog and closes the host activity unless the user confirms.
 * showDialog returns early when isFalseStart() is true, and otherwise shows a cancelable instance
 * under GDPR_DIALOG_FRAGMENT. Pressing continue stores the confirmation through GdprUtilities,
 * notifies the activity if it implements OnSuccessfulGDPRListener, and dismisses the dialog.
 * Cancelling instead finishes the activity. The message body is HTML built by generateText and
 * rendered with tappable links.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.utilities.GdprUtilities
import com.pellano.besticky.utilities.Utilities
import kotlin.jvm.JvmStatic

const val GDPR_DIALOG_FRAGMENT = "gdpr_dialog_fragment"

class GDPRFragment : BaseDialogFragment() {

    companion object {
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            if (isFalseStart()) {
                return
            }

            val dialogFragment = GDPRFragment()
            dialogFragment.isCancelable = true
            dialogFragment.showAllowingStateLoss(fragmentManager, GDPR_DIALOG_FRAGMENT)
        }
    }

    /**
     * This is taken from the activity only. When the activity does not implement the interface,
     * the listener stays null, but continue still saves the confirmation.
     */
    var listener: OnSuccessfulGDPRListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = activity as? OnSuccessfulGDPRListener
    }

    /**
     * Cancelling, for example with the back button, ends the host activity, so the screen behind
     * cannot be used without confirming.
     */
    override fun onCancel(dialog: DialogInterface) {
        activity?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets get a titleless popup theme; other devices keep whatever style the base class
        // sets.
        if (resources.getBoolean(R.bool.is_tablet)) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PopupDialogTheme)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_gdpr, container, false)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.button_continue).setOnClickListener {
            // The confirmation is saved before the listener runs, so the listener's code can
            // already read it as stored.
            GdprUtilities.saveGDPRConfirming(BsApplication.context())
            listener?.onConfirmGDPR()
            dismissAllowingStateLoss()
        }

        val message: TextView = view.findViewById(R.id.message)
        message.text = generateText()
        message.setLinkTextColor(Utilities.getColorTheme(view.context, R.attr.color_3))
        message.setLinksClickable(true)
        // The movement method is what makes the anchors respond to taps; setLinksClickable alone
        // does not route touches to the links.
        message.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The text splices in the app name from resources and returns it parsed into styled text with
     * link spans.
     */
    fun generateText(): Spanned {
        val text = "Thanks for choosing " + getString(R.string.app_name) +
                " application!<br>Here at SAMPLE SOFTWARE CO we care about your privacy. That is why we want to make sure you are aware of transparency and clarity about the data we collect and process, the purposes and means of processing as well as the ways we ensure the security of such data. For this reason, we wish to bring to your attention our <a href=\"https://sample-software.example/app/android/privacy\">Privacy Policy</a>.<br><br>Please keep in mind that by continuing you confirm that you have read our <a href=\"https://sample-software.example/app/android/privacy\">Privacy Policy</a> and <a href=\"https://sample-software.example/app/android/terms\">Terms of Use</a> and accept them both.<br><br>SAMPLE SOFTWARE CO Team"
        // Before API 24 only the one-argument fromHtml exists; from API 24 the flags overload is
        // used with legacy mode.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Html.fromHtml(text)
        } else {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        }
    }
}
