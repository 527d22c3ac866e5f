/*
 * Logging contract for info lines and for errors with an optional throwable.
 */
package com.melvario.mulleonline

interface MulleLogger {
    fun info(message: String)

    fun error(message: String, throwable: Throwable? = null)
}
