/*
 * Builds one cache of each kind on a shared coroutine scope and a disk file, then calls each one
 * twice. The second call passes a loader that throws, so the run fails unless that call is
 * answered from what was kept. All four caches are then registered with a CacheRegistry. One
 * report per cache is printed, and the cache named users is cleared.
 */
package app.cache

import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.cache.RevalidatingCache
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The example caller: wires a disk space and one cache of each kind into a [CacheRegistry], makes
 * a few calls, prints the reports and clears one cache by name. Its argument is the cache file.
 */
fun main(args: Array<String>) = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    DiskCache.open(Path.of(args.firstOrNull() ?: "example-cache.db")).use { disk ->
        val space = disk.openSpace("answers", version = 1, DiskPolicy(idle = Duration.ofDays(7)))

        val users = AsyncMemoryCache<String, String>(scope, MemoryPolicy(maxEntries = 1_000, idle = Duration.ofMinutes(10)))
        users.getOrLoad("ada") { "Ada Lovelace" }
        users.getOrLoadAsync("ada") { error("already loaded") }

        val pages = RevalidatingCache<String, String>(scope, MemoryPolicy(maxEntries = 100), null)
        // The first get stores the page with validator v1 and one minute of freshness. With force
        // = true the second get asks the source anyway, and Unchanged keeps the stored page.
        pages.get("/home", force = false) { RevalidatingCache.Answer.Changed("<h1>Home</h1>", "v1", Duration.ofMinutes(1)) }
        pages.get("/home", force = true) { RevalidatingCache.Answer.Unchanged(Duration.ofMinutes(1)) }

        val answers = KeptAnswers<String>(scope, MemoryPolicy(maxEntries = 100), { it.toByteArray() }, { String(it) })
        answers.setBackend(space)
        // The same parts always give the same fingerprint, so the second getOrCompute finds the
        // kept answer.
        val fingerprint = KeptAnswers.fingerprint("sales", "2026")
        answers.getOrCompute("reports", "yearly", fingerprint) { "42 sales" }
        answers.getOrCompute("reports", "yearly", fingerprint) { error("already kept") }

        val registry = CacheRegistry()
        registry.registerMemory("users", users)
        registry.registerRevalidating("pages", pages)
        registry.registerKept("reports", answers)
        registry.registerDisk(space)
        registry.getReports().forEach(::println)
        // Only users matches, so clearMatching returns 1 and this prints "cleared 1 cache".
        println("cleared ${registry.clearMatching("users")} cache")
    }
}
