/*
 * Payment kinds reported to premium-state listeners with each change.
 */
package com.pellano.besticky

enum class PaymentType {
    FREE,
    MONEY,
    TIK_TOK,
    INSTAGRAM
}
