/*
 * Tests AsyncMemoryCache. Concurrent callers of one key share a single load, both blocking and
 * suspending. A failed load is rethrown and the next call retries it. Byte and count bounds evict
 * through the listener, idle and age expiry follow an injected nanosecond ticker, and entries can
 * be invalidated by key, by predicate or all at once. Every cache runs on one scope with a plain
 * Job.
 */
package app.cache

import com.altatix.cache.CacheStats
import com.altatix.cache.MemoryPolicy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class AsyncMemoryCacheTest {
    private val scope = CoroutineScope(Job())

    @Test
    fun `blocking load is shared by concurrent callers and a failure is rethrown and not kept`() {
        val cache = AsyncMemoryCache<String, String>(scope, MemoryPolicy(maxEntries = 10))
        val loading = CountDownLatch(1)
        val release = CountDownLatch(1)
        var first: String? = null
        // The loader signals loading and then blocks on release, so its load is still running when
        // the second caller arrives.
        val loader = thread { first = cache.getOrLoad("k") { loading.countDown(); release.await(); "v" } }
        loading.await()
        var second: String? = null
        val waiter = thread { second = cache.getOrLoad("k") { error("second load") } }
        // Spinning until the waiter is WAITING ensures it is parked behind the running load before
        // release. Its own loader would throw, so "v" for both callers shows the load was shared.
        while (waiter.state != Thread.State.WAITING) Thread.onSpinWait()
        release.countDown()
        loader.join()
        waiter.join()
        assertEquals(listOf("v", "v"), listOf(first, second))

        val failure = IllegalStateException("down")
        assertSame(failure, assertFailsWith<IllegalStateException> { cache.getOrLoad("f") { throw failure } })
        assertEquals("up", cache.getOrLoad("f") { "up" })
        // One hit, from the waiter. Three loads: k, the failed f and the retried f. One failure.
        assertEquals(CacheStats(hits = 1, loads = 3, failures = 1), cache.stats)
    }

    @Test
    fun `suspending load is shared by concurrent callers and a failed one is retried`() = runBlocking {
        val cache = AsyncMemoryCache<String, String>(scope, MemoryPolicy(maxEntries = 10))
        val gate = CompletableDeferred<String>()
        // Unconfined runs each async at once on this thread, so first is already suspended on gate
        // when second asks for the same key.
        val first = async(Dispatchers.Unconfined) { cache.getOrLoadAsync("k") { gate.await() } }
        val second = async(Dispatchers.Unconfined) { cache.getOrLoadAsync("k") { error("second load") } }
        gate.complete("v")
        assertEquals(listOf("v", "v"), listOf(first.await(), second.await()))

        assertEquals("down", assertFailsWith<IllegalStateException> { cache.getOrLoadAsync("f") { error("down") } }.message)
        assertEquals("up", cache.getOrLoadAsync("f") { "up" })
        assertEquals(CacheStats(hits = 1, loads = 3, failures = 1), cache.stats)
    }

    @Test
    fun `a byte bound needs a weigher, and evictions by bytes or count reach the listener`() {
        assertFailsWith<IllegalArgumentException> { AsyncMemoryCache<String, String>(scope, MemoryPolicy(0, maxBytes = 10)) }

        val evicted = mutableListOf<String>()
        // The arguments are in order: no ticker, a listener that collects evicted keys, and a
        // weigher that weighs each value by its length.
        val bytes = AsyncMemoryCache<String, String>(scope, MemoryPolicy(0, maxBytes = 10), null, { k, _ -> evicted += k }) { it.length.toLong() }
        bytes.getOrLoad("a") { "12345" }
        bytes.getOrLoad("b") { "1234" }
        assertEquals(9L, bytes.weightedSize)
        // Adding c (3) would make 3 + 9 = 12 > 10, so one entry is evicted. The test does not fix
        // which one, only that it is gone and that the weight matches the values left.
        bytes.getOrLoad("c") { "123" }
        assertEquals(1, evicted.size)
        assertEquals(2L, bytes.size)
        assertNull(bytes.getIfPresent(evicted.single()))
        assertEquals(bytes.values.sumOf { it.length }.toLong(), bytes.weightedSize)

        evicted.clear()
        val count = AsyncMemoryCache<String, String>(scope, MemoryPolicy(maxEntries = 2), null, { k, _ -> evicted += k })
        listOf("a", "b", "c").forEach { key -> count.getOrLoad(key) { key } }
        assertEquals(2L, count.size)
        assertEquals(1, evicted.size)
        // With no weigher no weight is tracked, so weightedSize is null.
        assertNull(count.weightedSize)
    }

    @Test
    fun `idle and age expiry follow the ticker`() {
        var now = 0L
        val second = Duration.ofSeconds(1).toNanos()
        val idle = AsyncMemoryCache<String, String>(scope, MemoryPolicy(10, idle = Duration.ofSeconds(10)), { now })
        val age = AsyncMemoryCache<String, String>(scope, MemoryPolicy(10, age = Duration.ofSeconds(10)), { now })
        idle.getOrLoad("k") { "v" }
        age.getOrLoad("k") { "v" }
        now += 6 * second
        assertEquals("v", idle.getIfPresent("k"))
        assertEquals("v", age.getIfPresent("k"))
        // At 12 s the age entry, written at 0 with a 10 s age, has expired. The idle entry was
        // read at 6 s, so only 6 s of idleness have passed.
        now += 6 * second
        assertEquals("v", idle.getIfPresent("k"))
        assertNull(age.getIfPresent("k"))
        // At 23 s, 11 s have passed since the read at 12 s, more than the 10 s idle limit, so
        // values and size count the entry out.
        now += 11 * second
        assertEquals(emptyList(), idle.values)
        assertEquals(0L, idle.size)
    }

    @Test
    fun `invalidate drops one key, the matching keys or all`() {
        val cache = AsyncMemoryCache<String, String>(scope, MemoryPolicy(maxEntries = 10))
        listOf("a1", "a2", "b1", "b2").forEach { key -> cache.getOrLoad(key) { key } }
        cache.invalidate("a1")
        assertNull(cache.getIfPresent("a1"))
        // Only b1 and b2 match, which leaves a2 as the only value since a1 was already dropped.
        cache.invalidateMatching { it.startsWith("b") }
        assertEquals(listOf("a2"), cache.values)
        cache.invalidateAll()
        assertEquals(0L, cache.size)
    }
}
