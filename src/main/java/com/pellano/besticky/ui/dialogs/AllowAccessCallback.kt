/*
 * Receives the access dialog's cancel and open-settings choices; the host context implements it.
 */
package com.pellano.besticky.ui.dialogs

interface AllowAccessCallback {
    fun onCancelRequest()
    fun onOpenSettings()
}
