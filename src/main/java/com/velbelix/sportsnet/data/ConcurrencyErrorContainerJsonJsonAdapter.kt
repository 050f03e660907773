/*
 * Converts a JSON object with the keys associatedAdvice and obligations to and from a
 * ConcurrencyErrorContainerJson. The first list goes through a Moshi adapter for
 * ConcurrencyErrorJson elements and the second through one for untyped values. fromJson reads the
 * keys in any order into two nullable locals and builds the object only after the whole JSON
 * object is consumed. toJson writes both keys back in a fixed order.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ConcurrencyErrorContainerJsonJsonAdapter(moshi: Moshi) : JsonAdapter<ConcurrencyErrorContainerJson>() {
    /**
     * Each option's index matches a branch in fromJson: 0 is associatedAdvice and 1 is
     * obligations.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("associatedAdvice", "obligations")

    private val listOfConcurrencyErrorJsonAdapter: JsonAdapter<List<ConcurrencyErrorJson>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ConcurrencyErrorJson::class.java),
            emptySet(), "associatedAdvice")

    private val listOfAnyAdapter: JsonAdapter<List<Any>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java), emptySet(), "obligations")

    /**
     * Capacity 51 is the exact length of the result: 21 characters of prefix, 29 for the type name
     * and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("ConcurrencyErrorContainerJson").append(')')
    }

    override fun fromJson(reader: JsonReader): ConcurrencyErrorContainerJson {
        var associatedAdvice: List<ConcurrencyErrorJson>? = null
        var obligations: List<Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key whose value is an explicit JSON null fails here at once, and a repeated
                // key overwrites the earlier value.
                0 -> associatedAdvice = listOfConcurrencyErrorJsonAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("associatedAdvice", "associatedAdvice", reader)
                1 -> obligations = listOfAnyAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("obligations", "obligations", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are caught only here, after endObject, so an empty object fails on
        // associatedAdvice first.
        return ConcurrencyErrorContainerJson(
            associatedAdvice = associatedAdvice ?: throw Util.missingProperty("associatedAdvice",
                "associatedAdvice", reader),
            obligations = obligations ?: throw Util.missingProperty("obligations", "obligations", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ConcurrencyErrorContainerJson?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("associatedAdvice")
        listOfConcurrencyErrorJsonAdapter.toJson(writer, value.associatedAdvice)
        writer.name("obligations")
        listOfAnyAdapter.toJson(writer, value.obligations)
        writer.endObject()
    }
}
