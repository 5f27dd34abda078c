// Stand-in for the Qonversion SDK's internal properties request, for the app's re-declared PropertiesRequestJsonAdapter
// (the SDK's AAR can't be had here). Kotlin, because that adapter builds it with named arguments.
package com.qonversion.android.sdk.internal.dto.request

data class PropertiesRequest(
    val accessToken: String,
    val clientUid: String?,
    val properties: Map<String, String>
)
