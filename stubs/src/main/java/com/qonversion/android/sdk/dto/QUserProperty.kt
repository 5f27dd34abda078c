// Stand-in for the Qonversion SDK's user property keys (its AAR can't be had here; see Qonversion). Only the keys the app sets.
package com.qonversion.android.sdk.dto

enum class QUserProperty { CustomUserId, AppsFlyerUserId }
