package com.pellano.besticky.ui.dialogs

/**
 * Interface definition for a callback to be invoked when info item is selected
 */
interface OnInfoItemClickListener {
    /**
     * id is the row position, matched against RATE_THE_APP through PRIVACY_POLICY.
     */
    fun onInfoItemSelected(id: Int)
}
