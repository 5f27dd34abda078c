/*
 * Formats store prices and subscription periods for display. formatMicros formats an amount with
 * the default locale's currency format but with the symbol blanked out, rewrites comma-decimal
 * output to dot-decimal form, and puts the currency symbol in front. getPeriod and getPeriodName
 * map a SkuFullDetails period type to a counted plural string or to a "per" label from string
 * resources.
 */
package com.pellano.besticky.utilities

import android.content.Context
import com.pellano.besticky.R
import com.pellano.besticky.billing.SkuFullDetails
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency

class MoneyUtils {
    companion object {
        /**
         * The value is formatted exactly as passed, with no scaling; any exception, such as an
         * unknown currency code, returns the error string instead.
         */
        fun formatMicros(code: String, micros: Double,
                         error: String): String {
            return try {
                val format: NumberFormat = NumberFormat.getCurrencyInstance()
                format.currency = Currency.getInstance(code)
                // Read before the symbol is blanked; the symbol depends on the default locale,
                // e.g. USD gives "$" in a US locale.
                val symbol: String = format.currency.symbol
                val decimalFormatSymbols: DecimalFormatSymbols = (format as DecimalFormat).decimalFormatSymbols
                // Blanking the symbol removes it from wherever the locale would place it, so it
                // can always be put in front; trim then drops any leftover spacing. E.g. "4,99 €"
                // becomes "4,99 ", then "4.99", then "€4.99".
                decimalFormatSymbols.currencySymbol = ""
                (format as DecimalFormat).decimalFormatSymbols = decimalFormatSymbols
                var formatted: String = format.format(micros)
                if (decimalFormatSymbols.monetaryDecimalSeparator == ',')
                    // A decimal comma becomes a dot and a dot grouping becomes a comma. For example,
                    // "4,99" becomes "4.99" and "1.234,50" becomes "1,234.50".
                    formatted = formatted.map { if (it == ',') '.' else if (it == '.') ',' else it }.joinToString("")
                symbol + formatted.trim()
            } catch (e: Exception) {
                e.printStackTrace()
                error
            }
        }

        /**
         * periodValue both picks the plural form and fills the number placeholder; the final
         * format with "%s" returns the string unchanged.
         */
        fun getPeriod(context: Context, purchase: SkuFullDetails): String {
            val periodValue: Int = purchase.period
            // This when is used as a value and has no else, so it has to cover every PeriodType; a
            // new type needs a branch here and in getPeriodName.
            val periodName: String = when (purchase.periodType) {
                SkuFullDetails.PeriodType.DAY -> context.resources.getQuantityString(R.plurals.ss_days,
                    periodValue, periodValue)
                SkuFullDetails.PeriodType.WEEK -> context.resources.getQuantityString(R.plurals.ss_weeks,
                    periodValue, periodValue)
                SkuFullDetails.PeriodType.MONTH -> context.resources.getQuantityString(R.plurals.ss_months,
                    periodValue, periodValue)
                SkuFullDetails.PeriodType.YEAR -> context.resources.getQuantityString(R.plurals.ss_years,
                    periodValue, periodValue)
            }
            return String.format("%s", periodName)
        }

        fun getPeriodName(context: Context, purchase: SkuFullDetails): String {
            return when (purchase.periodType) {
                SkuFullDetails.PeriodType.DAY -> context.getString(R.string.ss_per_day)
                SkuFullDetails.PeriodType.WEEK -> context.getString(R.string.ss_per_week)
                SkuFullDetails.PeriodType.MONTH -> context.getString(R.string.ss_per_month)
                SkuFullDetails.PeriodType.YEAR -> context.getString(R.string.ss_per_year)
            }
        }
    }
}
