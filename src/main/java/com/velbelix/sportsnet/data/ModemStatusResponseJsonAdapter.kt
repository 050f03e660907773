/*
 * Converts ModemStatusResponse to and from JSON, mapping the single key WrappedResponse onto
 * wrappedResponse and handing the nested object to Moshi's UserModemData adapter. Reading ignores
 * other keys and fails when WrappedResponse is missing or null. Writing refuses a null response.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

// ModemStatusResponseJsonAdapter, in the form Moshi codegen gives for @JsonClass on ModemStatusResponse.
class ModemStatusResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ModemStatusResponse>() {

    /**
     * selectName returns 0 for WrappedResponse and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("WrappedResponse")

    private val userModemDataAdapter: JsonAdapter<UserModemData> =
        moshi.adapter(UserModemData::class.java, emptySet(), "wrappedResponse")

    override fun toString(): String = "GeneratedJsonAdapter(ModemStatusResponse)"

    override fun fromJson(reader: JsonReader): ModemStatusResponse {
        var wrappedResponse: UserModemData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> wrappedResponse = userModemDataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("wrappedResponse", "WrappedResponse", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and its value must both be consumed so that the next hasNext and
                    // selectName see the following name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If WrappedResponse appears twice, the last value is used.
        return ModemStatusResponse(
            wrappedResponse = wrappedResponse ?: throw Util.missingProperty("wrappedResponse", "WrappedResponse", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ModemStatusResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("WrappedResponse")
        userModemDataAdapter.toJson(writer, value.wrappedResponse)
        writer.endObject()
    }
}
