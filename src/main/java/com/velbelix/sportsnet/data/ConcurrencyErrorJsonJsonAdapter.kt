/*
 * Converts a JSON object with eight fixed keys to and from a ConcurrencyErrorJson. fromJson
 * matches each key against a prebuilt option list and reads its value into a nullable local with
 * one of four Moshi adapters. Unknown keys are skipped. Once the object is closed, fromJson builds
 * the data class and fails on any field still null. toJson writes all eight keys in constructor
 * order, so the output shape does not depend on the input order.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ConcurrencyErrorJsonJsonAdapter(moshi: Moshi) : JsonAdapter<ConcurrencyErrorJson>() {
    /**
     * The position of each name is the index that selectName returns, so this order must stay in
     * step with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "message", "policyName", "conflicts",
        "ruleName", "threshold", "attribute", "scope")

    /**
     * This one String adapter is shared by all five string fields, not only by type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

    /**
     * Reads whatever JSON value appears, so conflicts may hold a map, list, string, number or
     * boolean.
     */
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "conflicts")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "threshold")

    private val listOfAnyAdapter: JsonAdapter<List<Any>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java), emptySet(), "scope")

    /**
     * Capacity 42 equals the result length: 21 prefix characters, 20 for the type name and 1
     * closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("ConcurrencyErrorJson").append(')')
    }

    override fun fromJson(reader: JsonReader): ConcurrencyErrorJson {
        var type: String? = null
        var message: String? = null
        var policyName: String? = null
        var conflicts: Any? = null
        var ruleName: String? = null
        var threshold: Int? = null
        var attribute: String? = null
        var scope: List<Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present key with a JSON null value fails here at once with its JSON path, and
                // if a key repeats, its last value wins.
                0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
                    reader)
                2 -> policyName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("policyName",
                    "policyName", reader)
                3 -> conflicts = anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conflicts", "conflicts",
                    reader)
                4 -> ruleName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ruleName", "ruleName",
                    reader)
                // threshold is held as a nullable Int so that a missing key can be told apart from
                // a value of zero.
                5 -> threshold = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("threshold", "threshold",
                    reader)
                6 -> attribute = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("attribute", "attribute",
                    reader)
                7 -> scope = listOfAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scope", "scope", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName and skipValue drop both halves of an unrecognised pair, which
                    // leaves the reader at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are detected only here, after the object is fully read, and the first null
        // field in this order is the one reported.
        return ConcurrencyErrorJson(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            message = message ?: throw Util.missingProperty("message", "message", reader),
            policyName = policyName ?: throw Util.missingProperty("policyName", "policyName", reader),
            conflicts = conflicts ?: throw Util.missingProperty("conflicts", "conflicts", reader),
            ruleName = ruleName ?: throw Util.missingProperty("ruleName", "ruleName", reader),
            threshold = threshold ?: throw Util.missingProperty("threshold", "threshold", reader),
            attribute = attribute ?: throw Util.missingProperty("attribute", "attribute", reader),
            scope = scope ?: throw Util.missingProperty("scope", "scope", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ConcurrencyErrorJson?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight fields are always written, because each is non-null in the data class.
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("policyName")
        stringAdapter.toJson(writer, value.policyName)
        writer.name("conflicts")
        anyAdapter.toJson(writer, value.conflicts)
        writer.name("ruleName")
        stringAdapter.toJson(writer, value.ruleName)
        writer.name("threshold")
        intAdapter.toJson(writer, value.threshold)
        writer.name("attribute")
        stringAdapter.toJson(writer, value.attribute)
        writer.name("scope")
        listOfAnyAdapter.toJson(writer, value.scope)
        writer.endObject()
    }
}
