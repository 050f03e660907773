/*
 * Reads and writes the JSON object that wraps a list of scheduled programs under the single key
 * "programs". Elements are handled by a list adapter obtained from the Moshi instance. fromJson
 * walks the object's keys, keeps the "programs" value and skips every other key. It fails if that
 * key is absent or holds null. toJson writes the same one-key object back.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ScheduledProgramJsonHolderJsonAdapter(moshi: Moshi) :
    JsonAdapter<ScheduledProgramJsonHolder>() {

    /**
     * selectName returns 0 when the next key is "programs" and -1 for any other key.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("programs")

    /**
     * Requesting List<ScheduledProgramJson> makes Moshi combine its collection adapter with the
     * element adapter, so each array entry is read by the ScheduledProgramJson adapter.
     */
    private val listOfScheduledProgramJsonAdapter: JsonAdapter<List<ScheduledProgramJson>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ScheduledProgramJson::class.java),
            emptySet(), "programs")

    override fun toString(): String {
        val sb =
            StringBuilder(48)
        sb.append("GeneratedJsonAdapter(").append("ScheduledProgramJsonHolder").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ScheduledProgramJsonHolder {
        // Stays null until the key is read, so a null after the loop means "programs" never
        // appeared.
        var programs: List<ScheduledProgramJson>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    programs = listOfScheduledProgramJsonAdapter.fromJson(reader)
                    // A JSON null for "programs" is rejected here rather than becoming an empty
                    // list.
                    if (programs == null) {
                        throw Util.unexpectedNull("programs", "programs", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including a nested object or array,
                    // leaving the reader at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: {"other":1} skips "other", leaves programs null and throws a missing-property
        // error, while {"programs":[]} yields a holder with an empty list.
        return ScheduledProgramJsonHolder(programs = programs ?: throw Util.missingProperty("programs", "programs", reader))
    }

    override fun toJson(writer: JsonWriter, value: ScheduledProgramJsonHolder?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("programs")
        // The list adapter writes the array, so an empty list becomes [].
        listOfScheduledProgramJsonAdapter.toJson(writer, value.programs)
        writer.endObject()
    }
}
