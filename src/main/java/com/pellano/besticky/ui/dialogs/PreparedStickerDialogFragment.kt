/*
 * Shows a dialog that previews one prepared sticker stored in Realm and offers save, share and
 * unlock actions for it. showDialog passes the pack id and sticker id as arguments. onViewCreated
 * reads them, opens a Realm that onDestroyView closes, loads the sticker image from the cache
 * folder with Glide, and registers for premium-state changes so that updateButtonsView can rerun.
 * updateButtonsView picks the unlock route (shop, TikTok, Instagram or none) from the pack flags,
 * the premium state and remote config. Save and share clicks go to a listener taken from the host
 * and are added to an action string, which onDismiss sends as an analytics event.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.pellano.besticky.BsApplication
import com.pellano.besticky.PaymentType
import com.pellano.besticky.R
import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.billing.BillingManager
import com.pellano.besticky.billing.OnPremiumStateListener
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPrepared
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.ui.shop.InstagramDialogActivity
import com.pellano.besticky.ui.shop.ShopActivity
import com.pellano.besticky.ui.shop.TikTokDialogActivity
import com.pellano.besticky.utilities.ImageTools
import com.pellano.besticky.utilities.PrefUtils
import com.pellano.besticky.utilities.resetField
import io.realm.Realm
import java.io.File

class PreparedStickerDialogFragment : BaseDialogFragment(), View.OnClickListener,
    OnPremiumStateListener {
    lateinit var stickerId: String
    lateinit var realm: Realm
    lateinit var containerButtonSave: View
    lateinit var buttonPremium: View
    lateinit var buttonTiktok: View
    lateinit var buttonInstagram: View
    lateinit var buttonSave: Button
    lateinit var backgroundDialog: View
    lateinit var paymentIcon: ImageView
    /**
     * Set in onAttach and cleared in onDetach. While it is null, save and share clicks still add
     * to action but reach no host.
     */
    var listener: OnSaveStickerListener? = null
    /**
     * Holds the clicked actions, each with a leading comma. For example, save then share gives
     * ",save,openIn", which onDismiss trims to "save,openIn".
     */
    var action = ""
    var packNameExp = ""
    /**
     * Holds the part of stickerId after the slash and is sent only with the analytics event.
     */
    var origin_stiker_id = ""

    interface OnSaveStickerListener {
        fun onSaveSticker(stickerId: String)
        fun onShareSticker(stickerId: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val pf = parentFragment
        var l: OnSaveStickerListener? = null
        // The parent fragment is checked first, and the activity is used only if the parent does
        // not implement the listener.
        if (pf is OnSaveStickerListener) {
            l = pf
        }
        if (l == null && activity is OnSaveStickerListener) {
            l = activity as OnSaveStickerListener?
        }
        listener = l
    }

    override fun onClick(view: View?) {
        // stickerId stays unset when onViewCreated returns early for lack of the argument, and
        // onDestroyView resets it, so clicks made outside that window are ignored.
        if (!::stickerId.isInitialized) return
        when (view?.id) {
            R.id.button_premium -> ShopActivity.start(requireActivity(), "ss_export", packNameExp)
            R.id.button_tiktok -> TikTokDialogActivity.start(requireActivity(), "sticker")
            R.id.button_instagram -> InstagramDialogActivity.start(requireActivity(), "sticker")
            R.id.button_getcode -> {
                action += ",save"
                listener?.onSaveSticker(stickerId)
            }
            R.id.button_share -> {
                action += ",openIn"
                listener?.onShareSticker(stickerId)
            }
            // A tap on the dimmed background dismisses the dialog just as the close button does.
            R.id.button_close, R.id.backgroundDialog -> dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PreparedStickerDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_prepared_sticker_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a sticker id argument, nothing below runs, so no other click listener is set and
        // no Realm is opened.
        stickerId = arguments?.getString(STICKER_ID) ?: return

        // This Realm instance belongs to the current view and is closed in onDestroyView.
        realm = Realm.getInstance(BsApplication.configPrepared)

        view.findViewById<View>(R.id.button_close).setOnClickListener(this)
        view.findViewById<View>(R.id.button_share).setOnClickListener(this)

        val typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")
        (view.findViewById<View>(R.id.button_tiktok_text) as TextView).typeface = typeface
        (view.findViewById<View>(R.id.button_instagram_text) as TextView).typeface = typeface
        containerButtonSave = view.findViewById(R.id.container_button_save)
        buttonPremium = view.findViewById(R.id.button_premium)
        buttonPremium.setOnClickListener(this)
        buttonTiktok = view.findViewById(R.id.button_tiktok)
        buttonTiktok.setOnClickListener(this)
        buttonInstagram = view.findViewById(R.id.button_instagram)
        buttonInstagram.setOnClickListener(this)
        buttonSave = view.findViewById(R.id.button_getcode)
        buttonSave.run {
            this.typeface = typeface
            this.setOnClickListener(this@PreparedStickerDialogFragment)
        }
        backgroundDialog = view.findViewById(R.id.backgroundDialog)
        backgroundDialog.setOnClickListener(this)
        paymentIcon = view.findViewById(R.id.payment_icon)
        // This must run after realm and every button field are assigned, because updateButtonsView
        // reads them all. It runs even when the sticker lookup below fails.
        updateButtonsView()

        // If the sticker is missing, the image load, the premium listener registration and the
        // pack name lookup are all skipped.
        val stickerPrepared = realm.where(
            StickerPrepared::class.java
        ).equalTo("id", stickerId).findFirst() ?: return

        // The sticker id contains a slash, so "abc/12" resolves to the nested folder
        // preparedPacks/abc/12 under the cache directory.
        val cacheDir = File(BsApplication.context().cacheDir, "preparedPacks/" + stickerPrepared.id)
        val stickerView = view.findViewById<ImageView>(R.id.sticker_view)

        // When no static image name is stored, the webp file is decoded as an animated
        // WebpDrawable; otherwise the image file is loaded normally.
        if (stickerPrepared.image.isNullOrEmpty()) {
            Glide.with(this)
                .`as`(WebpDrawable::class.java)
                .load(File(cacheDir, stickerPrepared.webp))
                .placeholder(ImageTools.makePlaceholder(view.context))
                .into(stickerView)
        } else {
            Glide.with(this)
                .load(File(cacheDir, stickerPrepared.image))
                .placeholder(ImageTools.makePlaceholder(view.context))
                .into(stickerView)
        }

        // Registration happens only after a successful sticker lookup, and onDestroyView removes
        // it.
        BillingManager.addPremiumStateListener(this)


        // sticker id has the form "<packId>/<stickerId>"
        val stickerIdSplit = stickerId.indexOf('/')
        // For "abc/12", packId is "abc" and origin_stiker_id is "12".
        val packId = stickerId.substring(0, stickerIdSplit)
        origin_stiker_id = stickerId.substring(stickerIdSplit + 1)

        val pack = realm.where(PackPrepared::class.java)
            .equalTo("id", packId)
            .findFirst()
        if (pack != null) {
            // packNameExp goes to the shop screen and to analytics, and it stays empty if the pack
            // is not found.
            packNameExp = pack.exportTitle
        }
    }

    override fun onDestroyView() {
        // The listener is removed before the Realm is closed, so a late premium callback cannot
        // query a closed Realm.
        BillingManager.removePremiumStateListener(this)
        realm.close()
        resetField(this, "stickerId")
        resetField(this, "realm")
        resetField(this, "containerButtonSave")
        resetField(this, "buttonPremium")
        resetField(this, "buttonTiktok")
        resetField(this, "buttonInstagram")
        resetField(this, "buttonSave")
        resetField(this, "paymentIcon")

        super.onDestroyView()
    }

    override fun onDetach() {
        // Drops the host reference taken in onAttach.
        listener = null
        super.onDetach()
    }

    fun updateButtonsView() {
        // The pack is looked up from its own argument, not from the prefix of stickerId.
        val data = arguments?.getString(STICKER_PACK_ID) ?: return

        val stickerPack = realm.where(PackPrepared::class.java)
            .equalTo("id", data)
            .findFirst() ?: return

        // A key that is missing or false in the remote map counts as inactive, because of the ==
        // true comparisons.
        val typeMap = RConfigManager.getUnlockContent()
        val active_instagram = typeMap["instagram"] == true
        val active_tiktok = typeMap["tik_tok"] == true

        // Both flags require the pack's isTikTok flag and exactly one of the two unlock channels
        // to be active.
        val haveTikTokOnly = stickerPack.isTikTok && !active_instagram && active_tiktok
        val haveInstagramOnly = stickerPack.isTikTok && active_instagram && !active_tiktok
        val and_not_show = PrefUtils.hasNoContent(
            BsApplication.context(),
            "tik_tok",
            "instagram"
        )

        // Example: a paid pack for a non-premium user, with isTikTok set, TikTok on, Instagram off
        // and hasNoContent true, gives TIK_TOK, and gives FREE if hasNoContent is false. With both
        // channels on, it gives MONEY. An unpaid pack or a premium user always gives FREE.
        val paymentType = if (stickerPack.isPaid && !BillingManager.isPremium) {
            if (haveTikTokOnly) {
                if (and_not_show) {
                    if (typeMap["tik_tok"] == true) PaymentType.TIK_TOK else PaymentType.MONEY
                } else {
                    PaymentType.FREE
                }
            } else if (haveInstagramOnly) {
                if (and_not_show) {
                    if (typeMap["instagram"] == true) PaymentType.INSTAGRAM else PaymentType.MONEY
                } else {
                    PaymentType.FREE
                }
            } else {
                PaymentType.MONEY
            }
        } else {
            PaymentType.FREE
        }

        // Animated packs hide the save container and show at most one unlock button for the chosen
        // route, and FREE hides all three.
        if (stickerPack.isAnimated) {
            containerButtonSave.visibility = View.GONE
            buttonTiktok.visibility = View.GONE
            buttonInstagram.visibility = View.GONE
            when (paymentType) {
                PaymentType.MONEY -> buttonPremium.visibility = View.VISIBLE
                PaymentType.TIK_TOK -> buttonTiktok.visibility = View.VISIBLE
                PaymentType.INSTAGRAM -> buttonInstagram.visibility = View.VISIBLE
                PaymentType.FREE -> {
                    buttonInstagram.visibility = View.GONE
                    buttonPremium.visibility = View.GONE
                    buttonTiktok.visibility = View.GONE
                }
                else -> {}
            }
        } else {
            // Static packs always show the save container, and paymentIcon marks which unlock is
            // required, or is hidden for FREE.
            containerButtonSave.visibility = View.VISIBLE
            when (paymentType) {
                PaymentType.MONEY -> {
                    paymentIcon.setImageResource(R.drawable.ic_crown_30)
                    paymentIcon.visibility = View.VISIBLE
                }
                PaymentType.TIK_TOK -> {
                    paymentIcon.setImageResource(R.drawable.ic_tik_tok_30)
                    paymentIcon.visibility = View.VISIBLE
                }
                PaymentType.INSTAGRAM -> {
                    paymentIcon.setImageResource(R.drawable.ic_insta_scale_export)
                    paymentIcon.visibility = View.VISIBLE
                }
                PaymentType.FREE -> paymentIcon.visibility = View.GONE
                else -> {}
            }
        }
    }


    /**
     * Which payment type changed and its value are ignored, and the whole button state is
     * recomputed.
     */
    override fun onPremiumStateChanged(paymentType: PaymentType, value: Boolean) {
        updateButtonsView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // If no action was clicked, "none" is sent; otherwise the leading comma is dropped.
        Analytic.EventBuilder("choose_ready_sticker")
            .set("action", if (action.isEmpty()) "none" else action.substring(1))
            .set("stickerID", origin_stiker_id)
             .set("stickerPackName", packNameExp)
            .send()
        super.onDismiss(dialog)
    }

    companion object {
        private const val STICKER_ID = "sticker_id"
        private const val STICKER_PACK_ID = "sticker_pack_id"
        const val PREPARED_STICKER_DIALOG_FRAGMENT = "prepared_sticker_dialog_fragment"

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, packId: String, stickerId: String) {
            // When BaseDialogFragment.isFalseStart() is true, the dialog is not created or shown.
            if (BaseDialogFragment.isFalseStart()) return

            val fragment = PreparedStickerDialogFragment()
            val bundle = Bundle()
            bundle.putString(STICKER_PACK_ID, packId)
            bundle.putString(STICKER_ID, stickerId)
            fragment.arguments = bundle
            fragment.isCancelable = true
            // The tag passed here is the one hideDialog uses to find this fragment again.
            fragment.showAllowingStateLoss(fragmentManager, PREPARED_STICKER_DIALOG_FRAGMENT)
        }

        @JvmStatic
        fun hideDialog(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(
                PREPARED_STICKER_DIALOG_FRAGMENT
            ) ?: return

            // A BaseDialogFragment gets postDismiss, any other DialogFragment is dismissed
            // directly, and any other fragment under the tag is removed with a transaction, each
            // step allowing state loss.
            if (fragment is BaseDialogFragment) (fragment as BaseDialogFragment).postDismiss() else if (fragment is DialogFragment) (fragment as DialogFragment).dismissAllowingStateLoss() else {
                val fm = fragmentManager.beginTransaction()
                fm.remove(fragment)
                fm.commitAllowingStateLoss()
            }
        }
    }
}
