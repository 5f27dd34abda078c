/*
 * Shows up to three purchase options as selectable rows in a RecyclerView. The product ids fixed
 * at construction set the row order, and `setPurchases` later fills `purchaseMap` with their
 * `SkuFullDetails`; a row whose details have not arrived shows a loading label. A click on a row
 * goes through the holder's `onClick` to `setSelectedIndex`, which redraws the old and new rows,
 * and then the listener gets the row's id. `onBindViewHolder` gives each row one of four layouts
 * (loading, one-time purchase, subscription without trial, subscription with trial), black when
 * selected and gray otherwise, using the top-level text helpers at the end.
 */
package com.pellano.besticky.ui.shop

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.BsApplication
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.utilities.dipPixelSize
import android.content.Context

class ShopItemAdapter4(
    private val productIDs: Array<String>,
    private val listener: OnItemSelectListener
) : ItemAdapter<ShopItemAdapter4.ItemViewHolder4>() {
    /**
     * Keyed by product id, with an initial capacity of 3 to match the row cap. If two details
     * share an id, the later one wins.
     */
    private val purchaseMap = HashMap<String, SkuFullDetails>(3)
    /**
     * The margins are turned into pixels once, at construction, from the application context
     * rather than from a row's context.
     */
    private val dip3 = dipPixelSize(BsApplication.context(), 3f)
    private val dip11 = dipPixelSize(BsApplication.context(), 11f)
    /**
     * -1 means no row is selected. The setter is private, so only `setSelectedIndex` changes it.
     */
    var selectedPosition: Int = -1
        private set

    override fun getItemCount(): Int {
        // Caps the list at three rows, so ids after the third are never bound. For example, 5 ids
        // give 3 rows and 2 ids give 2.
        return if (productIDs.size <= 3) productIDs.size else 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder4 {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_subscribe_v4, parent, false
        )
        return ItemViewHolder4(view)
    }

    /**
     * Replaces the map instead of merging into it, so an id missing from the new list goes back to
     * the loading label. Every row is then rebound.
     */
    override fun setPurchases(purchases: List<SkuFullDetails>) {
        purchaseMap.clear()
        for (purchase in purchases)
            purchaseMap[purchase.id] = purchase
        notifyDataSetChanged()
    }

    /**
     * Both the old and the new row must be rebound, because icon, background, colors and the badge
     * all depend on `selectedPosition`.
     */
    override fun setSelectedIndex(index: Int) {
        val oldSelectedPosition = selectedPosition
        selectedPosition = index
        notifyItemChanged(oldSelectedPosition)
        notifyItemChanged(selectedPosition)
    }

    override fun onBindViewHolder(holder: ItemViewHolder4, position: Int) {
        val context = holder.itemView.context
        val itemId = productIDs[position]
        val skuFullDetails = purchaseMap[itemId]
        holder.itemId = itemId
        // The badge shows only when the selected row is the last id in `productIDs`. For example,
        // with 3 ids and `selectedPosition` 2, the badge shows and the margins become 11dp top and
        // 0 bottom; every other row gets 3dp top and bottom.
        if (position == selectedPosition && position == productIDs.size - 1) {
            holder.bestPrice.visibility = View.VISIBLE
            // The existing layout params are edited in place. Because holders are recycled, both
            // branches must set the margins again.
            val layoutParams = holder.itemContainer.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, dip11, 0, 0)
        }
        else {
            holder.bestPrice.visibility = View.GONE
            val layoutParams = holder.itemContainer.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(0, dip3, 0, dip3)
        }

        // Every branch sets the visibility of all three text groups, since a recycled holder may
        // still carry the state of a different case.
        if (position == selectedPosition) {
            holder.icon.setImageResource(R.drawable.ic_radiobtn_active_v3)
            holder.itemContainer.setBackgroundResource(R.drawable.ss_item_active_background_v4)
            if (skuFullDetails == null) {
                // INVISIBLE, unlike GONE, keeps the title container's space in the layout while
                // the loading text shows.
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.visibility = View.VISIBLE
                holder.defaultAmount.visibility = View.GONE
                holder.defaultTitle.setText(R.string.ss_loading)
                holder.defaultTitle.setTextColor(BLACK_COLOR)
                holder.defaultTitle.isAllCaps = false
            }
            else if (skuFullDetails.type == "inapp") {
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultAmount.visibility = View.GONE
                holder.defaultTitle.visibility = View.VISIBLE
                holder.defaultTitle.isAllCaps = true
                holder.defaultTitle.setTextColor(BLACK_COLOR)
                holder.defaultTitle.text = context.getString(R.string.ss_one_time_purchase) + ": " + skuFullDetails.text_price
            } else if (skuFullDetails.trialPeriod == 0) {
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultAmount.visibility = View.VISIBLE
                holder.defaultTitle.visibility = View.VISIBLE
                holder.defaultTitle.isAllCaps = true
                holder.defaultTitle.setTextColor(BLACK_COLOR)
                holder.defaultAmount.setTextColor(BLACK_COLOR)
                val twoLineTexts = makeTextWithOutTrial(context, skuFullDetails)
                holder.defaultTitle.text = twoLineTexts[0]
                holder.defaultAmount.text = twoLineTexts[1]
            } else {
                holder.defaultAmount.visibility = View.GONE
                holder.defaultTitle.visibility = View.GONE
                holder.titleContainer.visibility = View.VISIBLE
                holder.title.setTextColor(BLACK_COLOR)
                holder.title.text = makeTitleWithTrial(context, skuFullDetails)
                holder.subTitle.setTextColor(BLACK_COLOR)
                holder.subTitle.text = makeTextWithTrial(context, skuFullDetails)
            }
        } else {
            // The unselected branches mirror the selected ones, with gray text, the default radio
            // icon and no background.
            holder.icon.setImageResource(R.drawable.ic_radiobtn_default_v3)
            holder.itemContainer.background = null
            if (skuFullDetails == null) {
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.visibility = View.VISIBLE
                holder.defaultAmount.visibility = View.GONE
                holder.defaultTitle.isAllCaps = false
                holder.defaultTitle.setText(R.string.ss_loading)
                holder.defaultTitle.setTextColor(GRAY_COLOR)
            }
            else if (skuFullDetails.type == "inapp") {
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultTitle.visibility = View.VISIBLE
                holder.defaultAmount.visibility = View.GONE
                holder.defaultTitle.isAllCaps = true
                holder.defaultTitle.setTextColor(GRAY_COLOR)
                holder.defaultTitle.text = context.getString(R.string.ss_one_time_purchase) + ": " + skuFullDetails.text_price
            } else if (skuFullDetails.trialPeriod == 0) {
                holder.titleContainer.visibility = View.INVISIBLE
                holder.defaultAmount.visibility = View.VISIBLE
                holder.defaultTitle.visibility = View.VISIBLE
                holder.defaultTitle.isAllCaps = true
                holder.defaultTitle.setTextColor(GRAY_COLOR)
                holder.defaultAmount.setTextColor(GRAY_COLOR)
                val twoLineTexts = makeTextWithOutTrial(context, skuFullDetails)
                holder.defaultTitle.text = twoLineTexts[0]
                holder.defaultAmount.text = twoLineTexts[1]
            } else {
                holder.titleContainer.visibility = View.VISIBLE
                holder.defaultAmount.visibility = View.GONE
                holder.defaultTitle.visibility = View.GONE
                holder.title.setTextColor(GRAY_COLOR)
                holder.title.text = makeTitleWithTrial(context, skuFullDetails)
                holder.subTitle.setTextColor(GRAY_COLOR)
                holder.subTitle.text = makeTextWithTrial(context, skuFullDetails)
            }
        }
    }

    /**
     * An inner class, so `onClick` can read `selectedPosition` and call the adapter's
     * `setSelectedIndex`.
     */
    inner class ItemViewHolder4(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val itemContainer: ConstraintLayout = view.findViewById(R.id.item_container)
        val icon: ImageView = view.findViewById(R.id.radio_btn)
        val titleContainer: View = view.findViewById(R.id.container_title)
        val title: TextView = view.findViewById(R.id.title)
        val subTitle: TextView = view.findViewById(R.id.sub_title)
        val defaultTitle: TextView = view.findViewById(R.id.default_title)
        val defaultAmount: TextView = view.findViewById(R.id.default_amount)
        val bestPrice: TextView = view.findViewById(R.id.best_price_view)
        /**
         * Assigned on every bind and read by `onClick` to report which product was chosen.
         */
        lateinit var itemId: String

        init {
            view.setOnClickListener(this)
            // The three typefaces are loaded from assets each time a holder is created, not shared
            // between holders.
            val typefaceBold = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Bold.ttf")
            val typefaceMedium = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Medium.ttf")
            val typefaceRegular = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Regular.ttf")
            title.typeface = typefaceBold
            subTitle.typeface = typefaceMedium
            defaultTitle.typeface = typefaceBold
            defaultAmount.typeface = typefaceRegular
            bestPrice.typeface = typefaceBold
        }

        override fun onClick(v: View?) {
            val index = bindingAdapterPosition
            // Clicking the row that is already selected does nothing, so the listener fires only
            // when the selection changes.
            if (index != selectedPosition) {
                setSelectedIndex(index)
                listener.onItemSelected(itemId)
            }
        }
    }
}

/**
 * Packed color ints passed straight to `setTextColor`; `BLACK_COLOR` marks the selected row and
 * `GRAY_COLOR` the others.
 */
private const val BLACK_COLOR = -14995656
private const val GRAY_COLOR = -6447702

/**
 * Returns two strings for the no-trial layout: element 0 is the plural count of the period
 * followed by ": ", and element 1 is the price, a slash, and a short per-period label. For
 * example, with a period of 1, `MONTH`, and a price text p, element 0 is the `ss_months` quantity
 * string for 1 plus ": ", and element 1 is p + "/" + the `mo` string.
 */
private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): Array<String> {
    val pd = arrayOf("", "")

    // `getQuantityString` gets the period both as the plural selector and as the format argument
    // for the number.
    pd[0] = "${when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
            SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
            SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
            SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
        }}: "
    // The short labels here match the ones in `makeTextWithTrial`, so both layouts name the period
    // the same way.
    pd[1] = "%s/%s".format(purchase.text_price, when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
        })

    return pd
}

/**
 * Fills the `ss_subscription_format_v4` resource with the price text and the per-period label.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    val price = purchase.text_price
    val period = when (purchase.periodType) {
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    }

    return context.getString(R.string.ss_subscription_format_v4, price, period)
}

/**
 * Picks one of three title formats from the trial length in days, and passes the full day count as
 * the format argument. Traces: 1 and 21 give the "1" format; 3 and 24 give "2_4"; 7, 11, 12 and
 * 100 give "5". For 112, `% 100` gives 12, which stays below 21, so it is "5".
 */
private fun makeTitleWithTrial(context: Context, purchase: SkuFullDetails): String {
    val trialDays = purchase.trialInDays

    // Choose the plural form from the last digits of the trial length
    var lastDigits = if (trialDays < 101) trialDays else trialDays % 100
    // Values from 21 up are reduced to their last digit, while 11 to 20 stay whole and fall into
    // the else case. For example, 22 becomes 2 and 15 stays 15.
    if (lastDigits >= 21)
        lastDigits %= 10

    return when (lastDigits) {
        1 -> context.getString(R.string.ss_subscription_title_1_format_v4, trialDays)
        2, 3, 4 -> context.getString(R.string.ss_subscription_title_2_4_format_v4, trialDays)
        else -> context.getString(R.string.ss_subscription_title_5_format_v4, trialDays)
    }
}
