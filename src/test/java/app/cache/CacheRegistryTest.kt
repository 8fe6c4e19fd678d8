/*
 * Tests CacheRegistry: reports come sorted by name, each with its policy rendered as text. A
 * registration whose report or clear throws is left out of both the reports and the clear count.
 * The Describer helpers are checked for how they format sizes, durations and policies.
 */
package app.cache

import app.cache.CacheRegistry.Describer.describeDisk
import app.cache.CacheRegistry.Describer.describeMemory
import app.cache.CacheRegistry.Describer.formatBytes
import app.cache.CacheRegistry.Describer.formatDuration
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.RevalidatingCache
import java.nio.file.Path
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.jupiter.api.io.TempDir

class CacheRegistryTest {
    private val scope = CoroutineScope(Job())

    @Test
    fun `reports are sorted by name with their policies, and clears are counted`(@TempDir dir: Path) {
        DiskCache.open(dir.resolve("cache.db")).use { disk ->
            val registry = CacheRegistry()
            val memory = AsyncMemoryCache<String, String>(scope, MemoryPolicy(1, idle = Duration.ofMinutes(10)))
            memory.getOrLoad("k") { "v" }
            registry.registerMemory("memory", memory)
            registry.registerRevalidating("pages", RevalidatingCache<String, String>(scope, MemoryPolicy(5), null))
            registry.registerKept("kept", KeptAnswers<String>(scope, MemoryPolicy(5), { it.toByteArray() }, { String(it) }))
            registry.registerDisk(disk.openSpace("disk", 1, DiskPolicy(age = Duration.ofHours(2))))
            // broken throws from both its report and its clear callback. The expected list and the
            // count of 4 show it is skipped rather than failing the whole call.
            registry.register("broken", { error("no report") }, { error("no clear") })

            assertEquals(
                listOf(
                    CacheReport("disk", "disk", 0, bytes = 0, scopes = 0, policy = "age 2 h"),
                    CacheReport("kept", "memory", 0, hits = 0, loads = 0, failures = 0, policy = "5 entries · by a hash of what it was made from"),
                    CacheReport("memory", "memory", 1, hits = 0, loads = 1, failures = 0, policy = "1 entry · idle 10 min"),
                    CacheReport("pages", "memory", 0, hits = 0, loads = 0, failures = 0, policy = "5 entries · fresh as the source says, then asked if changed (0 unchanged)"),
                ),
                registry.getReports(),
            )
            // A name clears only that cache and counts 1. An unknown name clears none, and null
            // clears every cache whose clear succeeds: four of the five.
            assertEquals(1, registry.clearMatching("memory"))
            assertEquals(0L, memory.size)
            assertEquals(0, registry.clearMatching("unknown"))
            assertEquals(4, registry.clearMatching(null))
        }
    }

    @Test
    fun `policies read as their texts`() {
        // A size moves to a larger unit only when it divides evenly: 2097152 is 2 MB and 3072 is 3
        // KB, but 1536 stays in bytes.
        assertEquals(listOf("2 MB", "1536 bytes", "0 bytes", "1 byte", "3 KB"), listOf(2_097_152L, 1_536, 0, 1, 3_072).map(::formatBytes))
        // Durations follow the same rule: 90 minutes is not a whole number of hours, so it stays
        // "90 min"; 48 h becomes "2 days"; and 1500 ms stays in ms.
        assertEquals(
            listOf("90 min", "2 days", "1 day", "3 h", "5 s", "1500 ms", "1500000 ns"),
            listOf(Duration.ofMinutes(90), Duration.ofHours(48), Duration.ofDays(1), Duration.ofHours(3), Duration.ofSeconds(5), Duration.ofMillis(1500), Duration.ofNanos(1_500_000)).map(::formatDuration),
        )
        // When maxBytes is set the bound reads in bytes, and maxEntries 3 is not shown.
        assertEquals("at most 8 MB · idle 10 min", describeMemory(MemoryPolicy(3, maxBytes = 8L shl 20, idle = Duration.ofMinutes(10))))
        assertEquals("3 entries · age 1 s", describeMemory(MemoryPolicy(3, age = Duration.ofSeconds(1))))
        assertEquals("until cleared", describeDisk(DiskPolicy()))
        assertEquals("idle 7 days · age 1 h", describeDisk(DiskPolicy(Duration.ofDays(7), Duration.ofHours(1))))
    }
}
