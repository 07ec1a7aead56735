package com.solbevio

import com.everlastingutils.utils.LogDebug
import com.solbevio.utils.DatabaseManager
import com.solbevio.utils.SolbeVioConfig
import kotlin.concurrent.fixedRateTimer
import net.fabricmc.api.ModInitializer

class SolbeVio : ModInitializer {
    override fun onInitialize() {
        SolbeVioConfig.loadConfig()
        LogDebug.setDebugEnabledForMod(MOD_ID, SolbeVioConfig.config.debug.enabled)
        DatabaseManager.init()

        // Cached placements are trusted for five minutes and dropped unwritten after that, so the
        // cache is written to the database every minute.
        fixedRateTimer("solbevio-cache-sync", daemon = true, initialDelay = SYNC_PERIOD_MS, period = SYNC_PERIOD_MS) {
            DatabaseManager.syncCacheToDatabase()
        }
        Runtime.getRuntime().addShutdownHook(Thread {
            DatabaseManager.close()
            DatabaseManager.executor.shutdown()
        })
    }

    companion object {
        private const val MOD_ID = "solbevio"
        private const val SYNC_PERIOD_MS = 60_000L
    }
}
