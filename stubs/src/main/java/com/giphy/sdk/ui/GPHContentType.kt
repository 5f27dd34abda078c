// Stand-in for the Giphy UI SDK's content types (see Giphy.kt): the ones GiphyActivity names.
package com.giphy.sdk.ui

enum class GPHContentType {
    gif, sticker, text, emoji
}
