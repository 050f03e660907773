/*
 * Converts one scheduled program between a JSON object and ScheduledProgramJson. Three adapters
 * from the Moshi instance handle the values: one for required strings, one for nullable strings
 * and one for LocalDateTime. fromJson gathers each known key into a local and skips unknown keys.
 * It then builds the object and fails for any required field that is absent or null; only
 * description and flair may be missing or null. toJson writes all eight keys in one fixed order.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.LocalDateTime

class ScheduledProgramJsonJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduledProgramJson>() {

    /**
     * A name's position in this list is the index selectName returns, so the when branches 0 to 7
     * must follow the same order; inserting a name here shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("title", "description", "flair",
        "startTime", "endTime","programType", "programTmsId", "seriesTmsId")

    /**
     * Shared by title, programType, programTmsId and seriesTmsId; the "title" label names only the
     * first of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "title")

    /**
     * Same String type as stringAdapter but typed nullable; used only for description and flair,
     * which carry no null check.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "description")

    /**
     * Serves both startTime and endTime, so the text format accepted for both depends on the
     * LocalDateTime adapter registered with the Moshi instance.
     */
    private val localDateTimeAdapter: JsonAdapter<LocalDateTime> = moshi.adapter(LocalDateTime::class.java,
        emptySet(), "startTime")

    override fun toString(): String {
        val sb =
            StringBuilder(42)
        sb.append("GeneratedJsonAdapter(").append("ScheduledProgramJson").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ScheduledProgramJson {
        // Every local starts null, so after the loop a null required field means its key never
        // appeared.
        var title: String? = null
        var description: String? = null
        var flair: String? = null
        var startTime: LocalDateTime? = null
        var endTime: LocalDateTime? = null
        var programType: String? = null
        var programTmsId: String? = null
        var seriesTmsId: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    title = stringAdapter.fromJson(reader)
                    if (title == null) {
                        throw Util.unexpectedNull("title", "title", reader)
                    }
                }
                1 -> {
                    // Without a null check, both "description": null and a missing key leave
                    // description null.
                    description = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    flair = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    // A null start or end time is rejected as soon as it is read, before the
                    // remaining keys are parsed.
                    startTime = localDateTimeAdapter.fromJson(reader)
                    if (startTime == null) {
                        throw Util.unexpectedNull("startTime", "startTime", reader)
                    }
                }
                4 -> {
                    endTime = localDateTimeAdapter.fromJson(reader)
                    if (endTime == null) {
                        throw Util.unexpectedNull("endTime", "endTime", reader)
                    }
                }
                5 -> {
                    programType = stringAdapter.fromJson(reader)
                    if (programType == null) {
                        throw Util.unexpectedNull("programType", "programType", reader)
                    }
                }
                6 -> {
                    programTmsId = stringAdapter.fromJson(reader)
                    if (programTmsId == null) {
                        throw Util.unexpectedNull("programTmsId", "programTmsId", reader)
                    }
                }
                7 -> {
                    seriesTmsId = stringAdapter.fromJson(reader)
                    if (seriesTmsId == null) {
                        throw Util.unexpectedNull("seriesTmsId", "seriesTmsId",
                            reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // endObject must follow the loop so the reader is positioned past this object for the
        // enclosing list adapter.
        reader.endObject()

        // Required fields are checked in argument order, so when title and startTime are both
        // missing the error names title. Example: an object with every key except seriesTmsId
        // throws only at the last argument.
        return ScheduledProgramJson(title = title ?: throw Util.missingProperty("title", "title", reader),
            description = description,
            flair = flair,
            startTime = startTime ?: throw Util.missingProperty("startTime", "startTime", reader),
            endTime = endTime ?: throw Util.missingProperty("endTime", "endTime", reader),
            programType =  programType ?: throw Util.missingProperty("programType", "programType", reader),
            programTmsId = programTmsId ?: throw Util.missingProperty("programTmsId", "programTmsId", reader),
            seriesTmsId = seriesTmsId ?: throw Util.missingProperty("seriesTmsId", "seriesTmsId", reader))
    }

    /**
     * A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: ScheduledProgramJson?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written in the same order as the options list, and the optional ones are passed
        // through the nullable adapter even when null.
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("flair")
        nullableStringAdapter.toJson(writer, value.flair)
        writer.name("startTime")
        localDateTimeAdapter.toJson(writer, value.startTime)
        writer.name("endTime")
        localDateTimeAdapter.toJson(writer, value.endTime)
        writer.name("programType")
        stringAdapter.toJson(writer, value.programType)
        writer.name("programTmsId")
        stringAdapter.toJson(writer, value.programTmsId)
        writer.name("seriesTmsId")
        stringAdapter.toJson(writer, value.seriesTmsId)
        writer.endObject()
    }
}
