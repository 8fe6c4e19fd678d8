/*
 * Tests RevalidatingCache with a nanosecond ticker read from now and an Unconfined scope. Each
 * fetch records the validator it was asked with, so asked shows when the source was consulted and
 * with which validator.
 */
package com.altatix.cache

import com.altatix.cache.RevalidatingCache.Answer
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class RevalidatingCacheTest {
    private var now = 0L
    private val cache = RevalidatingCache<String, String>(CoroutineScope(Dispatchers.Unconfined), MemoryPolicy(maxEntries = 10)) { now }
    private val tenSeconds = Duration.ofSeconds(10)
    private val asked = mutableListOf<String?>()

    private suspend fun get(key: String, answer: Answer<String>, force: Boolean = false) =
        cache.get(key, force) { validator -> asked += validator; answer }

    @Test
    fun `a stale entry is revalidated with its validator and force always asks`() = runBlocking {
        assertEquals("a", get("k", Answer.Changed("a", "v1", tenSeconds)))
        // Within the ten seconds the entry is fresh, so the fetch is not called and "never" is not
        // returned.
        assertEquals("a", get("k", Answer.Changed("never", "v9", tenSeconds)))
        now += tenSeconds.toNanos()
        // Exactly ten seconds on, the entry is stale, so the fetch gets v1. Unchanged keeps "a"
        // and restarts its freshness, which is why the get ten seconds minus 1 ns later is still
        // fresh.
        assertEquals("a", get("k", Answer.Unchanged(tenSeconds)))
        now += tenSeconds.toNanos() - 1
        assertEquals("a", get("k", Answer.Changed("never", "v9", tenSeconds)))
        assertEquals("b", get("k", Answer.Changed("b", "v2", tenSeconds), force = true))
        // A freshness of zero makes the next get ask the source again without force.
        assertEquals("c", get("k", Answer.Changed("c", "v3", Duration.ZERO), force = true))
        assertEquals("d", get("k", Answer.Changed("d", "v4", tenSeconds)))
        assertEquals(listOf(null, "v1", "v1", "v2", "v3"), asked)
        // fresh counts the two gets answered without asking. changed counts four: a, b, c and d.
        assertEquals(RevalidatingCache.Stats(fresh = 2, unchanged = 1, changed = 4, failures = 0), cache.stats)
        assertEquals(1L, cache.entryCount)
        cache.invalidate { it == "k" }
        assertEquals(0L, cache.entryCount)
    }

    @Test
    fun `unchanged is refused when nothing was stored to compare with`() = runBlocking {
        // Unchanged is refused with IllegalStateException both when nothing is stored and when the
        // stored entry has a null validator.
        assertFailsWith<IllegalStateException> { get("k", Answer.Unchanged(tenSeconds)) }
        get("k", Answer.Changed("a", null, Duration.ZERO))
        assertFailsWith<IllegalStateException> { get("k", Answer.Unchanged(tenSeconds)) }
        cache.clear()
        assertEquals(0L, cache.entryCount)
    }

    @Test
    fun `callers waiting behind a load share its value or its failure`() = runBlocking {
        val gate = CompletableDeferred<Answer<String>>()
        val first = async(Dispatchers.Unconfined) { cache.get("k", false) { gate.await() } }
        val waiter = async(Dispatchers.Unconfined) { get("k", Answer.Changed("second", "v9", tenSeconds)) }
        gate.complete(Answer.Changed("a", "v1", Duration.ZERO))
        assertEquals(listOf("a", "a"), listOf(first.await(), waiter.await()))

        val failure = IllegalStateException("down")
        val failing = CompletableDeferred<Unit>()
        val loader = async(Dispatchers.Unconfined) { runCatching { cache.get("k", false) { failing.await(); throw failure } }.exceptionOrNull() }
        // behind joins the running load and receives the same failure without calling its own
        // fetch, so asked stays empty and the failure is counted once.
        val behind = async(Dispatchers.Unconfined) { runCatching { get("k", Answer.Unchanged(tenSeconds)) }.exceptionOrNull() }
        failing.complete(Unit)
        assertSame(failure, loader.await())
        assertSame(failure, behind.await())
        assertEquals(emptyList(), asked)
        assertEquals(1L, cache.stats.failures)
    }
}
