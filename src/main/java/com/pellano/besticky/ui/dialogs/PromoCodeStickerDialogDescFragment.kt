/*
 * Second promo-code dialog: a description screen with an accept button, a close button and a text
 * whose two handle phrases become tappable links that open social profiles. Every way out of the
 * dialog ends in onDismiss, which sends one gift_screen2 analytics event whose action is taken
 * from baseAnalyticEvent, so the click handler must set that field before dismissing. Link taps
 * send their own events at tap time, separate from the dismissal event. The companion shows the
 * dialog with a state-loss-tolerant call and hides it through whichever removal path fits the
 * fragment found under its tag.
 */
package com.pellano.besticky.ui.dialogs

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Selection
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic

class PromoCodeStickerDialogDescFragment : BaseDialogFragment(), View.OnClickListener {
    /**
     * Defaults to close, so a dismissal by back press or outside tap, which isCancelable allows,
     * is reported the same way as the close button.
     */
    var baseAnalyticEvent: String = "close"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PreparedStickerDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promocode_desc, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Analytic.EventBuilder("gift_screen2").set("action", baseAnalyticEvent).send()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.button_iamin).setOnClickListener(this)
        view.findViewById<View>(R.id.button_close).setOnClickListener(this)

        val text = view.findViewById<TextView>(R.id.linkText)
        // The phrases must match the layout's text exactly and appear in this order, because
        // makeLinks searches for each one after the previous match.
        makeLinks(text,
                Pair("@besticky_app (IG)", View.OnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sample_app/"))
                    // Pinning the package targets one installed app. When that app is absent,
                    // startActivity throws ActivityNotFoundException and the catch retries the
                    // same address without a package, so any browser can handle it.
                    intent.setPackage("com.instagram.android")
                                Analytic.EventBuilder("gift_screen2")
                        .set("action", "linkIG").send()
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sample_app/")))
                            }
                }),
                Pair("@BeStickyApp (FB)", View.OnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleApp/"))
                                Analytic.EventBuilder("gift_screen2")
                        .set("action", "linkFB").send()
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleApp/")))
                            }
                }))
    }

    // Turns each given phrase of the text view into a clickable link
    fun makeLinks(textView: TextView, vararg links: Pair<String, View.OnClickListener>) {
        val spannableString = SpannableString(textView.text)
        // Starts at -1 so the first search begins at index 0; each later search starts one
        // character past the start of the previous match.
        var startIndexOfLink = -1
        for (link in links) {
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.color = textPaint.linkColor
                    textPaint.isUnderlineText = true
                }

                override fun onClick(view: View) {
                    // Collapsing the selection to 0 removes the highlight that LinkMovementMethod
                    // leaves on the tapped span, and invalidate redraws the view before the
                    // caller's listener runs.
                    Selection.setSelection((view as TextView).text as Spannable, 0)
                    view.invalidate()
                    link.second.onClick(view)
                }
            }
            startIndexOfLink = textView.text.toString().indexOf(link.first, startIndexOfLink + 1)
            spannableString.setSpan(clickableSpan, startIndexOfLink,
                    startIndexOfLink + link.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Without LinkMovementMethod the spans are drawn, but taps never reach
        // ClickableSpan.onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_close -> {
                baseAnalyticEvent = "close"
                dismissAllowingStateLoss()
            }
            R.id.button_iamin -> {
                baseAnalyticEvent = "button"
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        const val PREPARED_PROMOCODE_DESC_DIALOG_FRAGMENT = "promocode_desc_dialog_fragment"

        @JvmStatic
        fun hideDialog(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(PREPARED_PROMOCODE_DESC_DIALOG_FRAGMENT)
                ?: return
            // The BaseDialogFragment check comes first, so its postDismiss is used even if that
            // type is also a DialogFragment. A plain fragment is removed by a transaction that
            // tolerates already-saved state.
            when {
                fragment is BaseDialogFragment -> {
                    fragment.postDismiss()
                }
                fragment is DialogFragment -> {
                    fragment.dismissAllowingStateLoss()
                }
                else -> {
                    val ft = fragmentManager.beginTransaction()
                    ft.remove(fragment)
                    ft.commitAllowingStateLoss()
                }
            }
        }

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            PromoCodeStickerDialogDescFragment().apply {
                isCancelable = true
                showAllowingStateLoss(fragmentManager, PREPARED_PROMOCODE_DESC_DIALOG_FRAGMENT)
            }
        }
    }
}
