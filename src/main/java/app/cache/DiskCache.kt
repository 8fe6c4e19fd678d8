package app.cache

import com.altatix.cache.DiskPolicy
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * Disk tier of the cache: named spaces share one SQLite file and one byte ceiling.
 */
class DiskCache private constructor(
    private val database: SqliteDatabase,
    val maxBytes: Long,
    private val clock: () -> Long,
) : AutoCloseable {
    private val spaces = ConcurrentHashMap<String, SqliteDiskCache>()

    /** One named space over the shared file. */
    fun openSpace(name: String, version: Int, policy: DiskPolicy): SqliteDiskCache {
        require(name.isNotBlank() && name.length <= 64) { "A space has a short name" }
        // Each name is created once, so the version purge and the first sweep run only on the
        // first open. A later open with another version fails the check instead of reopening.
        val space = spaces.computeIfAbsent(name) { createSpace(it, version, policy) }
        check(space.version == version) { "The space $name is open with version ${space.version}, not $version" }
        return space
    }

    /** Total accounted bytes across spaces. */
    val totalBytes: Long get() = database.read { queryTotalBytes(this) }

    internal fun sweep(space: SqliteDiskCache) {
        val now = clock()
        database.write { evict(now, space, this) }
    }

    override fun close() {
        database.close()
    }

    private fun createSpace(name: String, version: Int, policy: DiskPolicy): SqliteDiskCache {
        // Opening a space first purges the rows it stored under any other version.
        database.write { purgeOtherVersions(name, version, this) }
        val space = SqliteDiskCache(database, name, version, policy, clock, ::sweep)
        // The first sweep applies expiry and the ceiling before the space is handed out.
        sweep(space)
        return space
    }

    private fun purgeOtherVersions(
        name: String,
        version: Int,
        tx: JdbcTransaction,
    ): Int {
        // Entries go before scopes because the subquery reads cache_scopes. In the reverse order
        // it would find no scopes and leave the entries behind.
        tx.rawConnection().update(
            "DELETE FROM cache_entries WHERE space = ? AND scope IN " +
                "(SELECT scope FROM cache_scopes WHERE space = ? AND version <> ?)",
            name,
            name,
            version,
        )
        return tx.rawConnection().update("DELETE FROM cache_scopes WHERE space = ? AND version <> ?", name, version)
    }

    /**
     * COALESCE yields 0 when there are no entries.
     */
    private fun queryTotalBytes(tx: JdbcTransaction): Long =
        tx
            .rawConnection()
            .query("SELECT COALESCE(SUM(bytes), 0) FROM cache_entries") { it.getLong(1) }
            .first()

    /**
     * One write transaction: expired rows go, then scopes of this space idle past
     * [DiskPolicy.idle], then whole scopes in least-recently-read order until the total
     * sits back under the ceiling.
     */
    private fun evict(
        now: Long,
        space: SqliteDiskCache,
        tx: JdbcTransaction,
    ) {
        // Expiry covers every space, and a row expiring exactly at now is removed.
        tx.rawConnection().update("DELETE FROM cache_entries WHERE expires_at IS NOT NULL AND expires_at <= ?", now)

        val idle = space.policy.idle
        if (idle != null) {
            // With now = 10_000 and idle = 3 s, cutoff = 7_000, so scopes last read before 7_000
            // go.
            val cutoff = now - idle.toMillis()
            tx.rawConnection().update(
                "DELETE FROM cache_entries WHERE space = ? AND scope IN " +
                    "(SELECT scope FROM cache_scopes WHERE space = ? AND read_at < ?)",
                space.space,
                space.space,
                cutoff,
            )
            // Runs after the entry delete for the same reason as the version purge.
            tx.rawConnection().update("DELETE FROM cache_scopes WHERE space = ? AND read_at < ?", space.space, cutoff)
        }

        var total =
            tx.rawConnection().query("SELECT COALESCE(SUM(bytes), 0) FROM cache_entries") { it.getLong(1) }.first()
        if (total <= maxBytes) return
        // Least recently read scopes go first.
        val ordered =
            tx.rawConnection().query(
                "SELECT s.space, s.scope, COALESCE((SELECT SUM(e.bytes) FROM cache_entries e " +
                    "WHERE e.space = s.space AND e.scope = s.scope), 0) FROM cache_scopes s " +
                    "ORDER BY s.read_at ASC, s.space, s.scope",
            ) { Triple(it.getString(1), it.getString(2), it.getLong(3)) }
        // Eviction crosses all spaces. With ceiling 100, total 130 and scopes of 20, 15 and 40
        // bytes, oldest first, dropping 20 and 15 leaves 95 and keeps the third.
        for ((spaceName, scope, scopeBytes) in ordered) {
            if (total <= maxBytes) break
            tx.rawConnection().update("DELETE FROM cache_entries WHERE space = ? AND scope = ?", spaceName, scope)
            tx.rawConnection().update("DELETE FROM cache_scopes WHERE space = ? AND scope = ?", spaceName, scope)
            total -= scopeBytes
        }
    }

    companion object Factory {
        /** Default ceiling: 512 MiB. */
        private const val DEFAULT_MAX_BYTES: Long = 512L * 1024 * 1024

        /** Schema of the shared cache file. */
        val schema: SqliteDatabase.Schema =
            SqliteDatabase.Schema(version = 1, tables = listOf(CacheEntriesTable, CacheScopesTable), wal = true)

        fun open(
            path: Path,
            maxBytes: Long = DEFAULT_MAX_BYTES,
            clock: () -> Long = System::currentTimeMillis,
        ): DiskCache {
            require(maxBytes > 0) { "A cache holds something" }
            val database =
                try {
                    // Recovery is tried once. If the fresh file fails too, the exception
                    // propagates.
                    openDatabase(path)
                } catch (e: Exception) {
                    // The file cannot be trusted: drop it with its sidecars and open it afresh.
                    for (suffix in listOf("", "-wal", "-shm")) {
                        Files.deleteIfExists(path.resolveSibling(path.fileName.toString() + suffix))
                    }
                    openDatabase(path)
                }
            return DiskCache(database, maxBytes, clock)
        }

        /**
         * Opens the file, then probes both tables by reading one row back; a failure
         * closes the database and propagates.
         */
        private fun openDatabase(path: Path): SqliteDatabase {
            val database = SqliteDatabase.open(path, schema)
            return try {
                database.read {
                    rawConnection().query("SELECT 1 FROM cache_scopes LIMIT 1") { it.getInt(1) }
                    // Naming every column makes a file whose table lacks one of them fail here
                    // instead of on first use.
                    rawConnection().query(
                        "SELECT space, scope, key, bytes, written_at, expires_at FROM cache_entries LIMIT 1",
                    ) { it.getInt(4) }
                }
                database
            } catch (e: Exception) {
                // Closing before rethrowing releases the file, so the caller can delete it and its
                // sidecars.
                database.close()
                throw e
            }
        }
    }
}
