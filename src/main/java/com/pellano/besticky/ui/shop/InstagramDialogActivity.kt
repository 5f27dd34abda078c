/*
 * Full-screen activity that asks the user to follow an Instagram account and then offers a gift.
 * Tapping follow opens the account, logs the tap and sets the view model's isSetFollow flag. When
 * the activity starts again, onStart swaps the follow panel for the thanks panel. Leaving by the
 * close button, the back key or the gift button unlocks the "instagram" content and notifies
 * BillingManager only if that flag is set, and each of these exits sends an analytics event.
 */
package com.pellano.besticky.ui.shop

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.utilities.PrefUtils

class InstagramDialogActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Kept in a ViewModel so the follow flag outlives configuration changes such as rotation.
     */
    private val model: TTDialogViewModel by viewModels()

    private lateinit var thanksContainer: View
    private lateinit var followContainer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dialog_instagram)
        this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        followContainer = findViewById(R.id.follow_container)
        thanksContainer = findViewById(R.id.thanks_container)

        val font1 = Typeface.createFromAsset(assets, "fonts/AvenirNext-Bold.ttf")
        val font2 = Typeface.createFromAsset(assets, "fonts/Montserrat-Black.ttf")
        val font3 = Typeface.createFromAsset(assets, "fonts/Montserrat-Medium.ttf")
        findViewById<View>(R.id.button_close).setOnClickListener(this)
        findViewById<View>(R.id.button_follow).setOnClickListener(this)
        findViewById<View>(R.id.button_get_gift).setOnClickListener(this)
        (findViewById<View>(R.id.button_follow_text) as TextView).typeface = font1
        (findViewById<View>(R.id.text1) as TextView).typeface =
            font2
        (findViewById<View>(R.id.text2) as TextView).typeface = font2
        (findViewById<View>(R.id.text3) as TextView).typeface = font3

        val view = findViewById<TextView>(R.id.text1)
        val paint = view.paint
        // The gradient runs top to bottom over four times the text size; with a 40px text size it
        // spans 0 to 160px. CLAMP keeps the end colours beyond that range.
        val width = view.textSize * 4
        val textShader = LinearGradient(
            0f, 0f, 0f, width,
            intArrayOf(Color.parseColor("#574dcf"),
                Color.parseColor("#d62a86"),
                Color.parseColor("#ee4d42"),
                Color.parseColor("#ffd96a")), null, Shader.TileMode.CLAMP
        )

        paint.shader = textShader

        val str = getString(R.string.tiktok_followed)
        // The string must contain a line break. The text before the first break is drawn at 34dp,
        // and everything after it at 18dp.
        val newStartIndex = str.indexOf("\n")
        val sb = SpannableString(str)

        sb.setSpan(AbsoluteSizeSpan(34, true), 0, newStartIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(AbsoluteSizeSpan(18, true), newStartIndex + 1, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val t4 = findViewById<TextView>(R.id.text4)
        t4.typeface = font2
        t4.text = sb
    }

    /**
     * close() reports, and unlocks if the user followed, before super.onBackPressed finishes the
     * activity.
     */
    override fun onBackPressed() {
        close()
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // Routed through onBackPressed so the close button takes the same unlock-and-report
            // path as the back key.
            R.id.button_close -> onBackPressed()
            R.id.button_follow -> followInstagram()
            R.id.button_get_gift -> {
                // The gift is granted only after the follow button was tapped. The event and
                // finish happen either way.
                if (model.isSetFollow) {
                    PrefUtils.setUnlockContent(this, "instagram", true)
                    BillingManager.notifyPremiumStateChanged(PaymentType.INSTAGRAM, true)
                }
                Analytic.EventBuilder("instagram_thanks")
                    .set("action", "get")
                    .send(this)

                finish()
            }
        }
    }

    private fun followInstagram() {
        // Targets the Instagram app package first. If it is not installed, startActivity throws
        // ActivityNotFoundException and the same link is opened without a package.
        val instagramIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://www.instagram.com/example_account/")
            setPackage("com.instagram.android")
        }
        try {
            startActivity(instagramIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://www.instagram.com/example_account/")))
        }

        Analytic.EventBuilder("instagram_follow")
            .set("action", "follow")
            .set("source", intent?.getStringExtra(InstagramDialogActivity.SOURCE) ?: "unknown")
            .send(this)

        // Set once the link is opened, not when a follow is confirmed. onStart then shows the
        // thanks panel when the user returns.
        model.isSetFollow = true
    }

    private fun close() {
        if (model.isSetFollow) {
            PrefUtils.setUnlockContent(this, "instagram", true)
            BillingManager.notifyPremiumStateChanged(PaymentType.INSTAGRAM, true)

            Analytic.EventBuilder("instagram_thanks")
                .set("action", "close")
                .send(this)
        } else {
            Analytic.EventBuilder("instagram_follow")
                .set("action", "close")
                .set("source", intent?.getStringExtra(InstagramDialogActivity.SOURCE) ?: "unknown")
                .send(this)
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, including the return from Instagram, so the visible panel matches
        // the current flag.
        if (model.isSetFollow) {
            followContainer.visibility = View.GONE
            thanksContainer.visibility = View.VISIBLE
        } else {
            followContainer.visibility = View.VISIBLE
            thanksContainer.visibility = View.GONE
        }
    }

    open class TTDialogViewModel: ViewModel() {
        var isSetFollow: Boolean = false

        override fun onCleared() {
        }
    }

    companion object {
        /**
         * Extra key for the launch source. The SRC_ values are sources callers can pass, and a
         * missing extra is logged as "unknown".
         */
        const val SOURCE = "source"
        const val SRC_STICKER = "sticker"
        const val SRC_SHAPE = "shape"
        const val SRC_TEMPLATE = "template"
        const val SRC_ADD_ONS = "add ons"

        @JvmStatic
        fun start(context: Context, source: String) {
            val starter = Intent(context, InstagramDialogActivity::class.java)
            starter.putExtra(SOURCE, source)
            context.startActivity(starter)
        }
    }
}
