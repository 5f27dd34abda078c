package com.pellano.besticky.ui.shop

import android.content.Context
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.DAY
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.MONTH
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.WEEK
import com.pellano.besticky.billing.SkuFullDetails.PeriodType.YEAR

const val BLACK_COLOR = -14995656
const val GRAY_COLOR = -6447702

/**
 * Private to this file, so it does not clash with the same-named helper in ShopItemAdapter3New.kt.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    // This `when` has no `else`, so adding a PeriodType value stops compilation until each branch
    // here is extended.
    val per: String? = when (purchase.periodType) {
        DAY -> context.getString(R.string.ss_per_day)
        WEEK -> context.getString(R.string.wk)
        MONTH -> context.getString(R.string.mo)
        YEAR -> context.getString(R.string.yr)
    }
    // The argument order (trial days, price, per-period label) must match the placeholders in
    // ss_subscription_format_v3.
    return context.getString(
        R.string.ss_subscription_format_v3,
        purchase.trialInDays,
        purchase.text_price,
        per
    )
}

private fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    val period = when (purchase.periodType) {
        // The period is passed twice: once to pick the plural form, once as the number inserted
        // into the text.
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
    // For example, "3 Months", "$9.99" and "mo" give "3 Months: $9.99/mo".
    return String.format(
        "%s: %s/%s",
        period,
        purchase.text_price,
        per
    )
}
