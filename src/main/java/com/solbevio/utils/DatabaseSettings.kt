/*
 * Holds database connection settings as an immutable value, with equality and copy generated from
 * its fields.
 */
package com.solbevio.utils

/**
 * Every parameter has a default, so a call with no arguments yields a configuration whose enabled
 * flag is false.
 */
data class DatabaseSettings(
    val enabled: Boolean = false,
    val type: String = "mysql",
    val useFullUrlInstead: Boolean = false,
    val fullUrl: String = "jdbc:",
    val databasename: String = "solbevio",
    val address: String = "",
    val username: String = "",
    val password: String = "",
    val useSSL: Boolean = true,
    val tableName: String = "xray_player_placed_blocks"
)
