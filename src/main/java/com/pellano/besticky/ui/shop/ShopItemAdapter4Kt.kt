@file:JvmName("ShopItemAdapter4Kt")

package com.pellano.besticky.ui.shop

import android.content.Context
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails

/**
 * Packed colour ints, passed straight to setTextColor.
 */
const val BLACK_COLOR = -14995656
const val GRAY_COLOR = -6447702

/**
 * Returns the period label ending in ": ", then "price/unit". For example, period 3 with MONTH
 * gives the ss_months plural for 3, then text_price + "/" + the mo string.
 */
fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): Array<String> {
    val pd = arrayOf("", "")

    pd[0] = "${when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
            SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
            SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
            SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
        }}: "
    pd[1] = "%s/%s".format(purchase.text_price, when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
        })

    return pd
}

fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    val price = purchase.text_price
    val period = when (purchase.periodType) {
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    }

    return context.getString(R.string.ss_subscription_format_v4, price, period)
}

fun makeTitleWithTrial(context: Context, purchase: SkuFullDetails): String {
    // The value is used both to pick the plural form and as the format argument.
    val trialDays = purchase.trialInDays

    // Choose the plural form from the last digits of the trial length
    var lastDigits = if (trialDays < 101) trialDays else trialDays % 100
    // Values 11 to 20 keep their own value and fall to the last branch. For example, 21 becomes 1,
    // 122 becomes 22 and then 2, 111 becomes 11, and 100 becomes 0.
    if (lastDigits >= 21)
        lastDigits %= 10

    // A remainder of 1 picks the singular form, 2 to 4 pick the few form, and anything else,
    // including 0, picks the many form.
    return when (lastDigits) {
        1 -> context.getString(R.string.ss_subscription_title_1_format_v4, trialDays)
        2, 3, 4 -> context.getString(R.string.ss_subscription_title_2_4_format_v4, trialDays)
        else -> context.getString(R.string.ss_subscription_title_5_format_v4, trialDays)
    }
}
