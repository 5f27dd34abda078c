/*
 * Helpers for logging billing results: they turn response codes into readable strings and print
 * the calling stack to logcat.
 */
package com.pellano.besticky.billing

import android.util.Log
import androidx.annotation.IntRange
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * For example, an OK result with an empty debug message gives "OK (0) - Success. Message: ".
 */
fun BillingResult.decodeResponseCode(): String {
    return decodeBillingResponseCode(responseCode) + ". Message: " + debugMessage
}

/**
 * Accepts null, so callers can log a missing result without checking it first.
 */
fun decodeBillingResponseCode(billingResult: BillingResult?): String {
    return if (billingResult == null) {
        "BillingResult is NULL"
    } else decodeBillingResponseCode(billingResult.responseCode)
}

/**
 * Starts at index 3 to skip the frames of the stack-query calls and of this function itself. deep
 * caps the top index, so deep 6 prints indices 3 to 5, and any deep below 4 is raised to 4, which
 * still prints index 3.
 */
fun printStackTrace(tag: String, @IntRange(from = 4, to = Int.MAX_VALUE.toLong()) deep: Int = Int.MAX_VALUE) {
    val stack = Thread.currentThread().stackTrace ?: return
    val max = Math.max(4, Math.min(stack.size, deep))
    var i = 3
    while (i < max) {
        Log.d(tag, "\n[$i] " + stack[i].className + ":" + stack[i].methodName + ":" + stack[i].lineNumber)
        i++
    }
    Log.d(tag, "---")

}

/**
 * Each known code prints its constant name and number, and for most codes a short meaning.
 */
fun decodeBillingResponseCode(@BillingClient.BillingResponseCode code: Int): String {
    val sb = StringBuilder()
    // Codes not listed here print as UNKNOWN with the number.
    when (code) {
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> sb.append("FEATURE_NOT_SUPPORTED (").append(code).append(")")
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> sb.append("SERVICE_DISCONNECTED (").append(code).append(") - Play Store service is not connected now - potentially transient state")
        BillingClient.BillingResponseCode.OK -> sb.append("OK (").append(code).append(") - Success")
        BillingClient.BillingResponseCode.USER_CANCELED -> sb.append("USER_CANCELED (").append(code).append(") - user cancelled the purchase flow - skipping")
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> sb.append("SERVICE_UNAVAILABLE (").append(code).append(") - Network connection is down")
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> sb.append("BILLING_UNAVAILABLE (").append(code).append(") - Billing API version is not supported for the type requested")
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> sb.append("ITEM_UNAVAILABLE (").append(code).append(") - Requested product is not available for purchase")
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> sb.append("DEVELOPER_ERROR (").append(code).append(")")
        BillingClient.BillingResponseCode.ERROR -> sb.append("ERROR (").append(code).append(") - Fatal error during the API action")
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> sb.append("ITEM_ALREADY_OWNED (").append(code).append(") - Failure to purchase since item is already owned")
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> sb.append("ITEM_NOT_OWNED (").append(code).append(") - Failure to consume since item is not owned")
        else -> sb.append("UNKNOWN (").append(code).append(")")
    }
    return sb.toString()
}
