/*
 * Shows a full-window dialog where the user picks an emoji for a sticker and hands the choice back
 * to a host listener. With a pack id and sticker id it reads the sticker and its current emoji
 * from Realm; without them it previews a temporary sticker file from app storage and starts from
 * the default emoji. Taps in the EmojiAdapter grid come back through onEmojiSelected, which keeps
 * currentEmoji and the large preview text in step. Done passes currentEmoji, packId and stickerId
 * to the listener found in onAttach. The views must be bound in onViewCreated before
 * onEmojiSelected runs.
 */
package com.pellano.besticky.ui.dialogs

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pellano.besticky.R
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.utilities.Emojies
import com.pellano.besticky.utilities.resetField

import io.realm.Realm

import java.io.File

import kotlin.math.min

class EmojiChangeFragment: BaseDialogFragment(), OnEmojiSelectedListener {

    companion object {
        const val EMOJI_CHANGE_DIALOG_FRAGMENT = "emoji_change_dialog_fragment"
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager) {
            val dialogFragment = EmojiChangeFragment()
            dialogFragment.isCancelable = true
            dialogFragment.showAllowingStateLoss(fragmentManager, EMOJI_CHANGE_DIALOG_FRAGMENT)
        }
        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, pack_id: String, sticker_id: String) {
            val dialogFragment = EmojiChangeFragment()
            val bundle = Bundle()
            bundle.putString("sticker_pack_id", pack_id)
            bundle.putString("sticker_id", sticker_id)
            dialogFragment.arguments = bundle
            dialogFragment.isCancelable = true
            dialogFragment.showAllowingStateLoss(fragmentManager, EMOJI_CHANGE_DIALOG_FRAGMENT)
        }
    }

    interface OnUpdateEmojiListener {
        fun onUpdateEmoji(newEmoji: String?, packId: String?, stickerId: String?)
    }

    private lateinit var emojiView: EmojiAppCompatTextView
    private lateinit var stickerView: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EmojiAdapter
    /**
     * Default value, overwritten in onViewCreated by the sticker's emoji or reset to the same
     * default.
     */
    private var currentEmoji: String? = "\uD83D\uDE00"
    private var packId: String? = null
    private var stickerId: String? = null
    private var listener: OnUpdateEmojiListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment wins over the activity; if neither implements the interface, listener
        // stays null and Done only dismisses.
        val l = parentFragment as? OnUpdateEmojiListener
        listener = l ?: activity as? OnUpdateEmojiListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_FullWindow_White)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_emoji, container, false)
    }

    fun doneClick() {
        if (isNotPossibleClick) return
        listener?.onUpdateEmoji(currentEmoji, packId, stickerId)
        postDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_std)
        toolbar.setNavigationOnClickListener {
            dismissAllowingStateLoss()
        }
        toolbar.findViewById<View>(R.id.button_done).setOnClickListener {
            doneClick()
        }
        emojiView = view.findViewById(R.id.emoji_view)
        stickerView = view.findViewById(R.id.sticker_view)
        // Cell size worked example: a 1080x1920 phone with 16 px side padding gives (1080 - 32) /
        // 6 = 174 px after integer division, using the shorter screen side so rotation does not
        // change it.
        val spanCount = if (resources.getBoolean(R.bool.is_tablet)) 8 else 6
        val displayMetrics = resources.displayMetrics
        val viewSize = (min(displayMetrics.widthPixels, displayMetrics.heightPixels) -
                2 * resources.getDimensionPixelSize(R.dimen.emoji_list_side_padding)) / spanCount
        adapter = EmojiAdapter(viewSize, this)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(view.context, spanCount, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Falling back to Bundle.EMPTY lets the two getString calls return null when the dialog
        // was opened without arguments.
        val arguments = arguments?: Bundle.EMPTY
        packId = arguments.getString("sticker_pack_id", null)
        stickerId = arguments.getString("sticker_id", null)
        if (packId == null || stickerId == null) {
            val uri = Uri.fromFile(File(view.context.filesDir, "sticker_tmp.webp"))
            val tmpGif = File(view.context.filesDir, "sticker_tmp.gif")
            // An existing GIF is preferred and loaded through Glide at double scale; otherwise the
            // temporary WEBP is shown by URI.
            if (tmpGif.exists()) {
                Glide.with(stickerView.context).load(tmpGif).into(stickerView)
                stickerView.scaleX = 2f
                stickerView.scaleY = 2f
            } else {
                stickerView.setImageURI(uri)
            }
            currentEmoji = "\uD83D\uDE00"
        } else {
            // use closes the Realm instance; if no sticker has this id, return@use leaves the
            // preview empty and currentEmoji at its default.
            Realm.getDefaultInstance().use { realm ->
                val sticker = realm.where(Sticker::class.java)
                    .equalTo("id", stickerId).findFirst()?: return@use
                val packFolder = File(view.context.filesDir, packId!!)
                val uri = Uri.fromFile(File(packFolder, sticker.fileNameWEBP))
                // The animated full file is used only when its name is set and the file exists,
                // otherwise the static WEBP.
                if (!TextUtils.isEmpty(sticker.webpanimationFull)) {
                    val fullFile = File(packFolder, sticker.webpanimationFull!!)
                    if (fullFile.exists()) {
                        Glide.with(stickerView.context).load(fullFile).into(stickerView)
                    } else {
                        stickerView.setImageURI(uri)
                    }
                } else {
                    stickerView.setImageURI(uri)
                }
                // This may be null or empty, which the next call replaces with the default emoji.
                currentEmoji = sticker.emoji

            }
        }
        // Showing the preview here also guarantees currentEmoji is non-empty before Done can send
        // it.
        onEmojiSelected(if (TextUtils.isEmpty(currentEmoji)) "\uD83D\uDE00" else currentEmoji!!)
        adapter.notifyItemChanged(0)
        // Select and scroll to the first occurrence of the current emoji once the list is set up
        Handler(Looper.getMainLooper()).post {
            // Matching is by string equality against Emojies.ALL; if the emoji is absent, no cell
            // is selected and the list does not scroll.
            for ((index, e) in Emojies.ALL.withIndex()) {
                if (e != currentEmoji) continue
                adapter.currentSelectedItem = index
                adapter.notifyItemChanged(0)
                adapter.notifyItemChanged(index)
                recyclerView.scrollToPosition(index)
                break
            }
        }
    }

    /**
     * Called from view holder taps and once from onViewCreated, so emojiView must already be
     * bound.
     */
    override fun onEmojiSelected(emoji: String) {
        currentEmoji = emoji
        emojiView.text = emoji
        if (emojiView.visibility != View.VISIBLE) {
            emojiView.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        // The helper gets the field names as strings, so renaming any of these four properties
        // needs the same change here.
        resetField(this, "adapter")
        resetField(this, "recyclerView")
        resetField(this, "emojiView")
        resetField(this, "stickerView")
        super.onDestroyView()
    }

    override fun onDetach() {
        // Dropping the listener here stops the dialog from holding the host after it is detached.
        listener = null
        super.onDetach()
    }


}
