/*
 * Tests KeptAnswers: an answer is reused only while its fingerprint matches, and force recomputes
 * it. Answers refused by the keep predicate are computed on every ask. Fingerprints frame their
 * parts, and answers written to a disk space are read back by a new instance.
 */
package com.altatix.cache

import app.cache.DiskCache
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class KeptAnswersTest {
    private val computed = mutableListOf<String>()

    /**
     * The last lambda keeps every answer except the string "rejected".
     */
    private fun answers() = KeptAnswers<String>(CoroutineScope(Job()), MemoryPolicy(maxEntries = 10), { it.toByteArray() }, { String(it) }, { it != "rejected" })

    private suspend fun KeptAnswers<String>.ask(fingerprint: String, answer: String, force: Boolean = false) =
        getOrCompute("scope", "slot", fingerprint, force) { computed += answer; answer }

    @Test
    fun `an answer is kept while its fingerprint matches`() = runBlocking {
        val answers = answers()
        assertEquals("a", answers.ask("f1", "a"))
        assertEquals("a", answers.ask("f1", "never"))
        assertEquals("b", answers.ask("f2", "b"))
        assertEquals("c", answers.ask("f1", "c", force = true))
        // rejected is computed on both asks because the predicate keeps it out of the cache. That
        // makes five computations, with the second f1 ask the only hit.
        assertEquals("rejected", answers.ask("f3", "rejected"))
        assertEquals("rejected", answers.ask("f3", "rejected"))
        assertEquals(listOf("a", "b", "c", "rejected", "rejected"), computed)
        assertEquals(CacheStats(hits = 1, loads = 5, failures = 0), answers.getStats())
        // A fingerprint containing a newline is refused. On disk the fingerprint and the answer
        // are joined by a newline, as the "f1\na" check below shows.
        assertFailsWith<IllegalArgumentException> { answers.ask("f\n1", "a") }
        answers.clear()
        assertEquals(0L, answers.storeSize)
    }

    @Test
    fun `fingerprints frame their parts`() {
        // a,b against ab, and null against empty, must all give distinct fingerprints, and every
        // fingerprint is 64 characters long.
        val prints = listOf(listOf("a", "b"), listOf("ab"), listOf(null), listOf("")).map { KeptAnswers.fingerprint(*it.toTypedArray()) }
        assertEquals(prints.size, prints.toSet().size)
        assertEquals(KeptAnswers.fingerprint("a", "b"), KeptAnswers.fingerprint("a", "b"))
        assertEquals(64, prints.first().length)
    }

    @Test
    fun `answers kept on disk are read back after a restart, for their own fingerprint only`(@TempDir dir: Path) = runBlocking {
        DiskCache.open(dir.resolve("cache.db")).use { disk ->
            val space = disk.openSpace("kept", 1, DiskPolicy())
            answers().apply { setBackend(space) }.ask("f1", "a")
            assertEquals("f1\na", String(space.get("scope", "slot")!!))

            val restarted = answers().apply { setBackend(space) }
            assertEquals("a", restarted.ask("f1", "never"))
            assertEquals("b", restarted.ask("f2", "b"))
            assertEquals(listOf("a", "b"), computed)
            // force recomputes even though f1 is stored on disk, so "c" is returned rather than
            // "a".
            assertNotEquals("a", answers().apply { setBackend(space) }.ask("f1", "c", force = true))
        }
    }
}
