/*
 * Previews one sticker of a pack in a dialog. The pack and sticker ids come from the fragment
 * arguments, and the Sticker is looked up by id in the default Realm. The dialog shows the
 * sticker's emoji and image, animated through ImageDecoder on API 28 and up when the full
 * animation file exists, otherwise loaded with Glide. The close button dismisses the dialog, and
 * the options button passes the sticker id to a listener taken from the parent fragment or the
 * activity. The Realm opened in onViewCreated is closed in onDestroyView.
 */
package com.pellano.besticky.ui.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.ui.screen_main.user_packs.OnOptionsListener
import com.pellano.besticky.utilities.resetField
import io.realm.Realm
import io.realm.kotlin.where
import java.io.File

class StickerConfAnimationFragment : BaseDialogFragment() {

    /**
     * Taken from the parent fragment first, then from the activity; null when neither implements
     * OnOptionsListener.
     */
    var listener: OnOptionsListener? = null

    /**
     * These are set in onViewCreated and cleared through resetField in onDestroyView.
     */
    lateinit var packId: String
    lateinit var stickerId: String
    lateinit var realm: Realm

    companion object {
        const val STICKER_CONFIG_DIALOG_FRAGMENT = "sticker_config_dialog_fragment"

        @JvmStatic
        fun hideDialog(fragmentManager: FragmentManager) {
            // Does nothing when no fragment has this tag.
            var fragment = fragmentManager.findFragmentByTag(
                STICKER_CONFIG_DIALOG_FRAGMENT
            ) ?: return

            // Checks the types in order: BaseDialogFragment is dismissed by postDismiss, any other
            // DialogFragment is dismissed allowing state loss, and any other fragment is removed
            // in a transaction.
            if (fragment is BaseDialogFragment) {
                fragment.postDismiss()
            } else if (fragment is DialogFragment) {
                fragment.dismissAllowingStateLoss()
            } else {
                val transaction = fragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.commitAllowingStateLoss()
            }
        }

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, packId: String, stickerId: String) {
            if (isFalseStart()) return

            val dialogFragment = StickerConfAnimationFragment()

            // These keys must match the ones read in onViewCreated.
            val bundle = Bundle()
            bundle.putString("sticker_pack_id", packId)
            bundle.putString("sticker_id", stickerId)
            dialogFragment.arguments = bundle

            dialogFragment.isCancelable = true
            dialogFragment.showAllowingStateLoss(
                fragmentManager,
                STICKER_CONFIG_DIALOG_FRAGMENT
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        listener = ((parentFragment as? OnOptionsListener)
            ?: (activity as? OnOptionsListener))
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
        return inflater.inflate(R.layout.fragment_sticker_animation_config, container, false)
    }

    override fun onDestroyView() {
        // The Realm is closed before its field is reset.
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

    /**
     * The Realm query and the image decoding run synchronously here, during view creation.
     */
    @SuppressLint("WrongThread")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or ids return before the buttons are wired, so they get no click
        // handlers.
        val arguments = arguments ?: return

        packId = arguments.getString("sticker_pack_id") ?: return
        stickerId = arguments.getString("sticker_id") ?: return

        // Pack files sit in a folder named by the pack id under the app's files dir, for example
        // filesDir/p1 for pack "p1".
        val packDir = File(BsApplication.context().filesDir, packId)

        view.findViewById<View>(R.id.button_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.button_options).setOnClickListener {
            // Passes the sticker id and leaves this dialog open.
            listener?.onShowStickerOptions(stickerId)
        }
        realm = Realm.getDefaultInstance()
        // If no sticker matches, the emoji and image views keep what the layout gives them.
        val sticker = realm.where<Sticker>().equalTo("id", stickerId).findFirst() ?: return

        val emojiView = view.findViewById<EmojiAppCompatTextView>(R.id.emoji_view)
        // The emoji is shown only when it is non-null and non-empty; otherwise its view is removed
        // from layout.
        if (sticker.emoji != null && sticker.emoji.length > 0) {
            emojiView.text = sticker.emoji
            emojiView.visibility = View.VISIBLE
        } else {
            emojiView.visibility = View.GONE
        }
        val stickerView = view.findViewById<ImageView>(R.id.sticker_view)
        // A set webpanimationFull with its file present uses ImageDecoder on API 28 and up, or
        // Glide on older APIs. If the file is missing, or the field is empty, fileNameWEBP is
        // loaded with Glide.
        if (!TextUtils.isEmpty(sticker.webpanimationFull)) {
            val file = File(packDir, sticker.webpanimationFull)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && file.exists()) {
                val source = ImageDecoder.createSource(file)
                // The header listener is empty, so the decoder's default settings apply.
                val drawable = ImageDecoder.decodeDrawable(source) { decoder, info, source ->
                }
                // The file must decode to an animated image, or this cast throws
                // ClassCastException.
                val animatedDrawable = drawable as AnimatedImageDrawable
                stickerView.setImageDrawable(animatedDrawable)
                // The animation has to be started explicitly to play.
                animatedDrawable.start()
            } else if (file.exists()) {
                Glide.with(this).load(file).into(stickerView)
            } else
                Glide.with(this).load(File(packDir, sticker.fileNameWEBP)).into(stickerView)
        } else {
            Glide.with(this).load(File(packDir, sticker.fileNameWEBP)).into(
                view.findViewById<ImageView>(R.id.sticker_view)
            )
        }
    }
}
