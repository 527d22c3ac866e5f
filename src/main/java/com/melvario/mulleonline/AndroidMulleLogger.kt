/*
 * Sends info and error messages to the Android log under one fixed tag, folding any throwable's
 * class name and message into the error text.
 */
package com.melvario.mulleonline

import android.util.Log

object AndroidMulleLogger : MulleLogger {
    private const val TAG = "MulleOnline"

    override fun info(message: String) {
        Log.i(TAG, message)
    }

    override fun error(message: String, throwable: Throwable?) {
        if (throwable == null) {
            Log.e(TAG, message)
        } else {
            Log.e(TAG, "$message: ${throwable::class.java.simpleName}: ${throwable.message}")
        }
    }
}
