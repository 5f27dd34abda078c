// Stand-in for the Qonversion SDK's attribution providers (its AAR can't be had here; see Qonversion). Only the one the app uses.
package com.qonversion.android.sdk.dto

enum class QAttributionProvider { AppsFlyer }
