package com.solbevio.utils

import com.google.gson.GsonBuilder
import java.io.File
import org.slf4j.LoggerFactory

/**
 * The mod's settings, as read from config/solbevio/config.json. Every field has a default, so keys
 * that the file leaves out keep their defaults.
 */
data class SolbeVioConfigData(
    val general: GeneralSettings = GeneralSettings(),
    val debug: DebugSettings = DebugSettings(),
    val database: DatabaseSettings = DatabaseSettings()
)

object SolbeVioConfig {
    private val logger = LoggerFactory.getLogger("SolbeVioConfig")
    private val configFile = File("config/solbevio/config.json")
    private val gson = GsonBuilder().setPrettyPrinting().create()

    var config = SolbeVioConfigData()
        private set

    /** Reads the config file under the working folder; a missing file is written with the defaults. */
    fun loadConfig() {
        if (!configFile.exists()) {
            config = SolbeVioConfigData()
            configFile.parentFile.mkdirs()
            configFile.writeText(gson.toJson(config))
            logger.info("Wrote default config to ${configFile.path}")
            return
        }
        config = configFile.reader().use { gson.fromJson(it, SolbeVioConfigData::class.java) }
        logger.info("Loaded config from ${configFile.path}")
    }
}
