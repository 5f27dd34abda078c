package com.pellano.besticky.ui.shop

import android.content.Context
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails
import com.pellano.besticky.billing.SkuFullDetails.PeriodType

const val GRAY_COLOR = -0x959596
/**
 * Trial wording: the plural phrase describes the trial length, while the price is quoted per
 * billing period, so the two `when`s read different fields. Both `when`s must cover every
 * PeriodType, so adding a constant stops this from compiling until it is handled.
 */
private fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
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
    // The trial phrase, price and per-period text fill ss_subscription_format in that order.
    return context.getString(R.string.ss_subscription_format, period, purchase.text_price, perText)
}

/**
 * Example: period = 3 and MONTH picks the ss_months plural form for 3, giving "<that phrase>:
 * <price>/<per-month text>".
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
