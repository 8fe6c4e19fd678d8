package app.cache

import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.RevalidatingCache
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * The running application's caches, so one report and one clear action cover them all.
 */
class CacheRegistry {
    private val registrations = ConcurrentHashMap<String, Registration>()

    /** Add a cache to the report with one that knows how to read and one that knows how to clear it. */
    fun register(name: String, report: () -> CacheReport, clearAction: () -> Unit) {
        // Registering under a name already in use replaces the earlier cache in reports and
        // clearing.
        registrations[name] = Registration(report, clearAction)
    }

    /** Add an in-memory [AsyncMemoryCache]. */
    fun registerMemory(name: String, cache: AsyncMemoryCache<*, *>) = register(
        name = name,
        report = {
            val stats = cache.stats
            CacheReport(
                name = name, medium = "memory", entries = cache.size, bytes = cache.weightedSize,
                hits = stats.hits, loads = stats.loads, failures = stats.failures,
                policy = Describer.describeMemory(cache.policy),
            )
        },
        clearAction = cache::invalidateAll,
    )

    /** Add a [RevalidatingCache]. */
    fun registerRevalidating(name: String, cache: RevalidatingCache<*, *>) = register(
        name = name,
        report = {
            val stats = cache.stats
            CacheReport(
                name = name, medium = "memory", entries = cache.entryCount,
                hits = stats.hits, loads = stats.asks, failures = stats.failures,
                policy = "${Describer.describeMemory(cache.policy)} · fresh as the source says, then asked if changed (${stats.unchanged} unchanged)",
            )
        },
        clearAction = cache::clear,
    )

    /** Add a [KeptAnswers], which keeps answers by a hash of what they were made from. */
    fun registerKept(name: String, answers: KeptAnswers<*>) = register(
        name = name,
        report = {
            val stats = answers.getStats()
            val disk = answers.getBackend()?.let { " · on disk as ${it.space}" }.orEmpty()
            CacheReport(
                name = name, medium = "memory", entries = answers.storeSize,
                hits = stats.hits, loads = stats.loads, failures = stats.failures,
                policy = "${Describer.describeMemory(answers.policy)} · by a hash of what it was made from$disk",
            )
        },
        clearAction = answers::clear,
    )

    /** Add a [SqliteDiskCache], reported under its space with the medium `disk`. */
    fun registerDisk(cache: SqliteDiskCache) = register(
        name = cache.space,
        report = {
            val stats = cache.stats()
            CacheReport(
                name = cache.space, medium = "disk", entries = stats.entries, bytes = stats.bytes, scopes = stats.scopes,
                policy = Describer.describeDisk(cache.policy),
            )
        },
        clearAction = cache::clear,
    )

    /**
     * Produce the report, sorted by name. A cache that can't answer right now is skipped, and the rest are still listed.
     */
    fun getReports(): List<CacheReport> =
        registrations.entries.sortedWith(KeyComparator())
            .mapNotNull { (_, value) -> runCatching { value.report() }.getOrNull() }

    /** Clear one cache by its name, or all of them when [name] is null. Returns how many were cleared. */
    fun clearMatching(name: String?): Int {
        // A null name matches every registration; an unknown name matches none, so 0 comes back.
        val targets = registrations.filterKeys { name == null || it == name }
        // A clear action that throws is not counted and does not stop the others from running.
        return targets.count { runCatching { it.value.clearAction() }.isSuccess }
    }

    companion object Describer {
        fun describeMemory(policy: MemoryPolicy): String {
            val maxBytes = policy.maxBytes
            // maxBytes wins when set, even if maxEntries is also set; a limit of 1 gets the
            // singular form.
            val capacity = when {
                maxBytes != null -> "at most ${formatBytes(maxBytes)}"
                policy.maxEntries == 1L -> "1 entry"
                else -> "${policy.maxEntries} entries"
            }
            val idle = policy.idle?.let { "idle ${formatDuration(it)}" }
            val age = policy.age?.let { "age ${formatDuration(it)}" }
            // Absent idle or age limits are left out, giving e.g. "at most 8 MB · idle 10 min".
            return listOfNotNull(capacity, idle, age).joinToString(" · ")
        }

        fun describeDisk(policy: DiskPolicy): String {
            val idle = policy.idle?.let { "idle ${formatDuration(it)}" }
            val age = policy.age?.let { "age ${formatDuration(it)}" }
            // With neither limit set, the disk policy reads "until cleared".
            return listOfNotNull(idle, age).joinToString(" · ").ifEmpty { "until cleared" }
        }

        fun formatBytes(bytes: Long): String = when {
            // Uses the largest unit that divides evenly: 2_097_152 gives "2 MB", 1_536 gives "1536
            // bytes", 0 gives "0 bytes".
            bytes >= 1_048_576 && bytes % 1_048_576 == 0L -> "${bytes / 1_048_576} MB"
            bytes >= 1_024 && bytes % 1_024 == 0L -> "${bytes / 1_024} KB"
            bytes == 1L -> "1 byte"
            else -> "$bytes bytes"
        }

        fun formatDuration(duration: Duration): String = when {
            // Picks the largest unit that divides the duration exactly: 90 minutes gives "90 min"
            // rather than hours, 48 hours gives "2 days", 1.5 s gives "1500 ms".
            duration.toDays() >= 1 && duration == Duration.ofDays(duration.toDays()) ->
                "${duration.toDays()} ${if (duration.toDays() == 1L) "day" else "days"}"
            duration.toHours() >= 1 && duration == Duration.ofHours(duration.toHours()) -> "${duration.toHours()} h"
            duration.toMinutes() >= 1 && duration == Duration.ofMinutes(duration.toMinutes()) -> "${duration.toMinutes()} min"
            duration.toSeconds() >= 1 && duration == Duration.ofSeconds(duration.toSeconds()) -> "${duration.toSeconds()} s"
            // A remainder below one millisecond falls through to nanoseconds, so 1.5 ms gives
            // "1500000 ns".
            duration == Duration.ofMillis(duration.toMillis()) -> "${duration.toMillis()} ms"
            else -> "${duration.toNanos()} ns"
        }
    }

    /**
     * Holds the pair given to register; neither runs until a report or a clear is asked for.
     */
    private class Registration(val report: () -> CacheReport, val clearAction: () -> Unit)
}
