package app.cache

import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskStats
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import java.util.concurrent.atomic.AtomicInteger

/**
 * Per-(space, scope) cache over the shared [SqliteDatabase]. Every row is addressed by the composite
 * key `(space, scope, key)`, so spaces never collide and a whole space can be dropped with [clear].
 *
 *  - **TTL.** Each entry records `written_at` and `expires_at` (null = never), both on [clock].
 *    Reads skip entries past `expires_at`; `expires_at` is derived from [DiskPolicy.age].
 *  - **Activity.** Every put sets the scope's `read_at`; a read advances it only once it has fallen
 *    behind by at least `min(1 hour, idle / 4)`. After every [SWEEP_BATCH] written entries the
 *    [sweep] callback is invoked with this cache.
 */
class SqliteDiskCache(
    private val database: SqliteDatabase,
    val space: String,
    val version: Int,
    val policy: DiskPolicy,
    private val clock: () -> Long,
    private val sweep: (SqliteDiskCache) -> Unit,
) {
    /** Entries written since [sweep] was last invoked. */
    private val pendingWrites = AtomicInteger()

    /** a read only advances the scope's `read_at` once it has fallen behind by this much. */
    private val touchIntervalMillis: Long =
        // 3_600_000 ms is one hour
        policy.idle?.let { minOf(3_600_000L, it.toMillis() / 4) } ?: 3_600_000L

    /**
     * Fetch single entry
     */
    fun get(
        scope: String,
        key: String
    ): ByteArray? {
        return getAll(scope, listOf(key))[key]
    }

    /**
     * Fetch  set entries all in one go
     */
    fun getAll(
        scope: String,
        keys: Collection<String>
    ): Map<String, ByteArray> {
        // Empty input returns without querying or touching the scope.
        if (keys.isEmpty()) return emptyMap()
        val now = clock()

        // Large key sets load the whole scope and filter it in memory.
        val result: Map<String, ByteArray> = if (keys.size > 2000) {
            // Above 2000 keys, a single scope scan replaces at least five chunked queries. The
            // hash set keeps each filter lookup constant-time.
            val wanted = keys.toHashSet()
            loadScope(scope, now).filterKeys { it in wanted }
        } else {
            hashMapOf<String, ByteArray>().also { found ->
                database.read { loadEntriesInChunks(keys, scope, now, found) }
            }
        }

        // Only hits advance read_at, so repeated misses do not keep a scope looking active.
        if (result.isNotEmpty()) touchScope(scope, now)
        return result
    }

    /** Fetches every live entry under `scope`. */
    fun getScopeEntries(scope: String): Map<String, ByteArray> {
        val now = clock()
        return loadScope(scope, now).also { if (it.isNotEmpty()) touchScope(scope, now) }
    }

    /**
     * Loads the listed ones in `chunked(500)` query each, to stay under SQLite's bound-parameter limit.
     */
    private fun JdbcTransaction.loadEntriesInChunks(
        keys: Collection<String>,
        scope: String,
        now: Long,
        found: HashMap<String, ByteArray>,
    ) {
        // Each query binds 500 keys plus space, scope and now, which is 503 parameters.
        keys.chunked(500).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            rawConnection().query(
                "SELECT key, value FROM cache_entries WHERE space = ? AND scope = ? AND key IN ($placeholders) " +
                    "AND (expires_at IS NULL OR expires_at > ?)",
                space, scope, *chunk.toTypedArray(), now,
            ) { found[it.getString(1)] = it.getBytes(2) }
        }
    }

    /**
     * Loads every entry the database holds for `scope`, skipping the ones already past their TTL.
     */
    private fun loadScope(
        scope: String,
        now: Long,
    ): HashMap<String, ByteArray> =
        hashMapOf<String, ByteArray>().also { found ->
            database.read {
                rawConnection().query(
                    "SELECT key, value FROM cache_entries WHERE space = ? AND scope = ? AND (expires_at IS NULL OR expires_at > ?)",
                    space, scope, now,
                ) { found[it.getString(1)] = it.getBytes(2) }
            }
        }

    /**
     * Put a single entry
     */
    fun put(
        scope: String,
        key: String,
        value: ByteArray,
    ) {
        putAll(scope, mapOf(key to value))
    }

    /**
     * Put entries all in one go.
     */
    fun putAll(
        scope: String,
        entries: Map<String, ByteArray>,
    ) {
        // An empty map writes no scope row and adds nothing to pendingWrites.
        if (entries.isEmpty()) return

        val now = clock()
        // All entries in one batch share one expiry. With age = 10 min and now = 1_000, expiresAt
        // is 601_000. A null age stores NULL, which never expires.
        val expiresAt = policy.age?.let { now + it.toMillis() }
        database.write {
            // The scope row is upserted before the entries, so every scope holding entries has a
            // read_at to touch. Each put also overwrites the stored version.
            rawConnection().update(
                "INSERT INTO cache_scopes (space, scope, version, read_at) VALUES (?, ?, ?, ?) " +
                        "ON CONFLICT (space, scope) DO UPDATE SET read_at = excluded.read_at, version = excluded.version",
                space, scope, version, now,
            )

            rawConnection().batchUpdate(
                "INSERT OR REPLACE INTO cache_entries (space, scope, key, value, bytes, written_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                entries.entries,
            ) { (key, value) ->
                arrayOf<Any?>(
                    space,
                    scope,
                    key,
                    value,
                    value.size,
                    now,
                    expiresAt,
                )
            }
        }

        // The counter restarts at zero instead of carrying the excess, so one putAll of 300
        // entries triggers a single callback and the next count starts fresh.
        if (pendingWrites.addAndGet(entries.size) >= SWEEP_BATCH) {
            pendingWrites.set(0)
            sweep(this)
        }
    }

    /**
     * Remove a single entry without an affect on the parent
     */
    fun remove(scope: String, key: String) {
        // This leaves cache_scopes and pendingWrites unchanged.
        database.write {
            rawConnection().update(
                "DELETE FROM cache_entries WHERE space = ? AND scope = ? AND key = ?",
                space, scope, key,
            )
        }
    }

    /** Remove all children and the parent */
    fun clear() {
        // Both deletes cover every scope in this space, not a single scope.
        database.write {
            rawConnection().update(
                "DELETE FROM cache_entries WHERE space = ?",
                space,
            )
            rawConnection().update(
                "DELETE FROM cache_scopes WHERE space = ?",
                space,
            )
        }
    }

    /** Get the current space stats */
    fun stats(): DiskStats {
        val now = clock()
        return database.read {
            // Expired rows are excluded from the totals. COALESCE makes bytes 0 when nothing is
            // live.
            rawConnection().query(
                "SELECT COUNT(*), COALESCE(SUM(bytes), 0), COUNT(DISTINCT scope) FROM cache_entries " +
                        "WHERE space = ? AND (expires_at IS NULL OR expires_at > ?)",
                space, now,
            ) { DiskStats(it.getLong(1), it.getLong(2), it.getInt(3)) }.first()
        }
    }

    /**
     * Advances `scope`'s `readAt` to now, but only once it has fallen behind by at least
     * [touchIntervalMillis].
     */
    private fun touchScope(
        scope: String,
        now: Long,
    ) {
        // A scope with no cache_scopes row is never touched. The read and the update run in
        // separate calls.
        val readAt = database.read {
            rawConnection().query(
                "SELECT read_at FROM cache_scopes WHERE space = ? AND scope = ?",
                space, scope,
            ) { it.getLong(1) }.firstOrNull()
        } ?: return

        // The now > readAt check keeps a clock that has stepped backwards from rewinding read_at.
        // The read_at < ? condition stops an older timestamp from overwriting a newer one written
        // meanwhile. For example, with idle = 2 h the interval is 30 min.
        if (now > readAt && now - readAt >= touchIntervalMillis) {
            database.write {
                rawConnection().update(
                    "UPDATE cache_scopes SET read_at = ? WHERE space = ? AND scope = ? AND read_at < ?",
                    now, space, scope, now,
                )
            }
        }
    }

    companion object {
        /** Number of written entries after which [sweep] is invoked. */
        private const val SWEEP_BATCH = 256
    }
}
