/*
 * Prints each message as "<level>/<tag>: <message>" on standard output, followed by the
 * throwable's stack trace when one is given; all five levels share the private print helper.
 */
package com.torlelor.asset.quantum.os.imp

import com.torlelor.asset.quantum.os.Logger

/**
 * Logger sink used until init sets one: prints to standard output.
 */
class DefaultLog : Logger.Log {
    override fun d(tag: String, message: String, throwable: Throwable?) = print("D", tag, message, throwable)
    override fun v(tag: String, message: String, throwable: Throwable?) = print("V", tag, message, throwable)
    override fun i(tag: String, message: String, throwable: Throwable?) = print("I", tag, message, throwable)
    override fun w(tag: String, message: String, throwable: Throwable?) = print("W", tag, message, throwable)
    override fun e(tag: String, message: String, throwable: Throwable?) = print("E", tag, message, throwable)

    /**
     * For example, w("Net", "slow", null) prints "W/Net: slow" and nothing else.
     */
    private fun print(level: String, tag: String, message: String, throwable: Throwable?) {
        println("$level/$tag: $message")
        throwable?.printStackTrace(System.out)
    }
}
