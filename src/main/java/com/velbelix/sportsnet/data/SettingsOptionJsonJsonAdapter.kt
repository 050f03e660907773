/*
 * Converts SettingsOptionJson to and from a JSON object with the keys "title" and "urlString",
 * using one Moshi String adapter for both values. Parsing matches each name by its index in the
 * options table, skips unknown keys, and rejects a null or absent value for either key. Writing
 * always emits both keys in a fixed order.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SettingsOptionJsonJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SettingsOptionJson>() {
    /**
     * Index order matters: 0 is "title" and 1 is "urlString", matching the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("title", "urlString")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "title")

    override fun toString(): String = "GeneratedJsonAdapter(SettingsOptionJson)"

    override fun fromJson(reader: JsonReader): SettingsOptionJson {
        var title: String? = null
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                    "title", reader)
                // The JSON key "urlString" fills the url property, so the error names both.
                1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url",
                    "urlString", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked only after the whole object is read; for example, {"title":"A"}
        // throws missingProperty for url here.
        return SettingsOptionJson(
                title = title ?: throw Util.missingProperty("title", "title", reader),
                url = url ?: throw Util.missingProperty("url", "urlString", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SettingsOptionJson?) {
        // Null is rejected, so callers must wrap this adapter with nullSafe to write nullable
        // values.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("urlString")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
}
