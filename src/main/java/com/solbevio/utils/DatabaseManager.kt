/*
 * Keeps a record of which block positions were placed by players, in an in-memory map and, when
 * enabled, in a MySQL table behind a Hikari connection pool. New placements go only into the map;
 * syncCacheToDatabase later batch-inserts map entries younger than five minutes and drops older
 * ones. Lookups check the map first and fall back to a blocking database query. init must run
 * before the database paths do anything, because it sets databaseEnabled, connected and
 * dataSource, and those paths return early without them. close writes pending map entries before
 * closing the pool.
 */
package com.solbevio.utils

import com.everlastingutils.utils.LogDebug
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.class_2338
import org.slf4j.LoggerFactory

object DatabaseManager {
    private val logger = LoggerFactory.getLogger("DatabaseManager")
    private var dataSource: HikariDataSource? = null
    /**
     * Four worker threads run table creation and removeBlock deletes; it is a var so init can
     * replace it after a shutdown, since submit on a shut-down executor throws
     * RejectedExecutionException.
     */
    var executor: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Goes true only after the pool is built; every database method checks it, so it stays false
     * when any init check fails.
     */
    private val connected = AtomicBoolean(false)
    /**
     * Set from config on each init call, so a disabled database turns all database paths into
     * no-ops or false answers.
     */
    private var databaseEnabled = false
    private const val MOD_ID = "solbevio"
    /**
     * Bounds the attempts in isPlayerPlacedSync; only an exception leads to a second attempt.
     */
    private const val MAX_RETRIES = 2
    private const val RETRY_DELAY_MS = 100L
    /**
     * Applied per query via JDBC queryTimeout, in seconds.
     */
    private const val QUERY_TIMEOUT_SECONDS = 5

    // Thread-safe cache with key format: "worldId|x|y|z"
    private val recentPlacements = ConcurrentHashMap<String, Pair<Long, String>>()

    fun init() {
        val dbConfig = SolbeVioConfig.config.database
        // Read before any other check so later methods see the current config, even when init
        // returns early.
        databaseEnabled = dbConfig.enabled

        if (!databaseEnabled) {
            logger.info("Database is disabled in config. Using in-memory cache only.")
            connected.set(false)
            return
        }

        // Each failed check below sets connected to false and returns, leaving dataSource as it
        // was.
        if (!dbConfig.type.equals("mysql", ignoreCase = true)) {
            logger.error("Only MySQL is supported. Please set database.type to 'mysql'.")
            connected.set(false)
            return
        }

        if (dbConfig.username.isBlank() || dbConfig.password.isBlank()) {
            logger.error("Database username and password are required.")
            connected.set(false)
            return
        }

        val jdbcUrl = if (dbConfig.useFullUrlInstead) {
            if (dbConfig.fullUrl.isBlank()) {
                logger.error("Database URL is required when useFullUrl is true.")
                connected.set(false)
                return
            }
            // The prefix check returns from init itself, not just the also block, so a bad URL
            // never reaches Hikari.
            dbConfig.fullUrl.also {
                if (!it.startsWith("jdbc:mysql:")) {
                    logger.error("Invalid MySQL URL. It must start with 'jdbc:mysql:'")
                    connected.set(false)
                    return
                }
            }
        } else {
            if (dbConfig.address.isBlank() || dbConfig.databasename.isBlank()) {
                logger.error("Database address and databasename are required when useFullUrl is false.")
                connected.set(false)
                return
            }
            // For example "localhost:3306" gives host "localhost" and port 3306, while "a:b:c"
            // splits into three parts and is rejected.
            val addressParts = dbConfig.address.split(":")
            if (addressParts.size != 2 || addressParts[0].isBlank() || addressParts[1].isBlank()) {
                logger.error("Invalid MySQL database address configuration. Expected format is 'host:port'. Provided: '${dbConfig.address}'")
                connected.set(false)
                return
            }
            val host = addressParts[0]
            val port = addressParts[1].toIntOrNull() ?: run {
                logger.error("Invalid MySQL database port in configuration. Provided: '${addressParts[1]}'")
                connected.set(false)
                return
            }
            "jdbc:mysql://$host:$port/${dbConfig.databasename}?useSSL=${dbConfig.useSSL}&rewriteBatchedStatements=true"
        }

        // Ensure executor is active
        if (executor.isShutdown) {
            executor = Executors.newFixedThreadPool(4)
        }

        try {
            val hikariConfig = HikariConfig().apply {
                this.jdbcUrl = jdbcUrl
                username = dbConfig.username
                password = dbConfig.password
                // Because auto-commit is off, every write path here must call commit itself, as
                // syncCacheToDatabase and removeBlockSync do.
                isAutoCommit = false
                connectionTimeout = 30000
                idleTimeout = 600000
                maxLifetime = 1800000
                validationTimeout = 5000
                connectionTestQuery = "SELECT 1"
                minimumIdle = 1 // Ensure at least one connection is ready
                maximumPoolSize = 10
            }

            dataSource = HikariDataSource(hikariConfig)
            // Set before createTableIfNotExists, which would otherwise skip work because it checks
            // this flag.
            connected.set(true)
            logger.info("MySQL database connection pool established")
            createTableIfNotExists()
        } catch (e: Exception) {
            connected.set(false)
            logger.error("Failed to initialize MySQL database: ${e.message}", e)
        }
    }

    /**
     * The CREATE runs on the executor, so init returns without waiting for the table to exist;
     * failures are only logged.
     */
    private fun createTableIfNotExists() {
        if (!databaseEnabled || !connected.get()) {
            if (databaseEnabled) logger.warn("MySQL database not connected. Skipping table creation.")
            return
        }

        val tableName = SolbeVioConfig.config.database.tableName
        val createTableSQL = """
            CREATE TABLE IF NOT EXISTS $tableName (
                world_id VARCHAR(255),
                x INTEGER,
                y INTEGER,
                z INTEGER,
                block_id TEXT,
                PRIMARY KEY (world_id, x, y, z)
            )
        """.trimIndent()

        // The statement is not committed explicitly; MySQL commits DDL such as CREATE TABLE
        // implicitly.
        executor.submit {
            try {
                dataSource?.connection?.use { conn ->
                    conn.createStatement().use { stmt ->
                        stmt.execute(createTableSQL)
                    }
                }
                logger.info("Player placed blocks table '$tableName' created or already exists in MySQL")
            } catch (e: Exception) {
                logger.error("Failed to create table '$tableName' in MySQL: ${e.message}", e)
            }
        }
    }

    /**
     * Writes only the map; a repeated call for the same position replaces the entry and restarts
     * its five-minute window. The row reaches the database on the next syncCacheToDatabase.
     */
    fun addPlacedBlock(worldId: String, x: Int, y: Int, z: Int, blockId: String) {
        val key = "$worldId|$x|$y|$z"
        recentPlacements[key] = Pair(System.currentTimeMillis(), blockId)
        LogDebug.debug("Added block to cache: $worldId, ($x, $y, $z), $blockId", MOD_ID)
    }

    fun isPlayerPlacedSync(worldId: String, pos: class_2338): Boolean {
        // Builds the same key format as addPlacedBlock, using method_10263, method_10264 and
        // method_10260 as the three coordinate parts.
        val key = "$worldId|${pos.method_10263()}|${pos.method_10264()}|${pos.method_10260()}"
        val cacheEntry = recentPlacements[key]
        val now = System.currentTimeMillis()

        // Cached placements are trusted for five minutes
        if (cacheEntry != null && now - cacheEntry.first < 300000) {
            LogDebug.debug("Block found in cache: $worldId, (${pos.method_10263()}, ${pos.method_10264()}, ${pos.method_10260()})", MOD_ID)
            return true
        } else if (cacheEntry != null) {
            recentPlacements.remove(key)
        }

        // With the database disabled, a position missing from the map counts as not player-placed.
        if (!databaseEnabled) return false
        if (!connected.get()) {
            logger.warn("MySQL database not connected. Assuming block is not player-placed.")
            return false
        }

        val tableName = SolbeVioConfig.config.database.tableName
        val sql = "SELECT block_id FROM $tableName WHERE world_id = ? AND x = ? AND y = ? AND z = ?"
        val startTime = System.currentTimeMillis()

        // Blocks the calling thread for up to QUERY_TIMEOUT_SECONDS per attempt plus pool wait
        // time, which is why the deprecated wrapper points callers to a background thread.
        repeat(MAX_RETRIES) { attempt ->
            try {
                // If dataSource is null the use block is skipped and the method returns false.
                dataSource?.connection?.use { conn ->
                    conn.prepareStatement(sql).use { stmt ->
                        stmt.queryTimeout = QUERY_TIMEOUT_SECONDS
                        stmt.setString(1, worldId)
                        stmt.setInt(2, pos.method_10263())
                        stmt.setInt(3, pos.method_10264())
                        stmt.setInt(4, pos.method_10260())
                        stmt.executeQuery().use { rs ->
                            val hasResult = rs.next()
                            val duration = System.currentTimeMillis() - startTime
                            if (hasResult) {
                                val blockId = rs.getString("block_id")
                                LogDebug.debug("Block is player-placed in database: $worldId, (${pos.method_10263()}, ${pos.method_10264()}, ${pos.method_10260()}), block_id=$blockId (took ${duration}ms)", MOD_ID)
                                return true
                            }
                            LogDebug.debug("Block not found in database: $worldId, (${pos.method_10263()}, ${pos.method_10264()}, ${pos.method_10260()}) (took ${duration}ms, attempt ${attempt + 1})", MOD_ID)
                            if (attempt < MAX_RETRIES - 1) Thread.sleep(RETRY_DELAY_MS)
                        }
                    }
                }
                // Any query that completes returns here, so a second pass of repeat only runs
                // after an exception.
                return false
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                logger.error("Failed to check block at $pos in $worldId: ${e.message} (took ${duration}ms, attempt ${attempt + 1})", e)
                // On the last attempt the exception becomes a false answer rather than
                // propagating.
                if (attempt == MAX_RETRIES - 1) {
                    LogDebug.debug("Max retries reached or timeout for $pos in $worldId, assuming not player-placed", MOD_ID)
                    return false
                }
            }
        }
        return false
    }

    /**
     * Touches only the map; the database row is deleted separately through removeBlock or
     * removeBlockSync.
     */
    fun removeBlockFromCache(worldId: String, pos: class_2338) {
        val key = "$worldId|${pos.method_10263()}|${pos.method_10264()}|${pos.method_10260()}"
        recentPlacements.remove(key)
        LogDebug.debug("Removed block from cache: $worldId, (${pos.method_10263()}, ${pos.method_10264()}, ${pos.method_10260()})", MOD_ID)
    }

    /**
     * Runs on the calling thread and blocks it for the batch insert.
     */
    fun syncCacheToDatabase() {
        val now = System.currentTimeMillis()
        val entriesToSync = mutableListOf<Triple<String, class_2338, String>>()
        val entriesToRemove = mutableListOf<String>()
        val syncedKeys = mutableListOf<String>()

        // Uses the same five-minute cutoff as isPlayerPlacedSync with >=, so an entry aged exactly
        // 300000 ms is dropped without being written.
        recentPlacements.forEach { (key, value) ->
            val (timestamp, blockId) = value
            if (now - timestamp >= 300000) {
                entriesToRemove.add(key)
                return@forEach
            }
            // When the database is disabled nothing is queued, so this loop only expires old
            // entries.
            if (databaseEnabled) {
                val parts = key.split("|")
                val worldId = parts[0]
                // Parses back the key built in addPlacedBlock; the coordinate parts were written
                // from Ints, so toInt reverses them.
                val x = parts[1].toInt()
                val y = parts[2].toInt()
                val z = parts[3].toInt()
                entriesToSync.add(Triple(worldId, class_2338(x, y, z), blockId))
                syncedKeys.add(key)
            }
        }

        entriesToRemove.forEach { recentPlacements.remove(it) }

        // Expired entries are already gone at this point even if the database is unreachable.
        if (entriesToSync.isEmpty() || !databaseEnabled || !connected.get()) return

        val tableName = SolbeVioConfig.config.database.tableName
        // INSERT IGNORE keeps an existing row with the same (world_id, x, y, z) primary key, so a
        // position already stored does not fail the batch.
        val sql = "INSERT IGNORE INTO $tableName (world_id, x, y, z, block_id) VALUES (?, ?, ?, ?, ?)"
        try {
            dataSource?.connection?.use { conn ->
                conn.autoCommit = false
                conn.prepareStatement(sql).use { stmt ->
                    entriesToSync.forEach { (worldId, pos, blockId) ->
                        stmt.setString(1, worldId)
                        stmt.setInt(2, pos.method_10263())
                        stmt.setInt(3, pos.method_10264())
                        stmt.setInt(4, pos.method_10260())
                        stmt.setString(5, blockId)
                        stmt.addBatch()
                    }
                    val startTime = System.currentTimeMillis()
                    stmt.executeBatch()
                    conn.commit()
                    val duration = System.currentTimeMillis() - startTime
                    LogDebug.debug("Synced ${entriesToSync.size} blocks to database in ${duration}ms", MOD_ID)
                    // Keys leave the map only after the commit succeeds; on an exception they stay
                    // and are retried on the next call until they pass five minutes.
                    syncedKeys.forEach { recentPlacements.remove(it) }
                }
            }
        } catch (e: Exception) {
            logger.error("Failed to sync cache to database: ${e.message}", e)
        }
    }

    /**
     * Blocks the caller for the delete; removeBlock runs it on the executor instead.
     */
    fun removeBlockSync(worldId: String, pos: class_2338) {
        if (!databaseEnabled || !connected.get()) {
            if (databaseEnabled) logger.warn("MySQL database not connected. Cannot remove block from database.")
            return
        }

        val tableName = SolbeVioConfig.config.database.tableName
        val sql = "DELETE FROM $tableName WHERE world_id = ? AND x = ? AND y = ? AND z = ?"
        val startTime = System.currentTimeMillis()
        try {
            dataSource?.connection?.use { conn ->
                conn.prepareStatement(sql).use { stmt ->
                    stmt.setString(1, worldId)
                    stmt.setInt(2, pos.method_10263())
                    stmt.setInt(3, pos.method_10264())
                    stmt.setInt(4, pos.method_10260())
                    val rowsAffected = stmt.executeUpdate()
                    // Needed because the pool hands out connections with auto-commit off; without
                    // it the delete would not be committed.
                    conn.commit()
                    val duration = System.currentTimeMillis() - startTime
                    if (rowsAffected > 0) {
                        LogDebug.debug("Successfully removed block from database: $worldId, (${pos.method_10263()}, ${pos.method_10264()}, ${pos.method_10260()}) in ${duration}ms", MOD_ID)
                    } else {
                        LogDebug.debug("No block found to remove in database: $worldId, (${pos.method_10263()}, ${pos.method_10264()}, ${pos.method_10260()}) (took ${duration}ms)", MOD_ID)
                    }
                }
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            logger.error("Failed to remove block at $pos in $worldId: ${e.message} (took ${duration}ms)", e)
        }
    }

    /**
     * Same blocking behaviour as isPlayerPlacedSync, including the database query on a map miss.
     */
    @Deprecated("Use isPlayerPlacedSync from a background thread instead.")
    fun isPlayerPlaced(worldId: String, pos: class_2338): Boolean = isPlayerPlacedSync(worldId, pos)

    fun removeBlock(worldId: String, pos: class_2338) {
        // Returns before submitting, so no task is queued when the database is disabled.
        if (!databaseEnabled) return
        executor.submit { removeBlockSync(worldId, pos) }
    }

    fun close() {
        if (databaseEnabled) {
            try {
                // Flushes map entries before the pool closes; a failure here is logged so the pool
                // is still closed.
                syncCacheToDatabase()
            } catch (e: Exception) {
                logger.error("Error syncing cache to database during shutdown: ${e.message}", e)
            }
            dataSource?.close()
            // Clearing dataSource and connected makes later calls take the not-connected paths
            // until init runs again.
            dataSource = null
            connected.set(false)
            logger.info("MySQL database connection pool closed")
        }
    }
}
