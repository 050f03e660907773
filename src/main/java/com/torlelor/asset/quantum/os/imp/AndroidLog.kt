/*
 * Maps each Logger.Log level one to one onto the matching android.util.Log method, passing the
 * tag, message and optional throwable through unchanged.
 */
package com.torlelor.asset.quantum.os.imp

import android.util.Log
import com.torlelor.asset.quantum.os.Logger

/**
 * Logger sink writing to android.util.Log.
 */
class AndroidLog : Logger.Log {
    /**
     * android.util.Log accepts a null throwable, so no branch is needed.
     */
    override fun d(tag: String, message: String, throwable: Throwable?) { Log.d(tag, message, throwable) }
    override fun v(tag: String, message: String, throwable: Throwable?) { Log.v(tag, message, throwable) }
    override fun i(tag: String, message: String, throwable: Throwable?) { Log.i(tag, message, throwable) }
    override fun w(tag: String, message: String, throwable: Throwable?) { Log.w(tag, message, throwable) }
    override fun e(tag: String, message: String, throwable: Throwable?) { Log.e(tag, message, throwable) }
}
