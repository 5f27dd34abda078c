/*
 * Shows one sticker from a pack in a titleless popup: its WEBP image, loaded from a folder named
 * after the pack id under the app's files directory, plus its emoji when it has one. The
 * companion's showDialog looks the sticker up in the default Realm. It opens either this dialog or
 * StickerConfAnimationFragment under one shared tag, passing the pack and sticker ids as
 * arguments. hideDialog closes whatever fragment holds that tag. Inside the dialog, the options
 * button hands the sticker id to an OnOptionsListener. The Realm opened in onViewCreated stays
 * open until onDestroyView closes it.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.ui.screen_main.user_packs.OnOptionsListener
import com.pellano.besticky.utilities.resetField
import io.realm.Realm
import java.io.File

class StickerConfFragment : BaseDialogFragment() {

    @JvmField
    var listener: OnOptionsListener? = null

    lateinit var packId: String
    lateinit var stickerId: String

    lateinit var realm: Realm

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment is preferred over the activity; if neither implements
        // OnOptionsListener the field stays null and the options button does nothing.
        listener = parentFragment as? OnOptionsListener ?: activity as? OnOptionsListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.PopupDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sticker_config, container, false)
    }

    override fun onDestroyView() {
        realm.close()

        resetField(this, "packId")
        resetField(this, "stickerId")
        resetField(this, "realm")

        super.onDestroyView()
    }

    override fun onDetach() {
        listener = null

        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The ids arrive under the keys "sticker_pack_id" and "sticker_id" that showDialog writes;
        // a missing bundle or key stops setup here, leaving the buttons without listeners.
        val arguments = arguments ?: return
        val packId = arguments.getString("sticker_pack_id") ?: return
        this.packId = packId
        val stickerId = arguments.getString("sticker_id") ?: return
        this.stickerId = stickerId

        val context = BsApplication.context()

        val filesDir = context.filesDir

        // Sticker files are resolved as filesDir/packId/fileNameWEBP, so a pack id of "p1" reads
        // from filesDir/p1.
        val path = File(filesDir, packId)

        view.findViewById<View>(R.id.button_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.button_options).setOnClickListener {
            // Reads the stickerId field when the button is tapped, not the local copy.
            listener?.onShowStickerOptions(this.stickerId)
        }

        realm = Realm.getDefaultInstance()

        // An unknown sticker id leaves the popup showing only its buttons, with no emoji or image
        // set.
        val sticker = realm.where(Sticker::class.java)
            .equalTo("id", stickerId)
            .findFirst() ?: return

        val emojiView = view.findViewById<EmojiAppCompatTextView>(R.id.emoji_view)

        val emoji = sticker.emoji

        // Both a null and an empty emoji hide the view, so it is visible only when there is text
        // to show.
        if (emoji != null) {
            if (emoji.isNotEmpty()) {
                emojiView.text = emoji
                emojiView.visibility = View.VISIBLE
            } else {
                emojiView.visibility = View.GONE
            }
        } else {
            emojiView.visibility = View.GONE
        }

        Glide.with(this)
            .load(File(path, sticker.fileNameWEBP))
            .into(view.findViewById<ImageView>(R.id.sticker_view))
    }

    companion object {

        const val STICKER_CONFIG_DIALOG_FRAGMENT = "sticker_config_dialog_fragment"

        @JvmStatic
        fun showDialog(fragmentManager: androidx.fragment.app.FragmentManager, packId: String, stickerId: String) {
            if (isFalseStart()) return

            // use closes this Realm after the check. The return inside the lambda leaves
            // showDialog itself, since use is inline, so an unknown sticker id opens no dialog at
            // all.
            val isAnimated = Realm.getDefaultInstance().use { realm ->
                val sticker = realm.where(Sticker::class.java).equalTo("id", stickerId).findFirst() ?: return

                // A non-empty GIF file name marks the sticker as animated.
                !TextUtils.isEmpty(sticker.fileNameGif)
            }

            // Animated stickers are shown in their own dialog
            if (isAnimated) {
                StickerConfAnimationFragment()
                    .apply {
                        arguments = Bundle().apply {
                            putString("sticker_pack_id", packId)
                            putString("sticker_id", stickerId)
                        }

                        isCancelable = true
                    }
                    .showAllowingStateLoss(fragmentManager, STICKER_CONFIG_DIALOG_FRAGMENT)
            } else {
                StickerConfFragment()
                    .apply {
                        arguments = Bundle().apply {
                            putString("sticker_pack_id", packId)
                            putString("sticker_id", stickerId)
                        }

                        isCancelable = true
                    }
                    .showAllowingStateLoss(fragmentManager, STICKER_CONFIG_DIALOG_FRAGMENT)
            }
        }

        @JvmStatic
        fun hideDialog(fragmentManager: androidx.fragment.app.FragmentManager) {
            // Both dialog kinds share this tag, so this closes whichever one showDialog opened;
            // when nothing holds the tag there is nothing to do.
            val fragment = fragmentManager.findFragmentByTag(STICKER_CONFIG_DIALOG_FRAGMENT) ?: return

            // The when takes the first matching branch, so a BaseDialogFragment is closed through
            // postDismiss before the general DialogFragment case can match it.
            when (fragment) {
                is BaseDialogFragment -> {
                    fragment.postDismiss()
                }
                is DialogFragment -> {
                    fragment.dismissAllowingStateLoss()
                }
                else -> {
                    // A tagged fragment that is not a dialog is removed by a transaction committed
                    // even after state has been saved.
                    fragmentManager.beginTransaction().apply {
                        remove(fragment)
                    }.commitAllowingStateLoss()
                }
            }
        }
    }
}
