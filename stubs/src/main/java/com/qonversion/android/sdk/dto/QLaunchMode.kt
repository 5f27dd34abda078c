// Stand-in for the Qonversion SDK's launch mode (its AAR can't be had here; see Qonversion). Only the mode the app uses.
package com.qonversion.android.sdk.dto

enum class QLaunchMode { Analytics }
