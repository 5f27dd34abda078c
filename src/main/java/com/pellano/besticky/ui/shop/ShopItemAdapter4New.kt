/*
 * Shows up to three shop products as radio-style rows, looking up each product's billing details
 * by ID in a map that setPurchases fills; a row whose details have not arrived shows a loading
 * title. Selection is one index: a tap in the view holder calls setSelectedIndex, which redraws
 * the old and new rows, then passes the product ID to the listener. onBindViewHolder first resets
 * the row's visibility and colors, then applies the selected or unselected style and the one-time
 * or subscription texts, which the private helpers at the bottom build from the period and trial
 * fields.
 */
package com.pellano.besticky.ui.shop

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.BsApplication
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.utilities.dipPixelSize

class ShopItemAdapter4New(
    val productIDs: Array<String>,
    private val listener: OnItemSelectListener
) : ItemAdapter<ShopItemAdapter4New.ItemViewHolder4>() {

    /**
     * Keyed by SkuFullDetails.id, so if a list holds two entries with the same id, the later one
     * replaces the earlier.
     */
    private val purchaseMap: HashMap<String, SkuFullDetails> = HashMap(3)

    override fun getItemCount(): Int {
        // Caps the row count at three: with five IDs, only positions 0 to 2 are bound and the rest
        // never appear.
        return if (productIDs.size > 3) {
            3
        } else productIDs.size
    }

    private val dip3: Int = dipPixelSize(BsApplication.context(), 3f)
    private val dip11: Int = dipPixelSize(BsApplication.context(), 11f)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder4 {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(
            com.pellano.besticky.R.layout.item_subscribe_v4_new,
            parent,
            false
        )
        return ItemViewHolder4(view)
    }

    override fun setPurchases(purchases: List<SkuFullDetails>) {
        // Clearing first means a product left out of the new list falls back to the loading title
        // instead of keeping stale details.
        purchaseMap.clear()

        for (purchase in purchases) {
            purchaseMap[purchase.id] = purchase
        }
        // Redraws every row, because any row's details may have changed.
        notifyDataSetChanged()
    }

    /**
     * -1 means nothing is selected, so no position matches in onBindViewHolder and every row is
     * drawn gray.
     */
    var selectedPosition: Int = -1
        private set

    override fun setSelectedIndex(index: Int) {
        val oldIndex = selectedPosition
        selectedPosition = index
        // The old row is redrawn too, so it drops its active icon and background.
        notifyItemChanged(oldIndex)
        notifyItemChanged(selectedPosition)
    }

    override fun onBindViewHolder(holder: ItemViewHolder4, position: Int) {
        val context = holder.itemView.context
        val productID = productIDs[position]
        val purchase = purchaseMap[productID]
        holder.itemId = productID
        // Holders are recycled, so every property a branch below may change is reset here first;
        // otherwise a row would keep the visibility or color of the product it showed before.
        holder.title.setTextSize(15f)

        holder.bestPrice.visibility = View.GONE

        holder.title.setTextColor(BLACK_COLOR)
        holder.subTitle.visibility = View.VISIBLE
        holder.defaultTitle.visibility = View.VISIBLE
        holder.icon.visibility = View.VISIBLE
        holder.icon.setImageResource(com.pellano.besticky.R.drawable.ic_radiobtn_default_v3)

        // The last product additionally shows the best-price badge when selected
        if (position == selectedPosition && position == productIDs.size - 1) {
            holder.icon.setImageResource(com.pellano.besticky.R.drawable.ic_radiobtn_active_v3)
            holder.bestPrice.visibility = View.VISIBLE
            holder.defaultTitle.setTextColor(BLACK_COLOR)
            holder.title.setTextColor(BLACK_COLOR)
            holder.itemContainer.setBackgroundResource(com.pellano.besticky.R.drawable.ss_item_active_background_v4)
        } else if (position == selectedPosition) {
            holder.defaultTitle.setTextColor(BLACK_COLOR)
            holder.title.setTextColor(BLACK_COLOR)
            holder.icon.setImageResource(com.pellano.besticky.R.drawable.ic_radiobtn_active_v3)
            holder.itemContainer.setBackgroundResource(com.pellano.besticky.R.drawable.ss_item_active_background_v4)
        } else {
            holder.defaultTitle.setTextColor(GRAY_COLOR)
            holder.title.setTextColor(GRAY_COLOR)
            // Unselected rows clear the background, so a recycled holder does not keep the active
            // one.
            holder.itemContainer.background = null
        }

        // No details yet for this ID: icon, price and subtitle are hidden until setPurchases
        // delivers them.
        if (purchase == null) {
            holder.subTitle.visibility = View.GONE
            holder.defaultTitle.visibility = View.GONE
            holder.icon.visibility = View.GONE

            holder.title.setText(com.pellano.besticky.R.string.ss_loading)
        } else if (purchase.type == "inapp") {
            holder.subTitle.visibility = View.GONE
            holder.title.text = context.getString(com.pellano.besticky.R.string.ss_one_time_purchase)
            holder.defaultTitle.text = purchase.text_price
        } else {
            holder.subTitle.visibility = View.VISIBLE
            // With no trial, the trial text is still built but the subtitle is hidden, so only the
            // period and price show.
            if (purchase.trialPeriod == 0) {
                holder.title.text = makeTextDate(context, purchase)
                holder.defaultTitle.text = makeTextWithOutTrial(context, purchase)
                holder.subTitle.text = makeTextWithTrial(context, purchase)
                holder.subTitle.visibility = View.GONE
            } else {
                holder.title.text = makeTextDate(context, purchase)
                holder.defaultTitle.text = makeTextWithOutTrial(context, purchase)
                holder.subTitle.text = makeTextWithTrial(context, purchase)
            }
        }
    }

    /**
     * Inner, so onClick can read selectedPosition and call setSelectedIndex on the adapter.
     */
    inner class ItemViewHolder4(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Set on every bind, which happens before the row can be tapped.
         */
        lateinit var itemId: String

        val itemContainer: ConstraintLayout = itemView.findViewById<View>(com.pellano.besticky.R.id.item_container) as ConstraintLayout
        val icon: ImageView = itemView.findViewById<View>(com.pellano.besticky.R.id.radio_btn) as ImageView
        val title: TextView = itemView.findViewById<View>(com.pellano.besticky.R.id.title) as TextView
        val subTitle: TextView = itemView.findViewById<View>(com.pellano.besticky.R.id.sub_title) as TextView
        val defaultTitle: TextView = itemView.findViewById<View>(com.pellano.besticky.R.id.default_title) as TextView
        val bestPrice: TextView = itemView.findViewById<View>(com.pellano.besticky.R.id.best_price_view) as TextView

        init {
            itemView.setOnClickListener(this)

            // Fonts are loaded once when the holder is created, not on every bind.
            val typefaceBold = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Bold.ttf")
            val typefaceMedium = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Medium.ttf")
            title.typeface = typefaceBold
            subTitle.typeface = typefaceMedium
            defaultTitle.typeface = typefaceBold
            bestPrice.typeface = typefaceBold
        }

        override fun onClick(v: View?) {
            val i = bindingAdapterPosition
            // Tapping the row that is already selected returns early, so the listener is not
            // called again for the same product.
            if (i == selectedPosition) {
                return
            }
            setSelectedIndex(i)
            listener.onItemSelected(itemId)
        }
    }
}

/**
 * The hex literals are opaque ARGB colors; they exceed Int range, so they are Long literals and
 * toInt() turns them into the signed Int form that setTextColor takes.
 */
private const val BLACK_COLOR = 0xff1b2f38.toInt()
private const val GRAY_COLOR = 0xff9d9daa.toInt()

private fun makeTextDate(context: Context, data: SkuFullDetails): String {
    return when (data.periodType) {
        // The period serves both to choose the plural form and to fill the placeholder; for
        // example, period 3 with MONTH passes 3 to the months plural.
        SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(com.pellano.besticky.R.plurals.ss_days_capitalized, data.period, data.period)
        SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(com.pellano.besticky.R.plurals.ss_weeks_capitalized, data.period, data.period)
        SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(com.pellano.besticky.R.plurals.ss_months_capitalized, data.period, data.period)
        SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(com.pellano.besticky.R.plurals.ss_years_capitalized, data.period, data.period)
    }
}

private fun makeTextWithOutTrial(context: Context, data: SkuFullDetails): String {
    val period = when (data.periodType) {
        SkuFullDetails.PeriodType.DAY -> context.getString(com.pellano.besticky.R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(com.pellano.besticky.R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(com.pellano.besticky.R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(com.pellano.besticky.R.string.yr)
    }

    // Price, a slash, then the unit string; for example, text_price "4.99" with MONTH gives
    // "4.99/" followed by the mo string.
    return String.format("%s/%s", data.text_price, period)
}

private fun makeTextWithTrial(context: Context, data: SkuFullDetails): String {
    val dayOfWeek: Int = data.trialInDays
    // The trial length in days fills the format string's placeholder.
    return context.getString(com.pellano.besticky.R.string.ss_subscription_title_1_format_v4, dayOfWeek)
}
