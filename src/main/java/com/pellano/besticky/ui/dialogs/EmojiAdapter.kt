/*
 * Shows one cell for each entry of Emojies.ALL, in list order. Each holder is created with the
 * fixed cell size, this adapter and the selection listener, and is then bound to the emoji at its
 * position.
 */
package com.pellano.besticky.ui.dialogs

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.utilities.Emojies

class EmojiAdapter(private val viewSize: Int, private val listener: OnEmojiSelectedListener) : RecyclerView.Adapter<EmojiViewHolder>() {

	/**
	 * Starts at position 0; nothing in this class reads it or changes it.
	 */
	var currentSelectedItem = 0

	override fun getItemCount(): Int {
		return Emojies.ALL.size
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
		val v = LayoutInflater.from(parent.context).inflate(R.layout.item_emoji, parent, false)
		return EmojiViewHolder(v, viewSize, this, listener)
	}

	override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
		val emoji = Emojies.ALL[position]
		holder.setEmoji(emoji)
	}
}
