/*
 * Presents a bottom sheet of export destinations for one sticker pack and reports the chosen
 * destination to a host that implements OnSelectExport. showDialog puts the pack id and the
 * Telegram flag into the arguments. onAttach resolves the host and onDetach clears it. On a button
 * press, onClick looks the pack up in the default Realm and then, if it is not there, in the
 * prepared-pack Realm. It uses the pack to pick the Telegram variant, passes the type and id to
 * the host, and dismisses the sheet.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.database.data.StickerPack
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.realm.Realm
import kotlin.jvm.JvmStatic

class ExportPackFragment : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
        const val EXPORT_PACK_DIALOG_FRAGMENT = "export_pack_dialog_fragment"
        const val FOR_TELEGRAM = "for_telegram"

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, packId: String?, isForTelegram: Boolean = true) {
            // If a fragment with this tag is already registered, nothing is shown, so repeated
            // calls leave at most one sheet.
            if (fragmentManager.findFragmentByTag(EXPORT_PACK_DIALOG_FRAGMENT) != null) {
                Log.w("TAG", "already has fragment")
                return
            }
            val dialogFragment = ExportPackFragment()
            dialogFragment.isCancelable = true
            val bundle = Bundle()
            bundle.putString("sticker_pack_id", packId)
            bundle.putBoolean(FOR_TELEGRAM, isForTelegram)
            dialogFragment.setArguments(bundle)
            dialogFragment.show(fragmentManager, EXPORT_PACK_DIALOG_FRAGMENT)
        }
    }

    interface OnSelectExport {
        fun onExportTo(type: ExportType, packId: String?)
    }

    /**
     * A null listener still lets a click dismiss the sheet, but nothing is reported.
     */
    var listener: OnSelectExport? = null

    enum class ExportType {
        TELEGRAM,
        TELEGRAM_ANIMATION,
        TELEGRAM_VIDEO,
        WHATS_APP,
        GALLERY,
        OTHER
    }

    /**
     * Time in milliseconds of the last accepted click; the starting 0 lets the first click
     * through.
     */
    var lastClickTime: Long = 0

    /**
     * Only accepted clicks move the timestamp. For example, if a click is accepted at 5000 ms, a
     * click at 5600 is rejected (5600 < 6000) and one at 6000 is accepted.
     */
    fun isNotPossibleClick(clickDelay: Int = 1000): Boolean {
        if (System.currentTimeMillis() < lastClickTime + clickDelay) {
            return true
        }
        lastClickTime = System.currentTimeMillis()
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the interface takes precedence, and the activity is
        // only the fallback.
        listener = parentFragment as? OnSelectExport
        if (listener == null) {
            listener = activity as? OnSelectExport
        }
    }

    override fun onClick(v: View?) {
        if (isNotPossibleClick()) {
            return
        }
        // Without arguments an empty bundle is read, so the id defaults to an empty string.
        val bundle: Bundle = if (arguments != null) {
            requireArguments()
        } else {
            Bundle.EMPTY
        }
        val stickerPackId = bundle.getString("sticker_pack_id", "")
        val realm = Realm.getDefaultInstance()
        val stickerPack = realm.where(StickerPack::class.java).equalTo("id", stickerPackId).findFirst()
        // An id that is no user pack is a prepared pack, which lives in its own Realm.
        val realmPrepared = if (stickerPack == null) Realm.getInstance(BsApplication.configPrepared) else null
        val packPrepared = realmPrepared?.where(PackPrepared::class.java)?.equalTo("id", stickerPackId)?.findFirst()
        // This is null when neither Realm has the pack, and the Telegram branch treats null like
        // false.
        val isAnimated = stickerPack?.isAnimated ?: packPrepared?.isAnimated
        // Whether the pack has GIF content is judged only from the first sticker's fileNameGif.
        // When no pack matches or it has no stickers, this is false.
        val isGif = !TextUtils.isEmpty(stickerPack?.stickers?.firstOrNull()?.fileNameGif ?: packPrepared?.stickers?.firstOrNull()?.gif)
        // Both Realms are closed only after the two flags are read into plain values, so the
        // managed objects are not touched afterwards.
        realmPrepared?.close()
        realm.close()
        listener?.let {
            // Any view id not matched here falls to OTHER, including button_export.
            val type = when(v?.id) {
                R.id.button_telegram -> {
                    // An animated pack with a GIF gives TELEGRAM_VIDEO and an animated pack
                    // without one gives TELEGRAM_ANIMATION. A non-animated or unknown pack gives
                    // TELEGRAM.
                    if (isAnimated == true && isGif) {
                        ExportType.TELEGRAM_VIDEO
                    } else if (isAnimated == true && !isGif) {
                        ExportType.TELEGRAM_ANIMATION
                    } else {
                        ExportType.TELEGRAM
                    }
                }
                R.id.button_whats_app -> ExportType.WHATS_APP
                R.id.button_export_gallery -> ExportType.GALLERY
                else -> ExportType.OTHER
            }
            // The id is read again from the same arguments, so it equals stickerPackId.
            it.onExportTo(type, (if (arguments != null) requireArguments() else Bundle.EMPTY).getString("sticker_pack_id", ""))
        }
        // Dismissing while allowing state loss keeps a click that arrives after state is saved
        // from throwing.
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BottomSheetDialogNoBGTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pack_export, container, false)
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val telegramButton = view.findViewById<View>(R.id.button_telegram)
        val bundle: Bundle = if (arguments != null) {
            requireArguments()
        } else {
            Bundle.EMPTY
        }
        val stickerPackId = bundle.getString("sticker_pack_id", "")
        val realm = Realm.getDefaultInstance()
        val stickerPack = realm.where(StickerPack::class.java).equalTo("id", stickerPackId).findFirst()
        realm.close()

        telegramButton.setOnClickListener(this)
        // The Telegram button is hidden only when FOR_TELEGRAM is false; a missing flag counts as
        // true.
        telegramButton.visibility = if (bundle.getBoolean(FOR_TELEGRAM, true)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.button_whats_app).setOnClickListener(this)
        // This button shares the click handler and so reports ExportType.OTHER.
        view.findViewById<View>(R.id.button_export).setOnClickListener(this)
        view.findViewById<View>(R.id.button_export_gallery).setOnClickListener(this)
    }
}
