/*
 * Converts EventRequest to and from a JSON object whose keys are user, event and payload. Reading
 * gathers each key into a local nullable and builds the request only once the object is closed, so
 * key order in the input does not matter. Writing emits all three keys in a fixed order. One
 * string adapter serves both the user ID and the event name.
 */
package com.qonversion.android.sdk.internal.dto.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventRequestJsonAdapter(moshi: Moshi) : JsonAdapter<EventRequest>() {
    /**
     * selectName returns a name's position in this list, so the when branches 0, 1 and 2 below
     * depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user", "event", "payload")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "userId")
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "payload")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("EventRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): EventRequest {
        var userId: String? = null
        var eventName: String? = null
        var payload: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected here, separately from a key that is absent,
                // which is caught when the request is built.
                0 -> userId =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user", reader)
                1 -> eventName =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventName", "event", reader)
                2 -> payload =
                    mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("payload", "payload", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well keeps the reader positioned at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key missing from the JSON throws here, and a key that repeats keeps its last value.
        return EventRequest(
            userId = userId ?: throw Util.missingProperty("userId", "user", reader),
            eventName = eventName ?: throw Util.missingProperty("eventName", "event", reader),
            payload = payload ?: throw Util.missingProperty("payload", "payload", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: EventRequest?) {
        // Null is not written as JSON null here, so callers that need that must wrap the adapter
        // with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        stringAdapter.toJson(writer, value.userId)
        writer.name("event")
        stringAdapter.toJson(writer, value.eventName)
        writer.name("payload")
        mapOfStringAnyAdapter.toJson(writer, value.payload)
        writer.endObject()
    }
}
