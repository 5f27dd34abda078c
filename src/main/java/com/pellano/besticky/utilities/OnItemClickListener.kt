package com.pellano.besticky.utilities

/**
 * The interface On item click listener.
 */
@Suppress("unused")
fun interface OnItemClickListener {
    /**
     * On item click.
     *
     * @param item_id the clicked item id
     */
    fun onItemClick(item_id: String)
}
