/*
 * Converts RecentScheduledPrograms to and from a JSON object with the keys onNow, upNext and
 * upNext2. All three fields share one ScheduledProgramJson adapter from Moshi, so that adapter
 * decides each program's nested format. fromJson collects the values in locals and builds the
 * object only after the whole JSON object is read. toJson writes all three fields in a fixed
 * order.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RecentScheduledProgramsJsonAdapter(moshi: Moshi) : JsonAdapter<RecentScheduledPrograms>() {
    private val options: JsonReader.Options = JsonReader.Options.of("onNow", "upNext", "upNext2")

    /**
     * One adapter serves all three fields because they share a type.
     */
    private val scheduledProgramJsonAdapter: JsonAdapter<ScheduledProgramJson> =
        moshi.adapter(ScheduledProgramJson::class.java, emptySet(), "onNow")

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("RecentScheduledPrograms").append(')')
    }

    override fun fromJson(reader: JsonReader): RecentScheduledPrograms {
        var onNow: ScheduledProgramJson? = null
        var upNext: ScheduledProgramJson? = null
        var upNext2: ScheduledProgramJson? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The indices follow the options order; a JSON null for any of the three fails at
                // once, since none is nullable.
                0 -> onNow = scheduledProgramJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("onNow",
                    "onNow", reader)
                1 -> upNext = scheduledProgramJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("upNext",
                    "upNext", reader)
                2 -> upNext2 = scheduledProgramJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("upNext2",
                    "upNext2", reader)
                -1 -> {
                    // Skipping both the name and the value of an unknown key keeps the reader
                    // aligned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are caught only here, after endObject; for example, a response with only
        // onNow and upNext throws missingProperty for upNext2.
        return RecentScheduledPrograms(
            onNow = onNow ?: throw Util.missingProperty("onNow", "onNow", reader),
            upNext = upNext ?: throw Util.missingProperty("upNext", "upNext", reader),
            upNext2 = upNext2 ?: throw Util.missingProperty("upNext2", "upNext2", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: RecentScheduledPrograms?) {
        // Null input is rejected instead of being written as a JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("onNow")
        scheduledProgramJsonAdapter.toJson(writer, value.onNow)
        writer.name("upNext")
        scheduledProgramJsonAdapter.toJson(writer, value.upNext)
        writer.name("upNext2")
        scheduledProgramJsonAdapter.toJson(writer, value.upNext2)
        writer.endObject()
    }
}
