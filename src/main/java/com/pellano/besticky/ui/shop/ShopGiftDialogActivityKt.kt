package com.pellano.besticky.ui.shop

import android.content.Context

import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails

/**
 * The trial is always shown in whole days from trialInDays, with no plural form, plus a short unit
 * for the billing period. Unlike makeTextWithTrial, this has no trial-null check.
 */
fun makeGiftTextWithTrial(context: Context, purchase: SkuFullDetails): String {
    return context.getString(R.string.ss_subscription_format,
            "${purchase.trialInDays} ${context.getString(R.string.ss_per_day)}"
            , purchase.text_price
            , when (purchase.periodType) {
        SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
        SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.wk)
        SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.mo)
        SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.yr)
    })
}
