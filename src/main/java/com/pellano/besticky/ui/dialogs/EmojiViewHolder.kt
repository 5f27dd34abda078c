/*
 * One cell of the emoji picker grid. It sizes its height to the value given by the adapter, shows
 * one emoji and draws a selection background when its position equals the adapter's
 * currentSelectedItem. A tap moves the selection from the old position to this one, refreshes both
 * cells and reports the emoji to the listener.
 */
package com.pellano.besticky.ui.dialogs

import android.view.View

import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R

class EmojiViewHolder(
    view: View,
    viewSize: Int,
    private val parent: EmojiAdapter,
    private val listener: OnEmojiSelectedListener,
) :
    RecyclerView.ViewHolder(view), View.OnClickListener {
    private val emojiView: EmojiAppCompatTextView
    private var emoji = "\uD83D\uDE00"

    init {
        view.layoutParams.height = viewSize
        view.requestLayout()
        emojiView = view.findViewById(R.id.emoji_item_view)
        view.setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        val position = bindingAdapterPosition
        val prev = parent.currentSelectedItem
        // Tapping the already selected cell does nothing and sends no callback.
        if (position == prev) return
        parent.currentSelectedItem = position
        setSelected(true)
        // Rebinding the previous cell through setEmoji clears its background.
        parent.notifyItemChanged(prev)
        parent.notifyItemChanged(position)
        listener.onEmojiSelected(emoji)
    }

    fun setEmoji(emoji: String){
        this.emoji = emoji
        emojiView.text = emoji
        setSelected(bindingAdapterPosition == parent.currentSelectedItem)
    }

    private fun setSelected(isSelected: Boolean){
        if (isSelected) {
            emojiView.setBackgroundResource(R.drawable.emoji_item_selection)
        } else {
            emojiView.background = null
        }
    }

}
