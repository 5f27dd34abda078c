/*
 * Converts PropertiesRequest to and from a JSON object keyed access_token, q_uid and properties.
 * Reading fills local nullables in any key order and builds the request after the object ends.
 * Writing emits the keys in a fixed order. The access token and the properties map must be present
 * and non-null, while q_uid may be null or absent.
 */
package com.qonversion.android.sdk.internal.dto.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class PropertiesRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PropertiesRequest>() {
    /**
     * selectName returns a name's position in this list, which matches the branch numbers in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "q_uid", "properties")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "accessToken")
    /**
     * A second adapter for the same String type accepts JSON null, and only clientUid uses it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "clientUid")
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "properties")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("PropertiesRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): PropertiesRequest {
        var accessToken: String? = null
        var clientUid: String? = null
        var properties: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> accessToken =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken", "access_token", reader)
                // There is no null check, so an explicit null and a missing q_uid both leave
                // clientUid null.
                1 -> clientUid = nullableStringAdapter.fromJson(reader)
                2 -> properties =
                    mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("properties", "properties", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing access_token or properties throws here, while clientUid has no such check.
        return PropertiesRequest(
            accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
            clientUid = clientUid,
            properties = properties ?: throw Util.missingProperty("properties", "properties", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PropertiesRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        stringAdapter.toJson(writer, value.accessToken)
        writer.name("q_uid")
        // Unlike the other two fields, a null clientUid goes through an adapter that accepts it,
        // so writing does not fail.
        nullableStringAdapter.toJson(writer, value.clientUid)
        writer.name("properties")
        mapOfStringStringAdapter.toJson(writer, value.properties)
        writer.endObject()
    }
}
