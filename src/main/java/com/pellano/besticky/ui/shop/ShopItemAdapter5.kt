/*
 * Renders the subscription choices of a shop screen as a RecyclerView list of at most two rows,
 * one for each of the first two product ids. Billing details arrive later through setPurchases and
 * are cached by id. onBindViewHolder looks up each row's details by position and picks one of four
 * layouts: loading, one-time purchase, subscription without trial, or subscription with trial.
 * Each layout also has a selected and an unselected style. A click on a row moves the selection
 * through setSelectedIndex, which rebinds the old and new rows, and then passes the row's product
 * id to the listener.
 */
package com.pellano.besticky.ui.shop

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails
import android.content.Context

/**
 * productIDs fixes the row order, so row n always shows the details whose id equals productIDs[n],
 * or a loading row until those details arrive.
 */
class ShopItemAdapter5(val productIDs: Array<String>, val listener: OnItemSelectListener):
    ItemAdapter<ShopItemAdapter5.ItemViewHolder>() {
    /**
     * Keyed by SkuFullDetails.id; rows find their details here by their product id, so details
     * whose id is not among the first two productIDs are stored but never shown.
     */
    val purchaseMap = HashMap<String, SkuFullDetails>(2)
    /**
     * -1 means no row is selected, so every row binds in its inactive style until setSelectedIndex
     * is called.
     */
    var selectedPosition = -1
        private set

    /**
     * Caps the list at two rows, e.g. three ids give 2 rows and one id gives 1; ids past index 1
     * are never bound.
     */
    override fun getItemCount(): Int {
        return if(productIDs.size <= 2) productIDs.size else 2
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_subscribe_v5, parent, false), listener
    )



    /**
     * Replaces the whole cache rather than merging, so a product missing from the new list reverts
     * to its loading row; every row is rebound because any of them may have changed.
     */
    override fun setPurchases(purchases: List<SkuFullDetails>) {
        purchaseMap.clear()
        for(sfd in purchases) {
            purchaseMap[sfd.id] = sfd
        }
        notifyDataSetChanged()
    }

    /**
     * Both the previous and the new position are notified so the old row loses its active style
     * and the new row gains it.
     */
    override fun setSelectedIndex(positions: Int) {
        val selectedPositionOld = selectedPosition
        selectedPosition = positions
        notifyItemChanged(selectedPositionOld)
        notifyItemChanged(selectedPosition)
    }

    /**
     * Each branch below sets the visibility of totalAmountContainer, titleContainer and
     * defaultTitle, because a recycled holder may still show the layout of another branch.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val context = holder.itemView.context

        // Null here means the details for this id have not arrived yet, which selects the loading
        // layout.
        val purchase = purchaseMap[productIDs[position]]

        // Stored for onClick, which reports this id instead of the position.
        holder.itemId = productIDs[position]

        if(position == selectedPosition) {
            holder.icon.setImageResource(R.drawable.ic_radiobtn_active_v5)
            holder.itemView.setBackgroundResource(R.drawable.ss_item_active_background_v5)
            if(purchase == null) {
                holder.totalAmountContainer.visibility = View.GONE
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.let {
                    it.visibility = View.VISIBLE
                    it.setText(R.string.ss_loading)
                    it.setTextColor(Color.BLACK)
                }
            } else if(purchase.type == BillingClient.SkuType.INAPP){
                holder.totalAmountContainer.visibility = View.GONE
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.let {
                    it.visibility = View.VISIBLE
                    it.setTextColor(BLACK_COLOR)
                    it.text = context.getString(R.string.ss_inapp_format_v5, purchase.text_price)
                }
            }else if(purchase.trialPeriod == 0){
                if(position == 0){
                    holder.totalAmountContainer.visibility = View.VISIBLE
                    holder.vBorder.setBackgroundColor(YELLOW_COLOR)
                    holder.totalAmount.text = purchase.text_price

                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.let {
                        it.visibility = View.VISIBLE
                        it.setTextColor(BLACK_COLOR)
                        it.text = makeTextWithOutTrialTotal(context, purchase)
                    }
                }else{
                    holder.totalAmountContainer.visibility = View.GONE
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.let {
                        it.visibility = View.VISIBLE
                        it.setTextColor(BLACK_COLOR)
                        it.text = makeTextWithOutTrial(context, purchase)
                    }
                }
            }else {
                holder.totalAmountContainer.visibility = View.GONE
                holder.titleContainer.visibility = View.VISIBLE
                holder.title.setTextColor(BLACK_COLOR)
                holder.defaultTitle.visibility = View.GONE
                holder.title.text = makePeriodWithTrial(context, purchase)
                holder.subTitle.text = makeTextWithTrial(context, purchase)
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_radiobtn_inactive_v5)
            holder.itemView.setBackgroundResource(R.drawable.ss_item_inactive_background)
            if(purchase == null) {
                holder.totalAmountContainer.visibility = View.GONE
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.let {
                    it.visibility = View.VISIBLE
                    it.setText(R.string.ss_loading)
                    it.setTextColor(TEXT_GRAY_COLOR)
                }
            } else if(purchase.type == BillingClient.SkuType.INAPP){
                holder.totalAmountContainer.visibility = View.GONE
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.let {
                    it.visibility = View.VISIBLE
                    it.setTextColor(TEXT_GRAY_COLOR)
                    it.text = context.getString(R.string.ss_inapp_format_v5, purchase.text_price)
                }
            }else if(purchase.trialPeriod == 0){
                if(position == 0){
                    holder.totalAmountContainer.visibility = View.VISIBLE
                    holder.vBorder.setBackgroundColor(GRAY_COLOR)
                    holder.totalAmount.text = purchase.text_price

                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.let {
                        it.visibility = View.VISIBLE
                        it.setTextColor(TEXT_GRAY_COLOR)
                        it.text = makeTextWithOutTrialTotal(context, purchase)
                    }
                }else{
                    holder.totalAmountContainer.visibility = View.GONE
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.let {
                        it.visibility = View.VISIBLE
                        it.setTextColor(TEXT_GRAY_COLOR)
                        it.text = makeTextWithOutTrial(context, purchase)
                    }
                }
            }else {
                holder.totalAmountContainer.visibility = View.GONE
                holder.titleContainer.visibility = View.VISIBLE
                holder.title.setTextColor(TEXT_GRAY_COLOR)
                holder.defaultTitle.visibility = View.GONE
                holder.title.text = makePeriodWithTrial(context, purchase)
                holder.subTitle.text = makeTextWithTrial(context, purchase)
            }
        }
    }

    /**
     * Inner, so its click handler can read and change the adapter's selectedPosition.
     */
    inner class ItemViewHolder(
        view: View, val listener: OnItemSelectListener, ): RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Set in onBindViewHolder before the row can be clicked; onClick reads it.
         */
        lateinit var itemId: String
        val icon: ImageView = view.findViewById(R.id.radio_btn)
        val titleContainer: View = view.findViewById(R.id.container_title)
        val title: TextView = view.findViewById(R.id.title)
        val subTitle: TextView = view.findViewById(R.id.sub_title)
        val defaultTitle: TextView = view.findViewById(R.id.default_title)
        val totalAmountContainer: View = view.findViewById(R.id.total_amount_container)
        val vBorder: View = view.findViewById(R.id.vborder)
        val totalText: TextView = view.findViewById(R.id.total_text_view)
        val totalAmount: TextView = view.findViewById(R.id.total_amount)
        init {
            view.setOnClickListener(this)

            // The three font files are loaded from assets again for every new holder, and the
            // reads happen once per holder, not once per bind.
            val typeface: Typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")
            val typeOfUsage: Typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Medium.ttf")
            val typeOfCapen: Typeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-DemiBold.ttf")

            this.title.setTypeface(typeface)
            this.subTitle.setTypeface(typeOfCapen)
            this.defaultTitle.setTypeface(typeOfCapen)
            this.totalText.setTypeface(typeOfCapen)
            this.totalAmount.setTypeface(typeOfCapen)
        }

        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            // A click on the row that is already selected does nothing, so the listener is not
            // called again for the same choice.
            if(position != selectedPosition) {
                setSelectedIndex(position)
                listener.onItemSelected(itemId)
            }
        }
    }

}

private const val BLACK_COLOR = -0xd0c3be
private const val YELLOW_COLOR = -0x28cb
private const val GRAY_COLOR = -0x282829
private const val TEXT_GRAY_COLOR = -0x959596
private const val SUB_GRAY_COLOR = -0x626256

/**
 * Builds "price/unit", e.g. text_price "9.99" with MONTH gives "9.99/" followed by the R.string.mo
 * text.
 */
private fun makePeriodWithTrial(context: Context, purchase: SkuFullDetails): String {
    val period = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    }
    return "%s/%s".format(purchase.text_price, period)
}

/**
 * Builds "count: price/unit", using the capitalized plural forms for the count.
 */
private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    val periodCount = when(purchase.periodType){
        // purchase.period is used both to pick the plural form and as its format argument, e.g.
        // period 3 selects the form for 3 and inserts 3.
        SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days_capitalized, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks_capitalized, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months_capitalized, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years_capitalized, purchase.period, purchase.period)
    }
    val period = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    }

    return "%s: %s/%s".format(periodCount, purchase.text_price, period)
}

/**
 * Builds "count: symbol amount/unit" for row 0, showing the cost in the next smaller unit of time.
 */
private fun makeTextWithOutTrialTotal(context: Context, purchase: SkuFullDetails): String {
    val periodCount = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
    }
    // The unit steps down one level: YEAR shows the per-month amount, MONTH per-week, WEEK
    // per-day, and DAY stays per-day.
    val period = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> purchase.amountPerDay
        SkuFullDetails.PeriodType.WEEK -> purchase.amountPerDay
        SkuFullDetails.PeriodType.MONTH -> purchase.amountPerWeek
        SkuFullDetails.PeriodType.YEAR -> purchase.amountPerMonth
    }
    // Must match the amount chosen above, e.g. YEAR pairs amountPerMonth with the R.string.mo
    // text.
    val postfix = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.mo)
    }

    // %.2f rounds to two decimals in the default locale, e.g. currency_symbol "$" and
    // amountPerMonth 4.1666 give "$4.17"; the locale also decides the decimal separator.
    return "%s: %s%.2f/%s".format(periodCount, purchase.currency_symbol, period, postfix)
}

/**
 * trialInDays fills the format string as it is, so the trial length is always given in days
 * whatever the periodType.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    return context.getString(R.string.ss_subscription_format_v3, purchase.trialInDays)
}
