/*
 * Shows at most two products in a RecyclerView, pairing each product ID with billing details that
 * arrive later through setPurchases. Until a product's details arrive, its row shows a loading
 * title. After that, the row shows either a one-time price or a subscription period with its
 * per-period price, plus a trial line when a trial exists. Selection is held in selectedPosition:
 * a row click moves it through setSelectedIndex, which redraws the old and new rows, and then
 * passes the product ID to the listener. The file-private helpers at the bottom turn a product's
 * period and price into display strings.
 */
package com.pellano.besticky.ui.shop

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.DAY
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.MONTH
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.WEEK
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.YEAR

 class ShopItemAdapter3New(private val productIDs: Array<String>, private val listener: OnItemSelectListener) : ItemAdapter<ShopItemAdapter3New.ItemViewHolder>()  {
    /**
     * Keyed by product ID and rebuilt from scratch on each setPurchases call; if the list holds
     * duplicate IDs, the later entry wins.
     */
    private val purchaseMap: HashMap<String, SkuFullDetails>
    /**
     * Starts at -1, meaning no row is selected; only setSelectedIndex changes it.
     */
    var selectedPosition: Int = -1
        private set

    init {
        purchaseMap = HashMap(2)
    }

    override fun getItemCount(): Int {
        // Caps the list at two rows, so five IDs give 2 and one ID gives 1; IDs past the second
        // are never bound.
        return if (productIDs.size <= 2) {
            productIDs.size
        } else {
            2
        }
    }

    override fun setPurchases(purchases: List<SkuFullDetails>) {
        // Clearing first drops products missing from the new list, so their rows go back to the
        // loading title on the full redraw below.
        purchaseMap.clear()
        purchases.forEach { purchase ->
            purchaseMap[purchase.id] = purchase
        }
        notifyDataSetChanged()
    }

    override fun setSelectedIndex(index: Int) {
        val previousIndex = selectedPosition
        selectedPosition = index
        // Both rows are redrawn so the old one loses the active background and the new one gains
        // it.
        notifyItemChanged(previousIndex)
        notifyItemChanged(selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val lInflater = LayoutInflater.from(parent.context)
        val view = lInflater.inflate(R.layout.item_subscribe_v3_new, parent, false)
        return ItemViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val context = holder.itemView.context

        val itemId = productIDs[position]
        val purchase = purchaseMap[itemId]
        // The holder keeps the ID so its click handler can report which product was chosen.
        holder.itemId = itemId
        with(holder) {
            // Visibility and title size are reset on every bind because holders are reused, and an
            // earlier branch may have hidden views or shrunk the title.
            defaultTitle.visibility = View.VISIBLE
            subTitle.visibility = View.VISIBLE
            title.setTextSize(20.0f)
            if (position != selectedPosition) {
                itemView.background = null
            } else {
                itemView.setBackgroundResource(R.drawable.ss_item_active_background_v3)
            }
            when {
                purchase == null -> {
                    subTitle.visibility = View.GONE
                    defaultTitle.visibility = View.GONE
                    title.setText(R.string.ss_loading)
                }
                // This check comes before the trial check, so a one-time product never shows
                // period text even if it has a trial value.
                purchase.type == "inapp" -> {
                    defaultTitle.visibility = View.VISIBLE
                    defaultTitle.text = purchase.text_price
                    subTitle.visibility = View.GONE
                    title.text = context.getString(R.string.ss_one_time_purchase)
                    title.setTextSize(16.0f)
                }
                // With no trial, the default title holds the price and period suffix, the title
                // holds the period length, and the subtitle stays hidden.
                purchase.trialPeriod == 0 -> {
                    defaultTitle.visibility = View.VISIBLE
                    defaultTitle.text = makeTextWithOutTrial(context, purchase)
                    title.text = makeTextDate(context, purchase)
                    subTitle.visibility = View.GONE
                }
                else -> {
                    // With a trial, all three views are visible: the price per period, the trial
                    // line, and the period length.
                    defaultTitle.text = makeTextWithOutTrial(context, purchase)
                    subTitle.text = makeTextWithTrial(context, purchase)
                    title.text = makeTextDate(context, purchase)
                }
            }
        }
    }

    inner class ItemViewHolder(view: View, private val listener: OnItemSelectListener) : RecyclerView.ViewHolder(view), View.OnClickListener {
        lateinit var itemId: String
        var title: TextView = view.findViewById(R.id.title)
        var subTitle: TextView = view.findViewById(R.id.sub_title)
        var defaultTitle: TextView = view.findViewById(R.id.default_title)

        init {
            view.setOnClickListener(this)
            val regularTypeface = Typeface.createFromAsset(view.context.assets, "fonts/AvenirNext-Medium.ttf")
            title.typeface = regularTypeface
            subTitle.typeface = regularTypeface
            defaultTitle.typeface = regularTypeface
        }

        override fun onClick(view: View?) {
            val position = bindingAdapterPosition
            // Tapping the already selected row returns early, so the listener is not told again
            // about the same product.
            if (position == selectedPosition) {
                return
            }
            setSelectedIndex(position)
            listener.onItemSelected(itemId)
        }
    }
}

//region "PRIVATE FUNCTIONS"
private fun makeTextDate(context: Context, purchase: SkuFullDetails): String {
    // The when covers all four period types; period serves as both the plural quantity and the
    // number in the text.
    return when (purchase.periodType) {
        DAY -> context.resources.getQuantityString(
            R.plurals.ss_days_capitalized,
            purchase.period,
            purchase.period
        )
        WEEK -> context.resources.getQuantityString(
            R.plurals.ss_weeks_capitalized,
            purchase.period,
            purchase.period
        )
        MONTH -> context.resources.getQuantityString(
            R.plurals.ss_months_capitalized,
            purchase.period,
            purchase.period
        )
        YEAR -> context.resources.getQuantityString(
            R.plurals.ss_years_capitalized,
            purchase.period,
            purchase.period
        )
    }
}

private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    // The trial length in days fills the placeholder of the format string.
    return context.getString(R.string.ss_subscription_title_1_format_v4, purchase.trialInDays)
 }

private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    val per = when (purchase.periodType) {
        DAY -> context.getString(R.string.ss_per_day)
        WEEK -> context.getString(R.string.wk)
        MONTH -> context.getString(R.string.mo)
        YEAR -> context.getString(R.string.yr)
    }
    // Joins the price and the suffix with a slash, such as the price text followed by "/" and the
    // monthly suffix for a MONTH product.
    return String.format( "%s/%s", purchase.text_price, per)
}
//endregion "PRIVATE FUNCTIONS"
