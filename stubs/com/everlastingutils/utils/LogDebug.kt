// Stand-in for the library mod's debug logger, for builds, runs and tests; kept out of the mod's jar.
package com.everlastingutils.utils

import java.util.concurrent.ConcurrentHashMap

object LogDebug {
    private val debugEnabled = ConcurrentHashMap<String, Boolean>()

    fun setDebugEnabledForMod(modId: String, enabled: Boolean) {
        debugEnabled[modId] = enabled
    }

    /** Prints [message] only while debug logging is on for the mod id [source]; off by default. */
    fun debug(message: String, source: String) {
        if (debugEnabled[source] == true) println("[$source] [DEBUG] $message")
    }
}
