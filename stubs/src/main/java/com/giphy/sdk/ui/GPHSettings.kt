// Stand-in for the Giphy UI SDK's picker settings (see Giphy.kt): the fields GiphyActivity sets.
package com.giphy.sdk.ui

import com.giphy.sdk.ui.themes.GPHTheme

class GPHSettings {
    var theme: GPHTheme = GPHTheme.Light
    var mediaTypeConfig: Array<GPHContentType> = arrayOf(GPHContentType.gif)
    var showConfirmationScreen = false
    var stickerColumnCount = 3
}
