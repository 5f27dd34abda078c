package com.pellano.besticky.billing

import java.util.Currency

object Utils {
    /**
     * The symbol of an ISO 4217 currency code in the default locale, e.g. "USD" gives "$".
     */
    @JvmStatic
    fun getCurrencySymbol(currencyCode: String): String {
        return Currency.getInstance(currencyCode).symbol
    }
}
