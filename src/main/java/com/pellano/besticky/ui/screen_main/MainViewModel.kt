/*
 * Main-screen state shared by fragments through activityViewModels, so it outlives their views:
 * saved list scroll offsets, the selected tab and a prebuilt analytics event.
 */
package com.pellano.besticky.ui.screen_main

import androidx.lifecycle.ViewModel

import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.ui.screen_main.prepared.TabsBarView

class MainViewModel : ViewModel() {
    val id = "id: " + System.currentTimeMillis()

    /**
     * Pixel offset summed from onScrolled deltas of the animated list.
     */
    var animScroll = 0
    var staticScroll = 0

    var telegramRequest = false

    var userPackId: String? = null

    val openPhotoEvent = Analytic.EventBuilder("open_photo")

    var selectedTab: TabsBarView.Tab = TabsBarView.Tab.ANIMATED

    public override fun onCleared() {
    }
}
