/*
 * Lists up to two shop products as selectable rows in a RecyclerView, using the v3 layout,
 * drawables and colors. Product IDs are fixed at construction, and price details come later
 * through setPurchases, keyed by ID; rows without details show a loading text. A tap runs
 * ItemViewHolder.onClick, which moves the highlight with setSelectedIndex and then reports the
 * product ID to the listener. Text comes from this file's own private helpers. These share names
 * with the helpers in ShopItemAdapter.kt, but because top-level private functions are visible only
 * in their own file, the two sets don't clash.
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

import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails

import java.util.HashMap
import android.content.Context
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.DAY
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.MONTH
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.WEEK
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.YEAR

/**
 * Row n shows productIDs[n], and entries past index 1 get no row.
 */
class ShopItemAdapter3(private val productIDs: Array<String>,
                       private val listener: OnItemSelectListener
) : ItemAdapter<ShopItemAdapter3.ItemViewHolder>() {

    /**
     * Details keyed by product ID. A duplicate ID keeps the last entry, and IDs outside productIDs
     * are stored but never bound.
     */
    private val purchaseMap = HashMap<String, SkuFullDetails>(2)
    /**
     * Starts as NO_POSITION, so no row is highlighted until setSelectedIndex runs, and only this
     * class can assign it.
     */
    var selectedPosition = RecyclerView.NO_POSITION
        private set

    // At most two products are shown
    override fun getItemCount() = if (productIDs.size <= 2) productIDs.size else 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subscribe_v3, parent, false)
        return ItemViewHolder(view, listener)
    }

    /**
     * Replaces all details at once. An empty list returns every row to the loading text, and the
     * full notify is needed because any row may change.
     */
    override fun setPurchases(purchases: List<SkuFullDetails>) {
        purchaseMap.clear()
        purchases.forEach {
            purchaseMap[it.id] = it
        }
        notifyDataSetChanged()
    }

    /**
     * Rebinds just the old and new rows. For example, moving from 1 to 0 notifies row 1, which
     * drops its background, and then row 0, which gets the active one.
     */
    override fun setSelectedIndex(index: Int) {
        val lastSelectedPosition = selectedPosition
        selectedPosition = index
        notifyItemChanged(lastSelectedPosition)
        notifyItemChanged(selectedPosition)
    }

    /**
     * Each case sets both title views' visibility, because a recycled holder may still hold
     * another case's state.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val context = holder.itemView.context
        val id = productIDs[position]
        val sku = purchaseMap[id]

        holder.itemId = id

        if (position == selectedPosition) {

            holder.icon.setImageResource(R.drawable.ic_radiobtn_active_v3)
            holder.itemView.setBackgroundResource(R.drawable.ss_item_active_background_v3)

            // The null check comes first so sku is non-null afterwards, and inapp comes before
            // trialPeriod so one-time products never reach the period helpers.
            when {
                sku == null -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setText(R.string.ss_loading)
                    holder.defaultTitle.setTextColor(Color.BLACK)
                }
                sku.type == "inapp" -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setTextColor(Color.BLACK)
                    holder.defaultTitle.text =
                        context.getString(R.string.ss_one_time_purchase) + ": " + sku.text_price
                }
                sku.trialPeriod == 0 -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setTextColor(Color.BLACK)
                    holder.defaultTitle.text = makeTextWithOutTrial(context, sku)
                }
                else -> {
                    holder.titleContainer.visibility = View.VISIBLE
                    // GONE rather than INVISIBLE, so the hidden default title takes no space while
                    // the trial text shows.
                    holder.defaultTitle.visibility = View.GONE
                    holder.subTitle.text = makeTextWithTrial(context, sku)
                }
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_radiobtn_default_v3)
            // Unselected rows have no background at all. Setting null is what clears the active
            // drawable a recycled view may still carry.
            holder.itemView.background = null

            when {
                sku == null -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setText(R.string.ss_loading)
                    holder.defaultTitle.setTextColor(-0x626256)
                }
                sku.type == "inapp" -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setTextColor(-0x626256)
                    holder.defaultTitle.text =
                        context.getString(R.string.ss_one_time_purchase) + ": " + sku.text_price
                }
                sku.trialPeriod == 0 -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setTextColor(-0x626256)
                    holder.defaultTitle.text = makeTextWithOutTrial(context, sku)
                }
                else -> {
                    holder.titleContainer.visibility = View.VISIBLE
                    holder.defaultTitle.visibility = View.GONE
                    holder.subTitle.text = makeTextWithTrial(context, sku)
                }
            }
        }
    }

    /**
     * Inner, so onClick can read selectedPosition and call setSelectedIndex on the owning adapter.
     * Views are found once per holder.
     */
    inner class ItemViewHolder(itemView: View,
                               private val listener: OnItemSelectListener
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        lateinit var icon: ImageView
        lateinit var titleContainer: View
        lateinit var title: TextView
        lateinit var subTitle: TextView
        lateinit var defaultTitle: TextView
        lateinit var itemId: String

        init {
            icon = itemView.findViewById(R.id.radio_btn)
            titleContainer = itemView.findViewById(R.id.container_title)
            title = itemView.findViewById(R.id.title)
            subTitle = itemView.findViewById(R.id.sub_title)
            defaultTitle = itemView.findViewById(R.id.default_title)
            itemView.setOnClickListener(this)
            // The default title shares the medium face with the subtitle, and fonts are loaded
            // from the assets for each holder.
            val boldTF = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Bold.ttf")
            val mediumTF = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Medium.ttf")
            title.typeface = boldTF
            subTitle.typeface = mediumTF
            defaultTitle.typeface = mediumTF
        }

        /**
         * A tap on the row that is already chosen does nothing, so the listener fires only when
         * the choice changes, and always after the highlight has moved.
         */
        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            if (position == selectedPosition) return
            setSelectedIndex(position)
            listener.onItemSelected(itemId)
        }
    }
}

private const val BLACK_COLOR = -14995656
private const val GRAY_COLOR = -6447702

/**
 * Fills ss_subscription_format_v3 with trialInDays, the price text and a short label picked by
 * periodType, without any plural lookup. For example, a monthly plan passes the mo string as the
 * third argument.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    val per: String? = when (purchase.periodType) {
        DAY -> context.getString(R.string.ss_per_day)
        WEEK -> context.getString(R.string.wk)
        MONTH -> context.getString(R.string.mo)
        YEAR -> context.getString(R.string.yr)
    }
    return context.getString(
        R.string.ss_subscription_format_v3,
        purchase.trialInDays,
        purchase.text_price,
        per
    )
}

/**
 * Uses the capitalized plurals for the count. For example, periodType WEEK with period 2 gives the
 * ss_weeks_capitalized plural for 2, then "<that>: <price>/<wk string>". Label and count both
 * follow periodType, so they name the same unit.
 */
private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    val period = when (purchase.periodType) {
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
    val per = when (purchase.periodType) {
        DAY -> context.getString(R.string.ss_per_day)
        WEEK -> context.getString(R.string.wk)
        MONTH -> context.getString(R.string.mo)
        YEAR -> context.getString(R.string.yr)
    }
    return String.format(
        "%s: %s/%s",
        period,
        purchase.text_price,
        per
    )
}
