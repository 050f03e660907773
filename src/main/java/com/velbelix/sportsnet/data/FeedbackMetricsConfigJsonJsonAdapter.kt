/*
 * Converts FeedbackMetricsConfigJson to and from a JSON object with six keys, where some JSON keys
 * differ from the Kotlin property names: "disabled" is promptUserDisabled, "scoreResetVersion" is
 * versionReset and "values" is feedbackMetricsMap. Reading matches each key against the options
 * table, hands the value to the adapter for its type and keeps it in a local. The object is built
 * only after the whole JSON object is read. Writing emits all six keys in the same order using the
 * same JSON names, so output from toJson can be read back by fromJson.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FeedbackMetricsConfigJsonJsonAdapter(moshi: Moshi) : JsonAdapter<FeedbackMetricsConfigJson>() {
    /**
     * The order of these names fixes the indices returned by selectName, so branches 0 to 5 in
     * fromJson must stay in the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("disabled", "jotFormUrl", "scoreResetVersion", "thresholdNegative", "thresholdPositive", "values")

    /**
     * The third argument is the Kotlin property name, not the JSON key.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "promptUserDisabled")

    /**
     * Shared by two properties: jotFormUrl and versionReset.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "jotFormUrl")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "thresholdNegative")

    private val feedbackMetricsMapJsonAdapter: JsonAdapter<FeedbackMetricsMapJson> = moshi.adapter(FeedbackMetricsMapJson::class.java, emptySet(), "feedbackMetricsMap")

    override fun toString(): String = buildString(47) { append("GeneratedJsonAdapter(").append("FeedbackMetricsConfigJson").append(')') }

    override fun fromJson(reader: JsonReader): FeedbackMetricsConfigJson {
        // Each local stays null until its key is read, which lets the end of fromJson tell a
        // missing key from a present one.
        var promptUserDisabled: Boolean? = null
        var jotFormUrl: String? = null
        var versionReset: String? = null
        var thresholdNegative: Int? = null
        var thresholdPositive: Int? = null
        var feedbackMetricsMap: FeedbackMetricsMapJson? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A key that is present with a JSON null fails at once with unexpectedNull. A key
                // that is left out fails later with missingProperty.
                0 -> promptUserDisabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("promptUserDisabled", "disabled", reader)
                1 -> jotFormUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jotFormUrl", "jotFormUrl", reader)
                2 -> versionReset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionReset", "scoreResetVersion", reader)
                3 -> thresholdNegative = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("thresholdNegative", "thresholdNegative", reader)
                4 -> thresholdPositive = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("thresholdPositive", "thresholdPositive", reader)
                5 -> feedbackMetricsMap = feedbackMetricsMapJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("feedbackMetricsMap", "values", reader)
            }
        }
        reader.endObject()
        // For example, {"disabled":false} alone gets past endObject but throws missingProperty for
        // jotFormUrl, the first absent property checked here.
        return FeedbackMetricsConfigJson(
            promptUserDisabled = promptUserDisabled ?: throw Util.missingProperty("promptUserDisabled", "disabled", reader),
            jotFormUrl = jotFormUrl ?: throw Util.missingProperty("jotFormUrl", "jotFormUrl", reader),
            versionReset = versionReset ?: throw Util.missingProperty("versionReset", "scoreResetVersion", reader),
            thresholdNegative = thresholdNegative ?: throw Util.missingProperty("thresholdNegative", "thresholdNegative", reader),
            thresholdPositive = thresholdPositive ?: throw Util.missingProperty("thresholdPositive", "thresholdPositive", reader),
            feedbackMetricsMap = feedbackMetricsMap ?: throw Util.missingProperty("feedbackMetricsMap", "values", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: FeedbackMetricsConfigJson?) {
        // A null config is rejected. Callers must wrap the adapter with nullSafe() to write null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("disabled")
        booleanAdapter.toJson(writer, value.promptUserDisabled)
        writer.name("jotFormUrl")
        stringAdapter.toJson(writer, value.jotFormUrl)
        writer.name("scoreResetVersion")
        stringAdapter.toJson(writer, value.versionReset)
        writer.name("thresholdNegative")
        intAdapter.toJson(writer, value.thresholdNegative)
        writer.name("thresholdPositive")
        intAdapter.toJson(writer, value.thresholdPositive)
        writer.name("values")
        feedbackMetricsMapJsonAdapter.toJson(writer, value.feedbackMetricsMap)
        writer.endObject()
    }
}
