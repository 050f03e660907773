/*
 * Reads and writes VodFeedJson as a JSON object with the keys "title" and "items", mapping "items"
 * to vodList. fromJson walks the object once, accepts keys in any order, skips unknown ones and
 * then requires both fields. toJson always writes both keys, title first. The list adapter is
 * requested for a parameterized List<VodJson> type, so Moshi resolves the element adapter.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class VodFeedJsonJsonAdapter(moshi: Moshi) : JsonAdapter<VodFeedJson>() {
  /**
   * Indices match the when branches in fromJson: 0 for title and 1 for items.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("title", "items")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val listOfVodJsonAdapter: JsonAdapter<List<VodJson>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, VodJson::class.java), emptySet(),
      "vodList")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("VodFeedJson").append(')') }

  /**
   * The return type is non-nullable, so missing keys or JSON nulls throw instead of yielding null.
   */
  override fun fromJson(reader: JsonReader): VodFeedJson {
    var title: String? = null
    var vodList: List<VodJson>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null throws unexpectedNull, while a missing key is caught after the loop by
        // missingProperty; if a key repeats, the last value wins.
        0 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        1 -> vodList = listOfVodJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vodList",
            "items", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return VodFeedJson(
        title ?: throw Util.missingProperty("title", "title", reader),
        vodList ?: throw Util.missingProperty("vodList", "items", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: VodFeedJson?) {
    // Null values are rejected, so nullable callers must wrap this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("items")
    listOfVodJsonAdapter.toJson(writer, value.vodList)
    writer.endObject()
  }
}
