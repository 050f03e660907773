/*
 * Converts between JSON objects and FeedbackMetricsMapJson, built from seventeen integer counters,
 * using Moshi's streaming reader and writer. Reading matches each key against a prebuilt options
 * table, decodes the value with one shared int adapter into a nullable local, and skips unknown
 * keys. Only after the closing brace does it check that every counter arrived. Writing emits all
 * seventeen keys with the same spellings the reader matches, so toJson output reads back through
 * fromJson.
 */
package com.velbelix.sportsnet.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FeedbackMetricsMapJsonJsonAdapter(moshi: Moshi) : JsonAdapter<FeedbackMetricsMapJson>() {
    /**
     * The position of each name here is the index selectName returns, so branches 0 through 16 in
     * fromJson must follow this exact order; for example vod25 sits at index 14. Adding or
     * reordering a key means changing both this list and the when branches.
     */
    private val options = JsonReader.Options.of("concurrencyEnforced", "crash",
            "errorMessagePresented", "externalScreenAttempt", "abortedLoginFlow", "authZFailed",
            "abandonLoginVodStart", "liveStreamFailsStart", "bufferingLive", "bufferingVod",
            "notificationOpen", "appLaunchNoErrors", "authZSuccess", "liveStreamMinute", "vod25",
            "vod50", "vod75")

    /**
     * This one adapter decodes and encodes all seventeen values; the property name passed here is
     * only the label Moshi uses when reporting a failed adapter lookup, not a restriction to that
     * field.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "concurrencyEnforced")

    /**
     * The capacity 44 equals the result length exactly: 21 characters for the prefix, 22 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("FeedbackMetricsMapJson").append(')') }

    /**
     * Every local starts as null so that after the loop a null means the key never appeared; a
     * JSON value of 0 is stored and accepted like any other number.
     */
    override fun fromJson(reader: JsonReader): FeedbackMetricsMapJson {
        var concurrencyEnforced: Int? = null
        var crash: Int? = null
        var errorMessagePresented: Int? = null
        var externalScreenAttempt: Int? = null
        var abortedLoginFlow: Int? = null
        var authZFailed: Int? = null
        var abandonLoginVodStart: Int? = null
        var liveStreamFailsStart: Int? = null
        var bufferingLive: Int? = null
        var bufferingVod: Int? = null
        var notificationOpen: Int? = null
        var appLaunchNoErrors: Int? = null
        var authZSuccess: Int? = null
        var liveStreamMinute: Int? = null
        var vod25: Int? = null
        var vod50: Int? = null
        var vod75: Int? = null
        // beginObject requires the next token to be an object start; any other input, such as a
        // JSON array, makes the reader throw before any field is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName consumes a matching key and returns its index; when a key repeats, the
            // later value overwrites the earlier one because each branch simply reassigns its
            // local.
            when (reader.selectName(options)) {
                // A null from the int adapter is rejected at once with Util.unexpectedNull, which
                // names the property, its JSON key and the reader's current path; every branch
                // below follows the same pattern.
                0 -> concurrencyEnforced = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "concurrencyEnforced", "concurrencyEnforced", reader)
                1 -> crash = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("crash",
                        "crash", reader)
                2 -> errorMessagePresented = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("errorMessagePresented",
                                "errorMessagePresented", reader)
                3 -> externalScreenAttempt = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("externalScreenAttempt",
                                "externalScreenAttempt", reader)
                4 -> abortedLoginFlow = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("abortedLoginFlow", "abortedLoginFlow",
                                reader)
                5 -> authZFailed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "authZFailed", "authZFailed", reader)
                6 -> abandonLoginVodStart = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("abandonLoginVodStart",
                                "abandonLoginVodStart", reader)
                7 -> liveStreamFailsStart = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("liveStreamFailsStart",
                                "liveStreamFailsStart", reader)
                8 -> bufferingLive = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "bufferingLive", "bufferingLive", reader)
                9 -> bufferingVod = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "bufferingVod", "bufferingVod", reader)
                10 -> notificationOpen = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("notificationOpen", "notificationOpen", reader)
                11 -> appLaunchNoErrors = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appLaunchNoErrors", "appLaunchNoErrors",
                                reader)
                12 -> authZSuccess = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "authZSuccess", "authZSuccess", reader)
                13 -> liveStreamMinute = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("liveStreamMinute", "liveStreamMinute", reader)
                14 -> vod25 = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vod25",
                        "vod25", reader)
                15 -> vod50 = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vod50",
                        "vod50", reader)
                16 -> vod75 = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vod75",
                        "vod75", reader)
                -1 -> {
                    // On -1 the unmatched name is still pending in the reader, so it must be
                    // skipped before its value; skipping both lets unknown keys pass without
                    // error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Presence is checked only after the whole object has been consumed; an object lacking,
        // say, vod75 still reads to its end and then fails in the constructor call below.
        reader.endObject()
        // Each ?: throw turns an absent key into Util.missingProperty's exception, so a result is
        // returned only when all seventeen keys were present; arguments evaluate left to right, so
        // the first absent one in this order is reported.
        return FeedbackMetricsMapJson(
                concurrencyEnforced = concurrencyEnforced ?: throw Util.missingProperty(
                        "concurrencyEnforced", "concurrencyEnforced", reader),
                crash = crash ?: throw Util.missingProperty("crash", "crash", reader),
                errorMessagePresented = errorMessagePresented ?: throw
                        Util.missingProperty("errorMessagePresented", "errorMessagePresented",
                                reader),
                externalScreenAttempt = externalScreenAttempt ?: throw
                        Util.missingProperty("externalScreenAttempt", "externalScreenAttempt",
                                reader),
                abortedLoginFlow = abortedLoginFlow ?: throw Util.missingProperty(
                        "abortedLoginFlow", "abortedLoginFlow", reader),
                authZFailed = authZFailed ?: throw Util.missingProperty("authZFailed",
                        "authZFailed", reader),
                abandonLoginVodStart = abandonLoginVodStart ?: throw Util.missingProperty(
                        "abandonLoginVodStart", "abandonLoginVodStart", reader),
                liveStreamFailsStart = liveStreamFailsStart ?: throw Util.missingProperty(
                        "liveStreamFailsStart", "liveStreamFailsStart", reader),
                bufferingLive = bufferingLive ?: throw Util.missingProperty("bufferingLive",
                        "bufferingLive", reader),
                bufferingVod = bufferingVod ?: throw Util.missingProperty("bufferingVod",
                        "bufferingVod", reader),
                notificationOpen = notificationOpen ?: throw Util.missingProperty(
                        "notificationOpen", "notificationOpen", reader),
                appLaunchNoErrors = appLaunchNoErrors ?: throw Util.missingProperty(
                        "appLaunchNoErrors", "appLaunchNoErrors", reader),
                authZSuccess = authZSuccess ?: throw Util.missingProperty("authZSuccess",
                        "authZSuccess", reader),
                liveStreamMinute = liveStreamMinute ?: throw Util.missingProperty(
                        "liveStreamMinute", "liveStreamMinute", reader),
                vod25 = vod25 ?: throw Util.missingProperty("vod25", "vod25", reader),
                vod50 = vod50 ?: throw Util.missingProperty("vod50", "vod50", reader),
                vod75 = vod75 ?: throw Util.missingProperty("vod75", "vod75", reader)
        )
    }

    /**
     * Writes every property on each call; zero values are not skipped, so all seventeen keys
     * always appear in the output.
     */
    override fun toJson(writer: JsonWriter, value: FeedbackMetricsMapJson?) {
        // Null input is refused rather than written as JSON null; callers that need null must use
        // the adapter's nullSafe wrapper, as the message says.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys go out in the same order as the options list; the reader does not depend on this
        // order, but keeping it aligned makes the two sides easy to compare.
        writer.beginObject()
        writer.name("concurrencyEnforced")
        intAdapter.toJson(writer, value.concurrencyEnforced)
        writer.name("crash")
        intAdapter.toJson(writer, value.crash)
        writer.name("errorMessagePresented")
        intAdapter.toJson(writer, value.errorMessagePresented)
        writer.name("externalScreenAttempt")
        intAdapter.toJson(writer, value.externalScreenAttempt)
        writer.name("abortedLoginFlow")
        intAdapter.toJson(writer, value.abortedLoginFlow)
        writer.name("authZFailed")
        intAdapter.toJson(writer, value.authZFailed)
        writer.name("abandonLoginVodStart")
        intAdapter.toJson(writer, value.abandonLoginVodStart)
        writer.name("liveStreamFailsStart")
        intAdapter.toJson(writer, value.liveStreamFailsStart)
        writer.name("bufferingLive")
        intAdapter.toJson(writer, value.bufferingLive)
        writer.name("bufferingVod")
        intAdapter.toJson(writer, value.bufferingVod)
        writer.name("notificationOpen")
        intAdapter.toJson(writer, value.notificationOpen)
        writer.name("appLaunchNoErrors")
        intAdapter.toJson(writer, value.appLaunchNoErrors)
        writer.name("authZSuccess")
        intAdapter.toJson(writer, value.authZSuccess)
        writer.name("liveStreamMinute")
        intAdapter.toJson(writer, value.liveStreamMinute)
        writer.name("vod25")
        intAdapter.toJson(writer, value.vod25)
        writer.name("vod50")
        intAdapter.toJson(writer, value.vod50)
        writer.name("vod75")
        intAdapter.toJson(writer, value.vod75)
        writer.endObject()
    }
}
