/*
 * Checks DatabaseManager against the live test table: config refusals, the placement cache, the
 * sync that moves cache entries into the table, removal, and the flush on close. Each test starts
 * on a dropped table and ends with the manager closed. connect writes a working config, loads it,
 * initialises and then waits for the table, in that order because init reads the loaded config.
 */
package com.solbevio.utils

import com.solbevio.TestDatabase
import net.minecraft.class_2338
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DatabaseManagerTest {
    private val world = "minecraft:overworld"

    @BeforeEach
    fun dropTable() {
        TestDatabase.dropTable()
    }

    @AfterEach
    fun closeDatabase() {
        DatabaseManager.close()
    }

    private fun connect() {
        TestDatabase.writeConfig()
        SolbeVioConfig.loadConfig()
        DatabaseManager.init()
        TestDatabase.awaitTable()
    }

    @Test
    fun `init refuses each misconfiguration with its own error and opens no pool`() {
        // Each pair holds overrides laid over the working database settings and text the logs must
        // contain; for example "localhost" fails the host:port check for lacking a colon, while
        // "localhost:db" has the colon but a port that is not a number.
        val refusals = listOf(
            arrayOf("enabled" to false) to "Database is disabled in config",
            arrayOf("type" to "postgresql") to "Only MySQL is supported",
            arrayOf("username" to " ") to "username and password are required",
            arrayOf("password" to "") to "username and password are required",
            arrayOf("useFullUrlInstead" to true, "fullUrl" to "") to "Database URL is required",
            arrayOf("useFullUrlInstead" to true, "fullUrl" to "jdbc:mariadb://localhost/x") to "Invalid MySQL URL",
            arrayOf("address" to "") to "address and databasename are required",
            arrayOf("databasename" to "") to "address and databasename are required",
            arrayOf("address" to "localhost") to "Expected format is 'host:port'",
            arrayOf("address" to "localhost:db") to "Invalid MySQL database port",
        )
        for ((overrides, error) in refusals) {
            TestDatabase.writeConfig(*overrides)
            SolbeVioConfig.loadConfig()
            val output = TestDatabase.captureOutput { DatabaseManager.init() }
            assertTrue(error in output, "${overrides.toList()}: $output")
            // Missing "pool established" text shows that no pool was opened for that config.
            assertFalse("pool established" in output, "${overrides.toList()}: $output")
        }

        // Connecting last shows that the refusals left init still able to connect once the config
        // is sound.
        connect()
    }

    @Test
    fun `the cache answers for a placed block until it is removed`() {
        connect()
        val pos = class_2338(1, 64, -3)
        DatabaseManager.addPlacedBlock(world, 1, 64, -3, "minecraft:stone")
        assertTrue(DatabaseManager.isPlayerPlacedSync(world, pos))
        // The position one block higher must miss, so all three coordinates are matched.
        assertFalse(DatabaseManager.isPlayerPlacedSync(world, class_2338(1, 65, -3)))

        DatabaseManager.removeBlockFromCache(world, pos)
        assertFalse(DatabaseManager.isPlayerPlacedSync(world, pos))
    }

    @Test
    fun `sync writes young entries once and drops old ones unwritten`() {
        connect()
        DatabaseManager.addPlacedBlock(world, 0, 0, 0, "minecraft:dirt")
        // ageCache takes 300,000 ms off every entry, so the dirt entry is five minutes old while
        // the stone entry added next is fresh.
        TestDatabase.ageCache()
        DatabaseManager.addPlacedBlock(world, 5, 6, 7, "minecraft:stone")
        DatabaseManager.syncCacheToDatabase()
        assertEquals("minecraft:stone", TestDatabase.blockIdAt(world, 5, 6, 7))
        assertNull(TestDatabase.blockIdAt(world, 0, 0, 0))
        // The written entry and the dropped one both leave the cache.
        assertTrue(TestDatabase.cache().isEmpty())

        DatabaseManager.addPlacedBlock(world, 5, 6, 7, "minecraft:glass")
        DatabaseManager.syncCacheToDatabase()
        // Glass placed at the stored spot leaves stone in the row, so a second sync does not
        // overwrite an existing row.
        assertEquals("minecraft:stone", TestDatabase.blockIdAt(world, 5, 6, 7))
    }

    @Test
    fun `a synced block is answered from the table, and a stale cache entry is not trusted`() {
        connect()
        DatabaseManager.addPlacedBlock(world, 2, 3, 4, "minecraft:stone")
        DatabaseManager.syncCacheToDatabase()
        // The sync emptied the cache, so this true comes from the table.
        assertTrue(DatabaseManager.isPlayerPlacedSync(world, class_2338(2, 3, 4)))

        DatabaseManager.addPlacedBlock(world, 8, 8, 8, "minecraft:stone")
        TestDatabase.ageCache()
        // The aged entry was never synced, so neither the cache nor the table counts it.
        assertFalse(DatabaseManager.isPlayerPlacedSync(world, class_2338(8, 8, 8)))
    }

    @Test
    fun `removed blocks are deleted from the table for good`() {
        connect()
        DatabaseManager.addPlacedBlock(world, 1, 1, 1, "minecraft:stone")
        DatabaseManager.addPlacedBlock(world, 2, 2, 2, "minecraft:stone")
        DatabaseManager.syncCacheToDatabase()

        DatabaseManager.removeBlockSync(world, class_2338(1, 1, 1))
        // Another connection already sees the row gone when removeBlockSync returns.
        assertNull(TestDatabase.blockIdAt(world, 1, 1, 1))
        assertFalse(DatabaseManager.isPlayerPlacedSync(world, class_2338(1, 1, 1)))

        DatabaseManager.removeBlock(world, class_2338(2, 2, 2))
        // removeBlock may finish later, so the check polls for up to five seconds.
        TestDatabase.waitFor { TestDatabase.blockIdAt(world, 2, 2, 2) == null }
    }

    @Test
    fun `close writes pending entries before the pool closes`() {
        connect()
        DatabaseManager.addPlacedBlock(world, 9, 9, 9, "minecraft:stone")
        DatabaseManager.close()
        // No sync ran, so the row can only have been written by close.
        assertNotNull(TestDatabase.blockIdAt(world, 9, 9, 9))
    }
}
