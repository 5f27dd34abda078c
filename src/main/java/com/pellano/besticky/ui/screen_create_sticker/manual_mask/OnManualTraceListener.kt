package com.pellano.besticky.ui.screen_create_sticker.manual_mask

/**
 * Progress of a manual trace: started, released away from the start point, closed onto the start
 * point, or abandoned.
 */
interface OnManualTraceListener {
    fun onStartManualTrace()
    fun onStopManualTrace()
    fun onEndManualTrace()
    fun onCancelManualTrace()
}
