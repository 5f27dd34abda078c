/*
 * Full-screen dialog that asks the user to follow a TikTok account, then offers a gift once they
 * have. The only state is the view model's follow flag, which outlives recreation and is read in
 * onStart to pick which of two panels to show. Tapping follow opens TikTok, sets the flag, and so
 * shows the thanks panel when the user comes back. Closing, going back or taking the gift unlocks
 * the "tik_tok" content and tells billing only when the flag is set. Each exit sends an analytics
 * event, tagged with the caller's source extra where one is sent.
 */
package com.pellano.besticky.ui.shop

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.utilities.PrefUtils

class TikTokDialogActivity : AppCompatActivity(), View.OnClickListener {

    private val model: TTDialogViewModel by viewModels()
    private lateinit var followContainer: View
    private lateinit var thanksContainer: View

    /**
     * Shared exit path for the close button and back: a followed user is granted the unlock,
     * otherwise a follow-dismissed event is logged with the source, which falls back to "unknown"
     * when the extra is missing.
     */
    private fun close() {
        if (model.isSetFollow) {
            PrefUtils.setUnlockContent(this, "tik_tok", true)
            BillingManager.notifyPremiumStateChanged(PaymentType.TIK_TOK, true)
            Analytic.EventBuilder("tik_tok_thanks")
                .set("action", "close")
                .send(this)
        } else {
            Analytic.EventBuilder("tik_tok_follow")
                .set("action", "close")
                .set("source", intent?.getStringExtra(SOURCE) ?: "unknown")
                .send(this)
        }
        finish()
    }

    private fun followToTikTok() {
        val uri = Uri.parse("https://www.tiktok.com/@example_account")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package makes the link open in the TikTok app rather than the browser.
        intent.setPackage("com.zhiliaoapp.musically")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When the app is not installed, the same link is retried with no package so any
            // browser can take it, and a toast shows only if nothing can.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(this, R.string.dialog_message_error, Toast.LENGTH_SHORT).show()
            }
        }
        Analytic.EventBuilder("tik_tok_follow")
            .set("action", "follow")
            .set("source", getIntent()?.getStringExtra(SOURCE) ?: "unknown")
            .send(this)
        // Set after every branch, so onStart shows the thanks panel when the user returns to this
        // screen.
        model.isSetFollow = true
    }

    override fun onBackPressed() {
        // Grants or logs before the default back handling closes the screen.
        close()
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_close -> close()
            R.id.button_follow -> followToTikTok()
            // Gift button sits on the thanks panel; the unlock is still guarded by the flag, while
            // the event is sent either way.
            R.id.button_get_gift -> {
                if (model.isSetFollow) {
                    PrefUtils.setUnlockContent(this, "tik_tok", true)
                    BillingManager.notifyPremiumStateChanged(PaymentType.TIK_TOK, true)
                }
                Analytic.EventBuilder("tik_tok_thanks")
                    .set("action", "get")
                    .send(this)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_tiktok)
        // Stretches the dialog-style window to fill the screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        followContainer = findViewById(R.id.follow_container)
        thanksContainer = findViewById(R.id.thanks_container)

        val boldTypeface = Typeface.createFromAsset(assets, "fonts/AvenirNext-Bold.ttf")
        val blackTypeface = Typeface.createFromAsset(assets, "fonts/Montserrat-Black.ttf")
        val mediumTypeface = Typeface.createFromAsset(assets, "fonts/Montserrat-Medium.ttf")

        // All three buttons share this activity's onClick, dispatched by view id.
        findViewById<View>(R.id.button_close).setOnClickListener(this)
        findViewById<View>(R.id.button_follow).setOnClickListener(this)

        findViewById<TextView>(R.id.button_follow_text).typeface = boldTypeface
        findViewById<TextView>(R.id.text1).typeface = blackTypeface
        findViewById<TextView>(R.id.text2).typeface = blackTypeface
        findViewById<TextView>(R.id.text3).typeface = mediumTypeface
        findViewById<Button>(R.id.button_get_gift).apply {
            setOnClickListener(this@TikTokDialogActivity)
            typeface = boldTypeface
        }

        // text4 with spans
        val text = getString(R.string.tiktok_followed)
        // Splits the string at its first newline: the first line gets 34dp and everything after
        // the newline 18dp, so "Thanks!\nEnjoy" gives 0..7 at 34dp and 8..13 at 18dp, with the
        // newline itself unsized.
        val secondLineStart = text.indexOf('\n')
        val spannable = SpannableString(text)
        // The true flag makes the size dip rather than pixels.
        spannable.setSpan(AbsoluteSizeSpan(34, true), 0, secondLineStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(AbsoluteSizeSpan(18, true), secondLineStart + 1, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.text4).apply {
            typeface = blackTypeface
            setText(spannable)
        }

    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen, so coming back from TikTok switches to the thanks
        // panel.
        if (model.isSetFollow) {
            followContainer.visibility = View.GONE
            thanksContainer.visibility = View.VISIBLE
        } else {
            followContainer.visibility = View.VISIBLE
            thanksContainer.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Intent extra key read by the analytics calls; the SRC_ values are the sources callers
         * pass.
         */
        const val SOURCE: String = "source"
        const val SRC_SHAPE: String = "shape"
        const val SRC_STICKER: String = "sticker"
        const val SRC_TEMPLATE: String = "template"
        const val SRC_ADD_ONS: String = "add ons"
        @JvmStatic
        fun start(context: Context, source: String) {
            val intent = Intent(context, TikTokDialogActivity::class.java)
            intent.putExtra(SOURCE, source)
            context.startActivity(intent)
        }
    }
}
