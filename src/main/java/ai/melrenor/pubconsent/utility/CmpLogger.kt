/*
 * Sends log output under one fixed tag, gated by two mutable switches: a global on/off flag and a
 * minimum priority that starts at WARN. Each level method writes only when logging is enabled and
 * the configured level is at or below that method's priority, so by default only w and e produce
 * output.
 */
package ai.melrenor.pubconsent.utility

import android.util.Log

object CmpLogger {
    private const val TAG = "PUBCONSENT_CMP"
    private const val VERBOSE = Log.VERBOSE
    private const val DEBUG = Log.DEBUG
    private const val INFO = Log.INFO
    private const val WARN = Log.WARN
    private const val ERROR = Log.ERROR

    private var loggingEnabled = true
    /**
     * Compared against the android.util.Log priority constants, which rise from VERBOSE to ERROR;
     * any value above ERROR silences every method.
     */
    private var logLevel = WARN

    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun v(message: String?) {
        if (loggingEnabled && logLevel <= VERBOSE) {
            Log.v(TAG, message!!)
        }
    }

    fun d(message: String?) {
        if (loggingEnabled && logLevel <= DEBUG) {
            Log.d(TAG, message!!)
        }
    }

    fun i(message: String?) {
        if (loggingEnabled && logLevel <= INFO) {
            Log.i(TAG, message!!)
        }
    }

    fun w(message: String?) {
        if (loggingEnabled && logLevel <= WARN) {
            Log.w(TAG, message!!)
        }
    }

    fun e(message: String?) {
        if (loggingEnabled && logLevel <= ERROR) {
            Log.e(TAG, message!!)
        }
    }

    fun e(message: String?, throwable: Throwable?) {
        if (loggingEnabled && logLevel <= ERROR) {
            Log.e(TAG, message, throwable)
        }
    }
}
