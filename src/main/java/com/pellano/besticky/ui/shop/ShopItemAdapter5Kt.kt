@file:JvmName("ShopItemAdapter5Kt")

package com.pellano.besticky.ui.shop

import android.content.Context

import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails

/**
 * ARGB colours written as negative literals because opaque 0xFF… values exceed Int.MAX_VALUE. For
 * example, -0xd0c3be equals 0xFF2F3C42.
 */
const val BLACK_COLOR = -0xd0c3be
const val YELLOW_COLOR = -0x28cb
const val GRAY_COLOR = -0x282829
const val TEXT_GRAY_COLOR = -0x959596
const val SUB_GRAY_COLOR = -0x626256

/**
 * Gives "<text_price>/<period label>".
 */
fun makePeriodWithTrial(context: Context, purchase: SkuFullDetails): String {
    val period = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    }
    return "%s/%s".format(purchase.text_price, period)
}

/**
 * Gives "<count>: <price>/<period>". purchase.period both picks the plural form and fills in the
 * number.
 */
fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    val periodCount = when(purchase.periodType){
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
 * Restates the price in the next smaller unit: DAY and WEEK become per day, MONTH becomes per
 * week, and YEAR becomes per month.
 */
fun makeTextWithOutTrialTotal(context: Context, purchase: SkuFullDetails): String {
    val periodCount = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
        SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
    }
    val period = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> purchase.amountPerDay
        SkuFullDetails.PeriodType.WEEK -> purchase.amountPerDay
        SkuFullDetails.PeriodType.MONTH -> purchase.amountPerWeek
        SkuFullDetails.PeriodType.YEAR -> purchase.amountPerMonth
    }
    val postfix = when(purchase.periodType){
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.mo)
    }

    // %.2f needs a floating-point amount and rounds it to two places, e.g. 4.166 with "$" gives
    // "$4.17". The decimal separator follows the default locale.
    return "%s: %s%.2f/%s".format(periodCount, purchase.currency_symbol, period, postfix)
}

fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    // Only the trial length in days is shown here. The price appears in the title from
    // makePeriodWithTrial.
    return context.getString(R.string.ss_subscription_format_v3, purchase.trialInDays)
}
