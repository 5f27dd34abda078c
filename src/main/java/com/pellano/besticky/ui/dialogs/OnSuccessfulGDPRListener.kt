/*
 * Single-method callback interface whose implementers receive onConfirmGDPR with no arguments.
 */
package com.pellano.besticky.ui.dialogs

interface OnSuccessfulGDPRListener {
    fun onConfirmGDPR()
}
