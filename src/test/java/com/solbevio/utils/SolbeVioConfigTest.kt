/*
 * Checks that loadConfig writes the defaults when the file is missing, and that keys the file
 * leaves out keep their defaults.
 */
package com.solbevio.utils

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SolbeVioConfigTest {
    private val file = File("config/solbevio/config.json")

    @Test
    fun `a missing file is written with the defaults and keys left out keep theirs`() {
        file.delete()
        SolbeVioConfig.loadConfig()
        assertTrue(file.exists())
        assertEquals(SolbeVioConfigData(), SolbeVioConfig.config)

        // Only debug.enabled and database.username are given, so every other database field and
        // the whole general section must come out at their defaults.
        file.writeText("""{"debug": {"enabled": true}, "database": {"username": "steve"}}""")
        SolbeVioConfig.loadConfig()
        assertTrue(SolbeVioConfig.config.debug.enabled)
        assertEquals(DatabaseSettings(username = "steve"), SolbeVioConfig.config.database)
        assertEquals(GeneralSettings(), SolbeVioConfig.config.general)
    }
}
