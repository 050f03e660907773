/*
 * Converts between a JSON session object and SessionJson with Moshi. Reading matches five JSON
 * keys to constructor arguments, skips unknown keys and requires each of the five to be present
 * and non-null. Writing always emits the same five keys in a fixed order. Both directions share
 * the options table and the two delegate adapters, which are resolved once from the given Moshi.
 * The JSON names differ from the property names for stream_url, dai and drm.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SessionJsonJsonAdapter(moshi: Moshi) : JsonAdapter<SessionJson>() {

    /**
     * selectName returns the index of the key's position in this list, so stream_url is 0 and
     * drmContentId is 4; reordering these names requires renumbering the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("stream_url", "jwtToken", "dai", "drm", "drmContentId")
    /**
     * One adapter serves all three string fields, even though its label names only streamUrl.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "streamUrl")
    /**
     * Shared by both flags, dai and drm.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "isDai")

    override fun toString(): String {
        // The capacity 33 equals the 21 + 11 + 1 characters appended, so the builder never has to
        // grow.
        return StringBuilder(33).append("GeneratedJsonAdapter(").append("SessionJson")
            .append(')').toString()
    }

    override fun fromJson(reader: JsonReader): SessionJson {
        // Every local starts as null so that the checks after the loop can tell an absent key from
        // one that was read; if a key is repeated, its last value wins.
        var streamUrl: String? = null
        var jwtToken: String? = null
        var isDai: Boolean? = null
        var isDrm: Boolean? = null
        var drmContentId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names return -1; both the name and its value must be consumed, or
                    // the reader would not sit at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    streamUrl = stringAdapter.fromJson(reader)
                    // An explicit JSON null is rejected at once, unlike an absent key, which is
                    // only reported after the object ends.
                    if (streamUrl == null) {
                        throw Util.unexpectedNull("streamUrl", "stream_url", reader)
                    }
                }
                1 -> {
                    jwtToken = stringAdapter.fromJson(reader)
                    if (jwtToken == null) {
                        throw Util.unexpectedNull("jwtToken", "jwtToken", reader)
                    }
                }
                2 -> {
                    isDai = booleanAdapter.fromJson(reader)
                    if (isDai == null) {
                        throw Util.unexpectedNull("isDai", "dai", reader)
                    }
                }
                3 -> {
                    isDrm = booleanAdapter.fromJson(reader)
                    if (isDrm == null) {
                        throw Util.unexpectedNull("isDrm", "drm", reader)
                    }
                }
                4 -> {
                    drmContentId = stringAdapter.fromJson(reader)
                    if (drmContentId == null) {
                        throw Util.unexpectedNull("drmContentId", "drmContentId", reader)
                    }
                }
            }
        }
        reader.endObject()
        // These checks run in constructor order, and the first gap throws, so an object holding
        // only stream_url reports jwtToken as missing.
        if (streamUrl == null) {
            throw Util.missingProperty("streamUrl", "stream_url", reader)
        }
        if (jwtToken == null) {
            throw Util.missingProperty("jwtToken", "jwtToken", reader)
        }
        if (isDai == null) {
            throw Util.missingProperty("isDai", "dai", reader)
        }
        if (isDrm == null) {
            throw Util.missingProperty("isDrm", "drm", reader)
        }
        if (drmContentId == null) {
            throw Util.missingProperty("drmContentId", "drmContentId", reader)
        }
        return SessionJson(streamUrl, jwtToken, isDai, isDrm, drmContentId)
    }

    override fun toJson(writer: JsonWriter, value: SessionJson?) {
        if (value == null) {
            // A null value is rejected rather than written as JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The written names must match the options table so that the output can be read back by
        // fromJson.
        writer.name("stream_url")
        stringAdapter.toJson(writer, value.streamUrl)
        writer.name("jwtToken")
        stringAdapter.toJson(writer, value.jwtToken)
        writer.name("dai")
        booleanAdapter.toJson(writer, value.isDai)
        writer.name("drm")
        booleanAdapter.toJson(writer, value.isDrm)
        writer.name("drmContentId")
        stringAdapter.toJson(writer, value.drmContentId)
        writer.endObject()
    }
}
