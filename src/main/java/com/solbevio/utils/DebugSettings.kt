/*
 * Holds one debug switch, which Gson maps from the JSON key "enabled".
 */
package com.solbevio.utils

import com.google.gson.annotations.SerializedName

/**
 * When constructed directly, the switch defaults to off.
 */
data class DebugSettings(
    @SerializedName("enabled")
    val enabled: Boolean = false
)
