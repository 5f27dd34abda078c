/*
 * Bound to one pack row: when a file load reports FINISHED, it redraws that row by its stored
 * position. The path and all other states are ignored.
 */
package com.pellano.besticky.ui.screen_main.prepared

import com.pellano.besticky.loader.LoaderPreparedContent
import com.pellano.besticky.loader.State

class EventReceiverP(
    private val adapter: PreparedPacksAdapter,
    private val position: Int
) : LoaderPreparedContent.OnFileStateListener {
    override fun onFileState(path: String, state: State) {
        if (state == State.FINISHED) adapter.notifyItemChanged(position)
    }
}
