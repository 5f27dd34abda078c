/*
 * Shows up to two shop products as selectable rows in a RecyclerView, with at most one row marked
 * as chosen. The product IDs are fixed at construction. Price details arrive later through
 * setPurchases and are looked up by ID at bind time, so a row shows a loading text until its
 * details exist. A tap goes from ItemViewHolder.onClick through setSelectedIndex, which rebinds
 * the old and new rows, and then to the listener with the row's product ID. onBindViewHolder picks
 * icon, background and text color from selectedPosition, and picks the text from the product kind
 * using the file-private helpers at the bottom.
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
import com.pellano.besticky.billing.SkuFullDetails.PeriodType

/**
 * Row n shows productIDs[n], and entries past index 1 never get a row.
 */
class ShopItemAdapter(private val productIDs: Array<String>,
                      private val listener: OnItemSelectListener
) : ItemAdapter<ShopItemAdapter.ItemViewHolder>() {

    /**
     * Details keyed by product ID and replaced as a whole by setPurchases. A later entry with the
     * same ID overwrites an earlier one, and IDs not in productIDs are stored but never shown.
     */
    private val purchaseMap = HashMap<String, SkuFullDetails>(2)
    /**
     * Row drawn as chosen. It starts as NO_POSITION, so no row is highlighted until
     * setSelectedIndex runs, and only this class can assign it.
     */
    var selectedPosition = RecyclerView.NO_POSITION
        private set

    // At most two products are shown
    override fun getItemCount() = if (productIDs.size <= 2) productIDs.size else 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subscribe, parent, false)
        return ItemViewHolder(view, listener)
    }

    /**
     * Clearing first keeps details from an earlier call from lingering, and an empty list puts
     * every row back to the loading text. notifyDataSetChanged is used because any row may now
     * bind differently.
     */
    override fun setPurchases(purchases: List<SkuFullDetails>) {
        purchaseMap.clear()
        purchases.forEach {
            purchaseMap[it.id] = it
        }
        notifyDataSetChanged()
    }

    /**
     * Only the previous and new rows are rebound. For example, moving from 0 to 1 calls
     * notifyItemChanged(0) and then notifyItemChanged(1), so row 0 redraws with the default icon
     * and row 1 with the active one.
     */
    override fun setSelectedIndex(index: Int) {
        val lastSelectedPosition = selectedPosition
        selectedPosition = index
        notifyItemChanged(lastSelectedPosition)
        notifyItemChanged(selectedPosition)
    }

    /**
     * Views are recycled, so every case sets both titleContainer and defaultTitle visibility
     * instead of relying on what an earlier bind left behind. itemId is refreshed on each bind so
     * that onClick reports the product the row now shows.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val id = productIDs[position]
        val sku = purchaseMap[id]
        val context = holder.itemView.context
        holder.itemId = id

        // The selected and unselected branches run the same four cases and differ only in icon,
        // background and defaultTitle color.
        if (position == selectedPosition) {
            holder.icon.setImageResource(R.drawable.ic_radiobtn_active)
            holder.itemView.setBackgroundResource(R.drawable.ss_item_active_background)

            // The order matters. The null check comes first so sku is non-null in the later cases,
            // and inapp is tested before trialPeriod so one-time products never reach the period
            // formatters. For example, a subscription with trialPeriod 7 falls through to else and
            // shows the title container with the trial text.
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
                    // defaultTitle is hidden with INVISIBLE, so it keeps its layout space while
                    // subTitle carries the trial text.
                    holder.titleContainer.visibility = View.VISIBLE
                    holder.defaultTitle.visibility = View.INVISIBLE
                    holder.subTitle.text = makeTextWithTrial(context, sku)
                }
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_radiobtn_default)
            holder.itemView.setBackgroundResource(R.drawable.ss_item_inactive_background)

            when {
                sku == null -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setText(R.string.ss_loading)
                    holder.defaultTitle.setTextColor(-0x959596)
                }
                sku.type == "inapp" -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setTextColor(-0x959596)
                    holder.defaultTitle.text =
                        context.getString(R.string.ss_one_time_purchase) + ": " + sku.text_price
                }
                sku.trialPeriod == 0 -> {
                    holder.titleContainer.visibility = View.INVISIBLE
                    holder.defaultTitle.visibility = View.VISIBLE
                    holder.defaultTitle.setTextColor(-0x959596)
                    holder.defaultTitle.text = makeTextWithOutTrial(context, sku)
                }
                else -> {
                    holder.titleContainer.visibility = View.VISIBLE
                    holder.defaultTitle.visibility = View.INVISIBLE
                    holder.subTitle.text = makeTextWithTrial(context, sku)
                }
            }
        }
    }

    /**
     * Inner, so onClick can read selectedPosition and call setSelectedIndex on the owning adapter.
     * Views are looked up once here and reused across binds.
     */
    inner class ItemViewHolder(itemView: View,
                               private val listener: OnItemSelectListener
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        lateinit var icon: ImageView
        lateinit var titleContainer: View
        lateinit var title: TextView
        lateinit var subTitle: TextView
        lateinit var defaultTitle: TextView
        lateinit var defaultAmount: TextView
        lateinit var itemId: String

        init {
            icon = itemView.findViewById(R.id.radio_btn)
            titleContainer = itemView.findViewById(R.id.container_title)
            title = itemView.findViewById(R.id.title)
            subTitle = itemView.findViewById(R.id.sub_title)
            defaultTitle = itemView.findViewById(R.id.default_title)
            defaultAmount = itemView.findViewById(R.id.default_amount)
            itemView.setOnClickListener(this)
            // Each holder loads its own Typeface objects from the app assets. defaultAmount is
            // hidden below, and no bind path shows it again.
            val boldTF = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Bold.ttf")
            val mediumTF = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-Medium.ttf")
            val demiboldTF = Typeface.createFromAsset(itemView.context.assets, "fonts/AvenirNext-DemiBold.ttf")
            title.typeface = boldTF
            subTitle.typeface = mediumTF
            defaultTitle.typeface = demiboldTF
            defaultAmount.visibility = View.GONE
        }

        /**
         * bindingAdapterPosition gives the row's current place in this adapter. Tapping the row
         * that is already chosen returns early, so the listener hears only about changes.
         * Otherwise the highlight moves before the listener gets the new ID.
         */
        override fun onClick(v: View?) {
            val position = bindingAdapterPosition
            if (position == selectedPosition) return
            setSelectedIndex(position)
            listener.onItemSelected(itemId)
        }
    }
}

private const val GRAY_COLOR = -0x959596
/**
 * Builds text for a subscription with a free trial. The trial length comes from trialPeriodType
 * and trialPeriod, while the price label comes from periodType, so the two can differ. For
 * example, a 1-week trial on a monthly plan yields the ss_weeks plural for 1, then the price text,
 * then the per-month string, passed as the three arguments of ss_subscription_format.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    // This when is an expression with no else, so a new PeriodType value stops compilation here,
    // and in each similar when below, until a branch is added.
    val period: String = when (purchase.trialPeriodType) {
        PeriodType.DAY -> context.resources
            .getQuantityString(R.plurals.ss_days, purchase.trialPeriod, purchase.trialPeriod)
        PeriodType.WEEK -> context.resources
            .getQuantityString(R.plurals.ss_weeks, purchase.trialPeriod, purchase.trialPeriod)
        PeriodType.MONTH -> context.resources
            .getQuantityString(R.plurals.ss_months, purchase.trialPeriod, purchase.trialPeriod)
        PeriodType.YEAR -> context.resources
            .getQuantityString(R.plurals.ss_years, purchase.trialPeriod, purchase.trialPeriod)
    }
    val perText = when (purchase.periodType) {
        PeriodType.DAY -> context.getString(R.string.ss_per_day)
        PeriodType.WEEK -> context.getString(R.string.ss_per_week)
        PeriodType.MONTH -> context.getString(R.string.ss_per_month)
        PeriodType.YEAR -> context.getString(R.string.ss_per_year)
    }
    return context.getString(R.string.ss_subscription_format, period, purchase.text_price, perText)
}

/**
 * Builds text for a subscription without a trial from its billing period. For example, periodType
 * MONTH with period 3 gives the ss_months plural for 3, then "<that>: <price>/<per-month string>".
 * Both lookups switch on periodType, so the count label and the per label always name the same
 * unit.
 */
private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    val period: String = when (purchase.periodType) {
        PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
        PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
        PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
        PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
    }
    val perText = when (purchase.periodType) {
        PeriodType.DAY -> context.getString(R.string.ss_per_day)
        PeriodType.WEEK -> context.getString(R.string.ss_per_week)
        PeriodType.MONTH -> context.getString(R.string.ss_per_month)
        PeriodType.YEAR -> context.getString(R.string.ss_per_year)
    }
    return String.format("%s: %s/%s", period, purchase.text_price, perText)
}
