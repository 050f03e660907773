/*
 * Provides a static logging facade that filters each call by a global on/off switch and a minimum
 * level, prefixes and truncates the tag, then forwards to a swappable Log delegate. The delegate
 * and threshold start as DefaultLog and VERBOSE, and setLogger replaces both together.
 */
package com.torlelor.asset.quantum.os

import com.torlelor.asset.quantum.os.imp.DefaultLog

object Logger {

    /* Wrapper logger */
    interface Log {

        fun d(tag: String, message: String, throwable: Throwable? = null)

        fun v(tag: String, message: String, throwable: Throwable? = null)

        fun i(tag: String, message: String, throwable: Throwable? = null)

        fun w(tag: String, message: String, throwable: Throwable? = null)

        fun e(tag: String, message: String, throwable: Throwable? = null)
    }

    /**
     * Filtering compares ordinals, so declaration order is the severity order: VERBOSE 0, INFO 1,
     * DEBUG 2, WARN 3, ERROR 4, NONE 5; choosing NONE blocks every call.
     */
    enum class Level {
        VERBOSE, INFO, DEBUG, WARN, ERROR, NONE
    }

    /**
     * When false, every method returns before the level check, whatever LOG_LEVEL holds.
     */
    var LOGGING_ENABLED = true

    private const val LOG_PREFIX = "quantum-"

    private const val LOG_PREFIX_LENGTH = LOG_PREFIX.length

    private const val MAX_LOG_TAG_LENGTH = 23

    private var log = DefaultLog() as Log

    var LOG_LEVEL = Level.VERBOSE.ordinal

    /**
     * Keeps the result within 23 characters: a 15-character name gives exactly 23, while
     * "ConnectivityProviderImpl" (24 characters) is cut to 14 characters, giving
     * "quantum-ConnectivityPr" (22).
     */
    private fun makeLogTag(str: String): String {
        return if (str.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1)
        } else LOG_PREFIX + str
    }

    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    fun d(tag: String, message: String) {
        // A call passes only if the threshold ordinal is at or below the message's level ordinal.
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.DEBUG.ordinal) {
            log.d(makeLogTag(tag), message)
        }
    }

    fun d(tag: String, message: String, cause: Throwable) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.DEBUG.ordinal) {
            log.d(makeLogTag(tag), message, cause)
        }
    }

    fun v(tag: String, message: String) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.VERBOSE.ordinal) {
            log.v(makeLogTag(tag), message)
        }
    }

    fun v(tag: String, message: String, cause: Throwable) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.VERBOSE.ordinal) {
            log.v(makeLogTag(tag), message, cause)
        }
    }

    fun i(tag: String, message: String) {
        // Because INFO sits below DEBUG in the ordering, a DEBUG threshold (2) suppresses info
        // messages (1) but still lets warnings through.
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.INFO.ordinal) {
            log.i(makeLogTag(tag), message)
        }
    }

    fun i(tag: String, message: String, cause: Throwable) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.INFO.ordinal) {
            log.i(makeLogTag(tag), message, cause)
        }
    }

    fun w(tag: String, message: String) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.WARN.ordinal) {
            log.w(makeLogTag(tag), message)
        }
    }

    fun w(tag: String, message: String, cause: Throwable) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.WARN.ordinal) {
            log.w(makeLogTag(tag), message, cause)
        }
    }

    fun e(tag: String, message: String) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.ERROR.ordinal) {
            log.e(makeLogTag(tag), message)
        }
    }

    fun e(tag: String, message: String, cause: Throwable) {
        if (LOGGING_ENABLED && LOG_LEVEL <= Level.ERROR.ordinal) {
            log.e(makeLogTag(tag), message, cause)
        }
    }

    /**
     * The new level takes effect at once for all later calls, including those already passing
     * tags.
     */
    fun setLogger(log: Log, level: Level) {
        this.log = log
        LOG_LEVEL = level.ordinal
    }
}
