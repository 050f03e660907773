/*
 * Converts UserModemData to and from a JSON object with the keys IsOnPlant and AccountType,
 * reading each field through a Moshi adapter that is obtained once, when the adapter is
 * constructed. fromJson accepts the keys in any order and skips unknown ones. It then builds the
 * object through a reflected constructor that takes a bitmask saying which arguments were
 * supplied. toJson writes both keys in a fixed order, and the looked-up constructor is cached in a
 * volatile field shared by all calls.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserModemDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserModemData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("IsOnPlant", "AccountType")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isOnPlant")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "accountType")

  @Volatile
  private var constructorRef: Constructor<UserModemData>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("UserModemData").append(')') }

  override fun fromJson(reader: JsonReader): UserModemData? {
    var isOnPlant: Boolean? = null
    var accountType: String? = null
    // Starts with every bit set, which by Kotlin's default-argument convention asks the
    // constructor to use the default for each parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null for IsOnPlant throws here rather than leaving the field unset.
            isOnPlant = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isOnPlant",
                "IsOnPlant", reader)
        }
        1 -> {
            accountType = nullableStringAdapter.fromJson(reader)
            // Clearing bit 1 marks accountType as supplied, even when its JSON value is null; for
            // example, -1 becomes -3.
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("DEPRECATION")
    val localConstructor = constructorRef ?:
        UserModemData::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // IsOnPlant has no bit in the mask, so a missing key throws; the trailing null fills the
    // marker parameter.
    return localConstructor.newInstance(
        isOnPlant ?: throw Util.missingProperty("isOnPlant", "IsOnPlant", reader),
        accountType,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: UserModemData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("IsOnPlant")
    booleanAdapter.toJson(writer, value.isOnPlant)
    writer.name("AccountType")
    nullableStringAdapter.toJson(writer, value.accountType)
    writer.endObject()
  }
}
