/*
 * Lists pack templates as cards, one TemplateViewHolder per pack. Each holder receives cardSize
 * and the click listener when it is created. onBindViewHolder then hands it the pack at that
 * position, together with this adapter, through setTemplatePack.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.utilities.OnItemClickListener

import java.util.LinkedList

class PackTemplatesAdapter(
    val packs: LinkedList<PackTemplate>,
    val cardSize: Int,
    val listener: OnItemClickListener
) : RecyclerView.Adapter<TemplateViewHolder>() {

    override fun getItemCount() = packs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_pack_template, parent, false)
        return TemplateViewHolder(root, cardSize, listener)
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        holder.setTemplatePack(packs[position], this)
    }
}
