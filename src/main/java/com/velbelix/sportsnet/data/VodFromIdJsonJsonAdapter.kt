/*
 * Converts VodFromIdJson to and from JSON with Moshi. fromJson matches each key against a fixed
 * name table and copies the value into a local variable. Only after the closing brace does it
 * build the object. It throws JsonDataException when categories, id, openAccess or title is absent
 * or explicitly null. Keys it does not know are skipped. toJson writes all thirteen properties in
 * a fixed order. The per-type adapters are fetched from the Moshi instance once, at construction,
 * and reused on every call.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class VodFromIdJsonJsonAdapter(moshi: Moshi) : JsonAdapter<VodFromIdJson>() {
  /**
   * The position of each name here is the index that selectName returns in fromJson. For example,
   * 0 is authorFriendlyName and 12 is userCreatedItem, so reordering this list would send values
   * to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("authorFriendlyName", "brandId",
      "categories", "description", "duration", "id", "openAccess", "programId", "taxonomyType",
      "thumbnail", "title", "uploadDate", "userCreatedItem")

  /**
   * One adapter instance serves all five nullable string properties, for reading and for writing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "authorFriendlyName")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "categories")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "duration")

  /**
   * Used for id and title. A null from it is turned into an error by the caller rather than
   * stored.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "openAccess")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(),
      "uploadDate")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "userCreatedItem")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("VodFromIdJson").append(')') }

  override fun fromJson(reader: JsonReader): VodFromIdJson {
    var authorFriendlyName: String? = null
    var brandId: String? = null
    var categories: List<String>? = null
    var description: String? = null
    var duration: Double? = null
    var id: String? = null
    var openAccess: Boolean? = null
    var programId: String? = null
    var taxonomyType: String? = null
    var thumbnail: String? = null
    var title: String? = null
    var uploadDate: Long? = null
    var userCreatedItem: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matched index, or -1 for a key not in options. If a key appears
      // twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> authorFriendlyName = nullableStringAdapter.fromJson(reader)
        1 -> brandId = nullableStringAdapter.fromJson(reader)
        // An explicit null throws here at once. A missing key is caught only after the loop, by
        // missingProperty. So {"id":"7","title":"T","openAccess":true} fails for categories after
        // the whole object has been read.
        2 -> categories = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories", "categories", reader)
        3 -> description = nullableStringAdapter.fromJson(reader)
        // An absent key and an explicit null both leave duration null, so the two cases cannot be
        // told apart afterwards.
        4 -> duration = nullableDoubleAdapter.fromJson(reader)
        5 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        6 -> openAccess = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("openAccess",
            "openAccess", reader)
        7 -> programId = nullableStringAdapter.fromJson(reader)
        8 -> taxonomyType = nullableStringAdapter.fromJson(reader)
        9 -> thumbnail = nullableStringAdapter.fromJson(reader)
        10 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        11 -> uploadDate = nullableLongAdapter.fromJson(reader)
        12 -> userCreatedItem = nullableBooleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested objects or arrays, so the
          // reader is left at the next key.
          reader.skipValue()
        }
      }
    }
    // The object must be closed before returning, so that the reader is positioned correctly for
    // whatever the caller reads next.
    reader.endObject()
    return VodFromIdJson(
        authorFriendlyName = authorFriendlyName,
        brandId = brandId,
        categories = categories ?: throw Util.missingProperty("categories", "categories", reader),
        description = description,
        duration = duration,
        id = id ?: throw Util.missingProperty("id", "id", reader),
        openAccess = openAccess ?: throw Util.missingProperty("openAccess", "openAccess", reader),
        programId = programId,
        taxonomyType = taxonomyType,
        thumbnail = thumbnail,
        title = title ?: throw Util.missingProperty("title", "title", reader),
        uploadDate = uploadDate,
        userCreatedItem = userCreatedItem
    )
  }

  /**
   * Only a non-null value is accepted. Callers that may pass null must wrap this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: VodFromIdJson?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null properties still go through their adapters. Whether the key and a null value are
    // emitted then depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("authorFriendlyName")
    nullableStringAdapter.toJson(writer, value.authorFriendlyName)
    writer.name("brandId")
    nullableStringAdapter.toJson(writer, value.brandId)
    writer.name("categories")
    listOfStringAdapter.toJson(writer, value.categories)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value.description)
    writer.name("duration")
    nullableDoubleAdapter.toJson(writer, value.duration)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("openAccess")
    booleanAdapter.toJson(writer, value.openAccess)
    writer.name("programId")
    nullableStringAdapter.toJson(writer, value.programId)
    writer.name("taxonomyType")
    nullableStringAdapter.toJson(writer, value.taxonomyType)
    writer.name("thumbnail")
    nullableStringAdapter.toJson(writer, value.thumbnail)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("uploadDate")
    nullableLongAdapter.toJson(writer, value.uploadDate)
    writer.name("userCreatedItem")
    nullableBooleanAdapter.toJson(writer, value.userCreatedItem)
    writer.endObject()
  }
}
