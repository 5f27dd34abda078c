/*
 * Limits @BillingState ints to the six constants below. The check is source-only, for lint and
 * tools, so at runtime the values are plain Ints.
 */
package com.pellano.besticky.billing

import androidx.annotation.IntDef

@IntDef(
        BillingState.STATE_NOT_INITIALISED,
        BillingState.STATE_OK_READY,
        BillingState.STATE_DISCONNECTED,
        BillingState.STATE_PREPARING,
        BillingState.STATE_ERROR,
        BillingState.STATE_ERROR_OFFLINE
)
@Retention(AnnotationRetention.SOURCE)
annotation class BillingState {
    companion object {
        const val STATE_NOT_INITIALISED = -1
        const val STATE_OK_READY = 1
        const val STATE_DISCONNECTED = 0
        const val STATE_PREPARING = 2
        const val STATE_ERROR = 3
        const val STATE_ERROR_OFFLINE = 4
    }
}
