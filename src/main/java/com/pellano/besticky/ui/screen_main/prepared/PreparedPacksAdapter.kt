/*
 * Supplies one PreparedPackViewHolder per pack from a fixed list, inflating item_prepared_pack and
 * binding each position with the adapter's language and listener.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackPrepared
import com.pellano.besticky.remote_config.RConfigManager
import com.pellano.besticky.utilities.OnItemClickListener
import java.util.LinkedList

class PreparedPacksAdapter(private val packs: LinkedList<PackPrepared>,
                           private val localLanguage: String,
                           private val listener: OnItemClickListener
) : RecyclerView.Adapter<PreparedPackViewHolder>() {

    /**
     * Read once when the adapter is created and handed unchanged to every bind.
     */
    private val unlockContent = RConfigManager.getUnlockContent()

    override fun getItemCount() = packs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreparedPackViewHolder {
        return PreparedPackViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_prepared_pack, parent, false),
            listener
        )
    }

    override fun onBindViewHolder(holder: PreparedPackViewHolder, position: Int) {
        // The receiver carries this adapter and the bound position, and the holder passes it to
        // the cover download task when the cover file is missing.
        holder.setPreparedPack(packs[position], localLanguage, unlockContent, EventReceiverP(this, position))
    }
}
