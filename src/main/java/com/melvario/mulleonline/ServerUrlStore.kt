/*
 * Persists one server URL; load returns the given default when none has been saved.
 */
package com.melvario.mulleonline

interface ServerUrlStore {
    fun load(defaultUrl: String): String
    fun save(serverUrl: String)
}
