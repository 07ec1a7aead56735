/*
 * Runs the mod's start path against the test database: one test checks that a block placed after
 * onInitialize reaches the table, the other checks that the config's debug switch decides whether
 * a cache debug line is printed.
 */
package com.solbevio

import com.solbevio.utils.DatabaseManager
import net.minecraft.class_2338
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SolbeVioTest {
    @AfterEach
    fun closeDatabase() {
        DatabaseManager.close()
    }

    @Test
    fun `the start opens the pool and creates the table`() {
        // Dropping the table first means awaitTable can only succeed once init has created it
        // again.
        TestDatabase.dropTable()
        TestDatabase.writeConfig()
        SolbeVio().onInitialize()
        TestDatabase.awaitTable()

        DatabaseManager.addPlacedBlock("start", 1, 2, 3, "minecraft:stone")
        // The sync is called directly rather than waiting a minute for the timer.
        DatabaseManager.syncCacheToDatabase()
        assertEquals("minecraft:stone", TestDatabase.blockIdAt("start", 1, 2, 3))
    }

    @Test
    fun `debug lines are printed only while debug is on in the config`() {
        for (debug in listOf(true, false)) {
            // The database stays disabled, so only the debug flag differs between the two rounds.
            TestDatabase.writeConfig("enabled" to false, debug = debug)
            SolbeVio().onInitialize()
            val output = TestDatabase.captureOutput { DatabaseManager.addPlacedBlock("debug", 0, 0, 0, "minecraft:dirt") }
            DatabaseManager.removeBlockFromCache("debug", class_2338(0, 0, 0))
            assertEquals(debug, "Added block to cache" in output, output)
        }
    }
}
