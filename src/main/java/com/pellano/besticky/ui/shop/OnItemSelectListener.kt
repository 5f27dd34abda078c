/*
 * Callback that receives the ID of an item the user selected.
 */
package com.pellano.besticky.ui.shop

interface OnItemSelectListener {
    fun onItemSelected(item_id: String)
}
