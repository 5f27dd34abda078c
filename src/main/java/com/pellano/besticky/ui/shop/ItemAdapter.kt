package com.pellano.besticky.ui.shop

import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.billing.SkuFullDetails

/**
 * Shop item adapter. The purchase list passed in holds only the products already loaded.
 */
abstract class ItemAdapter<VH: RecyclerView.ViewHolder>: RecyclerView.Adapter<VH>() {
    abstract fun setSelectedIndex(index: Int)
    abstract fun setPurchases(purchases: List<SkuFullDetails>)
}
