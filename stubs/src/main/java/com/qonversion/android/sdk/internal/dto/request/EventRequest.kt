// Stand-in for the Qonversion SDK's internal event request, for the app's re-declared EventRequestJsonAdapter
// (the SDK's AAR can't be had here). Kotlin, because that adapter builds it with named arguments.
package com.qonversion.android.sdk.internal.dto.request

data class EventRequest(
    val userId: String,
    val eventName: String,
    val payload: Map<String, Any>
)
