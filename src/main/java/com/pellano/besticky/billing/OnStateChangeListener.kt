/*
 * Receives BillingState values, which BillingManager posts on the main thread.
 */
package com.pellano.besticky.billing

interface OnStateChangeListener {
    fun onBillingStateChanged(@BillingState state: Int)
}
