// Stand-in for the Giphy UI SDK's themes (see com/giphy/sdk/ui/Giphy.kt).
package com.giphy.sdk.ui.themes

enum class GPHTheme {
    Light
}
