/*
 * Immutable settings holder whose defaults apply to any omitted field.
 */
package com.solbevio.utils

data class GeneralSettings(
    val notifyPermission: String = "antixray.notify",
    val permissionLevel: Int = 2,
    val opLevel: Int = 2
)
