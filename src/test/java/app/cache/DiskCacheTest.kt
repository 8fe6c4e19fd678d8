/*
 * Tests DiskCache and its spaces against a file in a temporary directory, with time injected as a
 * millisecond clock read from now. The tests cover WAL setup and recovery from a damaged file,
 * space names and version checks, put, get, expiry and remove, and getAll in chunks. They also
 * cover the throttled read_at update, the sweep on first open, and the byte bound enforced by the
 * periodic sweep.
 */
package app.cache

import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskStats
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class DiskCacheTest {
    @TempDir
    lateinit var dir: Path
    private val path by lazy { dir.resolve("cache.db") }
    private var now = 0L
    private val minute = Duration.ofMinutes(1).toMillis()

    private fun open(maxBytes: Long = 1_000_000) = DiskCache.open(path, maxBytes) { now }

    private fun bytes(size: Int) = ByteArray(size) { 7 }

    @Test
    fun `the file gets its schema in WAL mode, and a damaged one is made afresh`() {
        // 4096 bytes of 7s plus a stray WAL file do not form a valid SQLite database, so opening
        // must replace them and still work.
        Files.write(path, bytes(4096))
        Files.write(dir.resolve("cache.db-wal"), bytes(100))
        open().use { disk ->
            disk.openSpace("s", 1, DiskPolicy()).put("scope", "key", bytes(3))
            assertEquals(3L, disk.totalBytes)
            // A separate JDBC connection reads the journal mode from the file itself. This checks
            // that WAL persisted, which SQLite keeps in the file.
            DriverManager.getConnection("jdbc:sqlite:$path").use { connection ->
                assertEquals(listOf("wal"), connection.query("PRAGMA journal_mode") { it.getString(1) })
            }
        }
    }

    @Test
    fun `a space is named, and opening it under another version purges or refuses`() {
        open().use { disk ->
            assertFailsWith<IllegalArgumentException> { disk.openSpace(" ", 1, DiskPolicy()) }
            // Blank names and 65-character names are refused with IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { disk.openSpace("x".repeat(65), 1, DiskPolicy()) }
            disk.openSpace("s", 1, DiskPolicy()).put("scope", "key", bytes(3))
            disk.openSpace("t", 1, DiskPolicy()).put("scope", "key", bytes(4))
            // While s is open at version 1 in this DiskCache, version 2 is refused. After a reopen
            // the same request purges s instead, leaving only t's 4 bytes.
            assertFailsWith<IllegalStateException> { disk.openSpace("s", 2, DiskPolicy()) }
        }
        open().use { disk ->
            assertNull(disk.openSpace("s", 2, DiskPolicy()).get("scope", "key"))
            assertEquals(4L, disk.totalBytes)
        }
    }

    @Test
    fun `entries are put, read, expired and removed`() {
        open().use { disk ->
            val space = disk.openSpace("s", 1, DiskPolicy(age = Duration.ofMinutes(10)))
            space.putAll("scope", mapOf("a" to bytes(1), "b" to bytes(2)))
            space.put("other", "c", bytes(3))
            assertContentEquals(bytes(2), space.get("scope", "b"))
            assertEquals(setOf("a", "b"), space.getAll("scope", listOf("a", "b", "z")).keys)
            assertEquals(setOf("a", "b"), space.getScopeEntries("scope").keys)
            assertEquals(DiskStats(entries = 3, bytes = 6, scopes = 2), space.stats())
            space.remove("scope", "a")
            assertNull(space.get("scope", "a"))
            // With an age of 10 minutes from a write at 0, the entry is still read 1 ms before 10
            // minutes and is gone at exactly 10 minutes.
            now = 10 * minute - 1
            assertContentEquals(bytes(3), space.get("other", "c"))
            now = 10 * minute
            assertNull(space.get("other", "c"))
            // b was also written at time 0, so it expires along with c, and stats count no expired
            // rows.
            assertEquals(DiskStats(entries = 0, bytes = 0, scopes = 0), space.stats())
            space.clear()
            assertEquals(0L, disk.totalBytes)
        }
    }

    @Test
    fun `getAll reads in chunks and, past 2000 keys, by one scope scan`() {
        open().use { disk ->
            val space = disk.openSpace("s", 1, DiskPolicy())
            // 1201 requested keys stay under the 2000 threshold and are read in chunks. 2501 keys
            // exceed it and are read by one scan of the scope. Both reads must skip the missing
            // key.
            val keys = (0 until 2500).map { "k$it" }
            space.putAll("scope", keys.associateWith { bytes(1) })
            assertEquals(keys.take(1200).toSet(), space.getAll("scope", keys.take(1200) + "missing").keys)
            assertEquals(keys.toSet(), space.getAll("scope", keys + "missing").keys)
        }
    }

    @Test
    fun `a read moves the scope's read_at only after min(1 h, idle over 4)`() {
        open().use { disk ->
            val space = disk.openSpace("s", 1, DiskPolicy(idle = Duration.ofMinutes(40)))
            space.put("early", "k", bytes(1))
            space.put("late", "k", bytes(1))
            // An idle limit of 40 min gives a throttle of min(1 h, 40/4 min) = 10 min. The read at
            // 9 min is under it, so early keeps read_at 0, while the read at 10 min moves late to
            // 10. At 45 min the sweep drops early (45 ≥ 40) and keeps late (35 < 40).
            now = 9 * minute
            space.get("early", "k")
            now = 10 * minute
            space.get("late", "k")
            now = 45 * minute
            disk.sweep(space)
            assertNull(space.get("early", "k"))
            assertContentEquals(bytes(1), space.get("late", "k"))
        }
    }

    @Test
    fun `the first open sweeps expired rows and idle scopes of its space`() {
        open().use { disk ->
            disk.openSpace("idle", 1, DiskPolicy(idle = Duration.ofMinutes(1))).put("scope", "k", bytes(1))
            disk.openSpace("aged", 1, DiskPolicy(age = Duration.ofMinutes(1))).put("scope", "k", bytes(2))
            disk.openSpace("kept", 1, DiskPolicy()).put("scope", "k", bytes(4))
        }
        // By 2 min both the idle and the aged entries are past their limits. A totalBytes of 4
        // leaves only kept's entry counted.
        now = 2 * minute
        open().use { disk ->
            disk.openSpace("idle", 1, DiskPolicy(idle = Duration.ofMinutes(1)))
            assertEquals(4L, disk.totalBytes)
        }
    }

    @Test
    fun `every 256 writes a sweep drops the least recently read scopes of all spaces down to maxBytes`() {
        open(maxBytes = 1000).use { disk ->
            val a = disk.openSpace("a", 1, DiskPolicy())
            val b = disk.openSpace("b", 1, DiskPolicy())
            now = 1
            b.put("oldest", "k", bytes(400))
            now = 2
            a.put("older", "k", bytes(400))
            now = 3
            a.putAll("new", (1..254).associate { "k$it" to bytes(1) })
            assertEquals(1054L, disk.totalBytes)
            // This put brings the total to 1055 and crosses the write count that triggers the
            // sweep. The sweep drops the least recently read scope, b's oldest at now 1, giving
            // 1055 − 400 = 655. That is under 1000, so older stays.
            a.put("new", "k255", bytes(1))
            assertEquals(655L, disk.totalBytes)
            assertNull(b.get("oldest", "k"))
        }
    }
}
