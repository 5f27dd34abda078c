/*
 * Callback pair reporting when a toolbar closes or opens.
 */
package com.pellano.besticky.ui.screen_create_sticker

interface OnToolbarListener{
    fun onToolbarClosed()
    fun onToolbarOpened()
}
