/*
 * Reads and writes ProviderJson as a JSON object through Moshi. fromJson makes one pass over the
 * object's fields and matches each name against the options table by index. It keeps each value in
 * a local and builds ProviderJson only after endObject. A JSON null is rejected as soon as it is
 * read, while a missing key is reported at construction. toJson writes all six fields back in a
 * fixed order under the same JSON names, so the key "enabled" pairs with enabledString and
 * "enableInHome" with enableInHomeString.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ProviderJsonJsonAdapter(moshi: Moshi) : JsonAdapter<ProviderJson>() {
    /**
     * The position of each name here is the case number selectName returns in fromJson, so
     * reordering this list means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "applicationName", "displayName",
        "enabled", "enableInHome", "logoUrl")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Used only for enableInHome, the one field whose JSON null and absence are both accepted; its
     * result is stored without a null check.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "enableInHomeString")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ProviderJson").append(')')
    }

    override fun fromJson(reader: JsonReader): ProviderJson {
        var id: String? = null
        var applicationName: String? = null
        var displayName: String? = null
        var enabledString: String? = null
        var enableInHomeString: String? = null
        var logoUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null throws here at once, while an absent key throws later in the
                // constructor call; a key that appears twice keeps its later value.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> applicationName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("applicationName",
                    "applicationName", reader)
                2 -> displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
                    "displayName", reader)
                3 -> enabledString = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabledString",
                    "enabled", reader)
                4 -> enableInHomeString = nullableStringAdapter.fromJson(reader)
                5 -> logoUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("logoUrl", "logoUrl", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, an object without logoUrl passes the loop and then fails here with
        // missingProperty for logoUrl; only enableInHomeString may stay null.
        return ProviderJson(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            applicationName = applicationName ?: throw Util.missingProperty("applicationName", "applicationName",
                reader),
            displayName = displayName ?: throw Util.missingProperty("displayName", "displayName", reader),
            enabledString = enabledString ?: throw Util.missingProperty("enabledString", "enabled", reader),
            enableInHomeString = enableInHomeString,
            logoUrl = logoUrl ?: throw Util.missingProperty("logoUrl", "logoUrl", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ProviderJson?) {
        // Null input is rejected rather than written as a JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("applicationName")
        stringAdapter.toJson(writer, value.applicationName)
        writer.name("displayName")
        stringAdapter.toJson(writer, value.displayName)
        writer.name("enabled")
        stringAdapter.toJson(writer, value.enabledString)
        writer.name("enableInHome")
        nullableStringAdapter.toJson(writer, value.enableInHomeString)
        writer.name("logoUrl")
        stringAdapter.toJson(writer, value.logoUrl)
        writer.endObject()
    }
}
