/*
 * Reads and writes VodJson as a JSON object with Moshi, mapping the JSON keys "videoURL" and
 * "protected" to oldUrl and isProtected. fromJson walks the object's names, keeps each value in a
 * nullable local, and builds VodJson only after the object ends. toJson writes all eight keys in a
 * fixed order.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VodJsonJsonAdapter(
  moshi: Moshi
) : JsonAdapter<VodJson>() {
  /**
   * Each name's index here is the when branch in fromJson that handles it, so this list and those
   * branches must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "description", "thumbnail",
      "videoURL", "link", "date", "protected", "pid")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "thumbnail")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isProtected")

  /**
   * 29 is the exact length of "GeneratedJsonAdapter(VodJson)".
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("VodJson").append(')') }

  override fun fromJson(reader: JsonReader): VodJson {
    var title: String? = null
    var description: String? = null
    var thumbnail: String? = null
    var oldUrl: String? = null
    var link: String? = null
    var date: String? = null
    var isProtected: Boolean? = null
    var pid: String? = null
    reader.beginObject()
    // Keys may arrive in any order, and if a key repeats, the last value wins.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a required field fails at once, and the error names both the property
        // and its JSON key.
        0 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        1 -> description = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("description", "description", reader)
        // For thumbnail and oldUrl, an absent key and a JSON null both leave null.
        2 -> thumbnail = nullableStringAdapter.fromJson(reader)
        3 -> oldUrl = nullableStringAdapter.fromJson(reader)
        4 -> link = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("link", "link",
            reader)
        5 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
            reader)
        6 -> isProtected = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("isProtected", "protected", reader)
        7 -> pid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pid", "pid", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue skips a nested object or array whole, so the reader stays aligned on the
          // next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checks run in argument order, so only the first missing field is reported; an object lacking
    // both "date" and "pid" names date.
    return VodJson(
        title = title ?: throw Util.missingProperty("title", "title", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader),
        thumbnail = thumbnail,
        oldUrl = oldUrl,
        link = link ?: throw Util.missingProperty("link", "link", reader),
        date = date ?: throw Util.missingProperty("date", "date", reader),
        isProtected = isProtected ?: throw Util.missingProperty("isProtected", "protected", reader),
        pid = pid ?: throw Util.missingProperty("pid", "pid", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: VodJson?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys use the JSON names, so fromJson reads this output back to an equal VodJson, though
    // duration is not written.
    writer.beginObject()
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("description")
    stringAdapter.toJson(writer, value.description)
    writer.name("thumbnail")
    nullableStringAdapter.toJson(writer, value.thumbnail)
    writer.name("videoURL")
    nullableStringAdapter.toJson(writer, value.oldUrl)
    writer.name("link")
    stringAdapter.toJson(writer, value.link)
    writer.name("date")
    stringAdapter.toJson(writer, value.date)
    writer.name("protected")
    booleanAdapter.toJson(writer, value.isProtected)
    writer.name("pid")
    stringAdapter.toJson(writer, value.pid)
    writer.endObject()
  }
}
