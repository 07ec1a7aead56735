package com.solbevio

import com.google.gson.Gson
import com.solbevio.utils.DatabaseManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.fail

/** The MariaDB database and user that .ci/run prepares, and the test's own view of them. */
object TestDatabase {
    const val TABLE = "solbevio_test_blocks"
    val DATABASE = mapOf(
        "enabled" to true, "address" to "localhost:3306", "databasename" to "solbevio_test",
        "username" to "solbevio", "password" to "solbevio", "useSSL" to false, "tableName" to TABLE
    )

    /** Writes config/solbevio/config.json with [DATABASE], changed by [overrides]. */
    fun writeConfig(vararg overrides: Pair<String, Any>, debug: Boolean = false) {
        val json = Gson().toJson(mapOf("debug" to mapOf("enabled" to debug), "database" to DATABASE + overrides))
        File("config/solbevio").mkdirs()
        File("config/solbevio/config.json").writeText(json)
    }

    private fun connection() = DriverManager.getConnection(
        "jdbc:mysql://${DATABASE["address"]}/${DATABASE["databasename"]}?useSSL=false",
        DATABASE["username"] as String, DATABASE["password"] as String
    )

    fun dropTable() {
        connection().use { it.createStatement().execute("DROP TABLE IF EXISTS $TABLE") }
    }

    fun awaitTable() = waitFor { connection().use { it.metaData.getTables(null, null, TABLE, null).next() } }

    /** The stored block id at a position, as another connection sees it; null when no row is there. */
    fun blockIdAt(worldId: String, x: Int, y: Int, z: Int): String? = connection().use { conn ->
        conn.prepareStatement("SELECT block_id FROM $TABLE WHERE world_id = ? AND x = ? AND y = ? AND z = ?").use { stmt ->
            stmt.setString(1, worldId)
            stmt.setInt(2, x)
            stmt.setInt(3, y)
            stmt.setInt(4, z)
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(50) { if (condition()) return; Thread.sleep(100) }
        fail<Unit>("condition not met within five seconds")
    }

    /** DatabaseManager's cache of recent placements. */
    @Suppress("UNCHECKED_CAST")
    fun cache(): MutableMap<String, Pair<Long, String>> =
        DatabaseManager::class.java.getDeclaredField("recentPlacements").apply { isAccessible = true }
            .get(null) as MutableMap<String, Pair<Long, String>>

    /** Makes every cached placement five minutes old. */
    fun ageCache() = cache().replaceAll { _, (time, blockId) -> Pair(time - 300_000, blockId) }

    /** What [block] prints to standard output and standard error, where the logs go. */
    fun captureOutput(block: () -> Unit): String {
        val buffer = ByteArrayOutputStream()
        val (out, err) = System.out to System.err
        PrintStream(buffer, true).let { System.setOut(it); System.setErr(it) }
        try { block() } finally { System.setOut(out); System.setErr(err) }
        return buffer.toString()
    }
}
