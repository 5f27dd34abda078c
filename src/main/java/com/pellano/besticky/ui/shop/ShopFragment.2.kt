package com.pellano.besticky.ui.shop

import android.animation.ValueAnimator
import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails

/**
 * Returns null when there is no list. Otherwise the animator is already started and the caller
 * must cancel it. Each frame scrolls 5 px no matter what the animated value is, so the 0..1440
 * range is never read and speed follows frame rate (about 300 px/s at 60 fps).
 */
fun makeAutoScrollAnimation(listTypePremRecyclerView: RecyclerView?): ValueAnimator? {
    listTypePremRecyclerView ?: return null

    val validScrollerBackup: ValueAnimator? = ValueAnimator.ofInt(0, 1440)
        .apply {
            // 80 * 50 = 4000 ms per cycle. With 10000 repeats that is 10001 cycles, about 11 hours
            // in total.
            duration = 80 * 50L
            repeatCount = 10000
            addUpdateListener {
                listTypePremRecyclerView.scrollBy(5, 0)
            }
            start()
        }

    return validScrollerBackup
}

/**
 * Builds "<count>: <price>/<unit>", with the plural and the unit both taken from the billing
 * period. period is passed twice: once to pick the plural form and once as the format argument.
 */
fun makeTextWithOutTrial(context: Context, purchase: SkuFullDetails): String {
    return when (purchase.periodType) {
        SkuFullDetails.PeriodType.DAY -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_days, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_day))
        SkuFullDetails.PeriodType.WEEK -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_weeks, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_week))
        SkuFullDetails.PeriodType.MONTH -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_months, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_month))
        SkuFullDetails.PeriodType.YEAR -> "%s: %s/%s".format(
            context.resources.getQuantityString(R.plurals.ss_years, purchase.period, purchase.period)
            , purchase.text_price
            , context.getString(R.string.ss_per_year))
    }
}

fun makeTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    // The !! throws for a SKU without a trial, so call this only for trial SKUs. The outer when
    // picks the plural for the trial length and the inner one the billing unit. The two may
    // differ, such as a day-based trial on a yearly plan.
    return when (purchase.trialPeriodType!!) {
        SkuFullDetails.PeriodType.DAY -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_days, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
                SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
                SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
                SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
                SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
        SkuFullDetails.PeriodType.WEEK -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_weeks, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
        SkuFullDetails.PeriodType.MONTH -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_months, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
        SkuFullDetails.PeriodType.YEAR -> context.getString(
            R.string.ss_subscription_format,
            context.resources.getQuantityString(R.plurals.ss_years, purchase.trialPeriod, purchase.trialPeriod)
            , purchase.text_price
            , when (purchase.periodType) {
            SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
            SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
            SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
            SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
        })
    }
}
