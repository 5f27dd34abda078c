/*
 * Flattens a Play SkuDetails into price, currency and parsed period fields. From these it derives
 * prices per day, week or month and period lengths in milliseconds. The constructor parses the ISO
 * 8601 duration strings once, and every derived value is computed again on each read from those
 * fields. Months count as 30 days and years as 365, or as 52 weeks and 12 months in the price
 * views.
 */
package com.pellano.besticky.billing

import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import java.util.concurrent.TimeUnit

class SkuFullDetails(details: SkuDetails) {
    enum class PeriodType {
        DAY, WEEK, MONTH, YEAR
    }

    val id: String
    val amount_micros // price_amount_micros, for ex. 499000000
            : Long
    val currency_code: String
    val currency_symbol: String
    val originalSkuDetails: SkuDetails
    val period: Int
    val periodType: PeriodType
    val trialPeriod: Int
    val trialPeriodType: PeriodType
    val type // subscription or inapp
            : String
    val text_price: String

    init {
        id = details.sku
        type = details.type
        text_price = details.price
        amount_micros = details.priceAmountMicros
        currency_code = details.priceCurrencyCode
        currency_symbol = Utils.getCurrencySymbol(currency_code)
        originalSkuDetails = details
        val text_period: String = details.subscriptionPeriod
        if (!TextUtils.isEmpty(text_period)) {
            // "P14D" gives the digits "14", so period 14 with unit DAY. A string with no digits
            // after P counts as 1 unit, and an empty period, as for in-app items, leaves period 0.
            val period_digits = text_period.substring(1).takeWhile { Character.isDigit(it) }
            period = if (period_digits.isNotEmpty()) period_digits.toInt() else 1
            periodType = readPeriodType(text_period)
        } else {
            period = 0
            periodType = PeriodType.DAY
        }
        val text_trial_period: String = details.freeTrialPeriod
        if (!TextUtils.isEmpty(text_trial_period)) {
            val trialDigits = text_trial_period.substring(1).takeWhile { Character.isDigit(it) }
            // A trial string without digits counts as no trial, unlike the period above, which
            // falls back to 1.
            trialPeriod = if (trialDigits.isNotEmpty()) trialDigits.toInt() else 0
            trialPeriodType = readPeriodType(text_trial_period)
        } else {
            trialPeriod = 0
            trialPeriodType = PeriodType.DAY
        }
    }

    val amount: Float
        get() = if (type == BillingClient.SkuType.INAPP) {
            amount_micros.toFloat() / 1000000f
        } else {
            // Subscriptions give the price of one unit: 2990000 micros over P3M is 2.99 / 3 ≈
            // 0.997 per month.
            amount_micros.toFloat() / (1000000 * period).toFloat()
        }
    fun readPeriodType(text_period: String): PeriodType {
        // Strings shorter than three characters can't hold P, a number and a unit, so they read as
        // DAY.
        if (text_period.length < 3) {
            return PeriodType.DAY
        }
        // The unit follows the whole number, e.g. 'D' in "P14D"
        val periodChar = text_period.substring(1).trimStart { Character.isDigit(it) }.firstOrNull()
        // Any unit other than D, W or M, including a missing one, reads as YEAR.
        return if (periodChar == 'D') {
            PeriodType.DAY
        } else if (periodChar == 'W') {
            PeriodType.WEEK
        } else if (periodChar == 'M') {
            PeriodType.MONTH
        } else {
            PeriodType.YEAR
        }
    }
    val periodMillis: Long
        get() = when (periodType) {
            PeriodType.WEEK -> TimeUnit.DAYS.toMillis((7 * period).toLong())
            // P1M gives 30 days, which is 2,592,000,000 ms; a period of 0 gives 0.
            PeriodType.MONTH -> TimeUnit.DAYS.toMillis((30 * period).toLong())
            PeriodType.YEAR -> TimeUnit.DAYS.toMillis((365 * period).toLong())
            PeriodType.DAY -> TimeUnit.DAYS.toMillis(period.toLong())
            else -> 0
        }
    val trialPeriodMillis: Long
        get() = when (trialPeriodType) {
            PeriodType.WEEK -> TimeUnit.DAYS.toMillis((7 * trialPeriod).toLong())
            PeriodType.MONTH -> TimeUnit.DAYS.toMillis((30 * trialPeriod).toLong())
            PeriodType.YEAR -> TimeUnit.DAYS.toMillis((365 * trialPeriod).toLong())
            PeriodType.DAY -> TimeUnit.DAYS.toMillis(trialPeriod.toLong())
            else -> 0
        }
    val amountPerWeek: Float
        get() {
            // Starts from the one-unit price, as in amount. For an in-app item period is 0, so the
            // float division gives Infinity, or NaN at a zero price.
            var amount = amount_micros.toFloat() / (1000000 * period).toFloat()
            when (periodType) {
                PeriodType.DAY -> amount *= 7f
                PeriodType.MONTH -> {
                    amount /= 30f
                    amount *= 7f
                }
                // A year converts straight to 52 weeks, not 365 / 7.
                PeriodType.YEAR -> amount /= 52f
                else -> {}
            }
            return amount
        }
    val amountPerMonth: Float
        get() {
            var amount = amount_micros.toFloat() / (1000000 * period).toFloat()
            when (periodType) {
                PeriodType.DAY -> amount *= 30f
                PeriodType.WEEK -> {
                    amount /= 7f
                    amount *= 30f
                }
                PeriodType.YEAR -> amount /= 12f
                else -> {}
            }
            return amount
        }
    val amountPerDay: Float
        get() {
            var amount = amount_micros.toFloat() / (1000000 * period).toFloat()
            when (periodType) {
                PeriodType.MONTH -> amount /= 30f
                PeriodType.WEEK -> amount /= 7f
                PeriodType.YEAR -> amount /= 365f
                else -> {}
            }
            return amount
        }
    /**
     * A DAY trial falls to else and returns the count unchanged.
     */
    val trialInDays: Int
        get() = when (trialPeriodType) {
            PeriodType.WEEK -> 7 * trialPeriod
            PeriodType.MONTH -> 30 * trialPeriod
            PeriodType.YEAR -> 365 * trialPeriod
            else -> trialPeriod
        }
}
