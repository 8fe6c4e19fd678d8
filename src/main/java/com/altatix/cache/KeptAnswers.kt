package com.altatix.cache

import app.cache.AsyncMemoryCache
import app.cache.SqliteDiskCache
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A cache for answers: returns a stored answer while its question still matches, and computes
 * one only for a question it holds no matching answer for.
 *
 * A question is recognised by its scope, its slot and the **fingerprint you pass**. Make the
 * fingerprint change whenever anything that shapes the answer changes; [fingerprint] builds one
 * from a list of parts.
 *
 * An optional backend keeps answers below the in-memory store. A blob read from it is decoded
 * only when it carries the same fingerprint that was passed; anything else is treated as a miss.
 */
class KeptAnswers<V : Any>(
    scope: CoroutineScope,
    val policy: MemoryPolicy,
    private val writeFunction: (V) -> ByteArray,
    private val readFunction: (ByteArray) -> V,
    private val keepFunction: (V) -> Boolean = { true },
    ticker: (() -> Long)? = null
) {
    private data class Key(val scope: String, val slot: String, val fingerprint: String)

    // In-memory layer in front of the optional backend.
    private val store = AsyncMemoryCache<Key, V>(scope, policy, ticker)

    // The marker of the computation that currently owns each key, so a stale computation does
    // not write to the backend.
    private val inFlight = ConcurrentHashMap<Key, Any>()

    // An optional second layer below the store, read when the store has to load a key and
    // written after a fresh answer is kept. Null keeps the store on its own.
    private val backend = AtomicReference<SqliteDiskCache?>(null)

    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val errors = AtomicLong()

    /** The second layer under the store, or null when there is none. */
    fun getBackend(): SqliteDiskCache? = backend.get()

    /** Attaches a backend, so a fresh computation is also written to it. */
    fun setBackend(db: SqliteDiskCache) = backend.set(db)

    /**
     * Returns a stored answer to the question, or computes it when no matching one is stored.
     *
     * @param scope the first part of the key the answer is stored under.
     * @param slot the second part of the key, so that several answers can be kept under one
     *   scope.
     * @param fingerprint identifies the question; it must not contain a line break.
     * @param force computes the answer again even when one is stored for this key.
     * @param compute computes the answer, when neither the store nor the backend provides it.
     * @return the stored answer when it matches, otherwise the fresh one. A fresh answer that
     *   the keep function rejects is still returned, but not written to the backend.
     */
    suspend fun getOrCompute(
        scope: String,
        slot: String,
        fingerprint: String,
        force: Boolean = false,
        compute: suspend () -> V
    ): V {
        /**
         * The blob header ends at the first line break, so a fingerprint holding one could never
         * match on read.
         */
        require('\n' !in fingerprint) { "A fingerprint cannot hold a line break" }
        val key = Key(scope, slot, fingerprint)
        if (force && store.getIfPresent(key) != null) {
            // A forced call drops the stored answer first.
            store.invalidate(key)
        }
        // Set when the loader below runs; a call answered by the store alone counts as a hit.
        var ran = false
        return try {
        val value = store.getOrLoadAsync(key) {
            ran = true
            val current = backend.get()
            // A forced call skips the backend, so an answer stored there earlier is not reused.
            val cached = if (!force && current != null) readFromBackend(current, scope, slot, fingerprint) else null
            if (cached != null) {
                hits.incrementAndGet()
                return@getOrLoadAsync cached
            }
            misses.incrementAndGet()
            // Each computation gets its own marker, compared by identity.
            val marker = Any()
            inFlight[key] = marker
            try {
                val computed = try {
                    compute()
                } catch (e: Throwable) {
                    // The error is counted and rethrown, so nothing is written to the backend.
                    errors.incrementAndGet()
                    throw e
                }
                // A rejected answer leaves the loader inside Rejected instead of being returned
                // by it, and is never written to the backend.
                if (!keepFunction(computed)) throw Rejected(computed)
                // The marker check skips the write when a later computation for the same key has
                // replaced this one's marker.
                if (current != null && inFlight[key] === marker) writeToBackend(current, key, marker, computed)
                computed
            } finally {
                // Removes the entry only while it still holds this marker, so a newer
                // computation's marker stays in place.
                inFlight.remove(key, marker)
            }
        }
        // The loader counts its own hit or miss, so only answers served by the store alone are
        // counted here.
        if (!ran) hits.incrementAndGet()
        value
        } catch (rejected: Rejected) {
            @Suppress("UNCHECKED_CAST")
            rejected.value as V
        }
    }

    /**
     * Returns the answer stored under this slot, only when it carries this fingerprint.
     *
     * Returns null on a miss and on any read failure. The stored blob starts with the
     * fingerprint and a line break, followed by the encoded value.
     */
    private suspend fun readFromBackend(
        db: SqliteDiskCache,
        scope: String,
        slot: String,
        fingerprint: String
    ): V? = withContext(Dispatchers.IO) {
        // Any read or decoding failure becomes null, which the loader treats as a miss.
        runCatching {
            val blob = db.get(scope, slot) ?: return@runCatching null
            // -1 when the blob holds no line break at all.
            val mark = blob.indexOf('\n'.code.toByte())
            if (mark < 0) return@runCatching null
            // The backend is keyed by scope and slot alone, so a blob kept for an older
            // fingerprint in the same slot counts as a miss.
            if (String(blob, 0, mark, Charsets.UTF_8) != fingerprint) return@runCatching null
            readFunction(blob.copyOfRange(mark + 1, blob.size))
        }.getOrNull()
    }

    /**
     * Writes a fresh answer to the backend, unless another computation has taken over the key
     * since it was computed.
     *
     * A failure to write is ignored and never reaches the caller.
     */
    private suspend fun writeToBackend(db: SqliteDiskCache, key: Key, marker: Any, value: V) {
        withContext(Dispatchers.IO) {
            // Checked again after switching to the IO dispatcher, because ownership of the key can
            // change while the switch is pending.
            if (inFlight[key] !== marker) return@withContext
            runCatching {
                val header = (key.fingerprint + '\n').toByteArray(Charsets.UTF_8)
                db.put(key.scope, key.slot, header + writeFunction(value))
            }
        }
    }

    /** Empties the in-memory store; the backend is left as it is. */
    fun clear() = store.invalidateAll()

    /** The size of the in-memory store, not of the backend. */
    val storeSize: Long get() = store.size

    /** A snapshot of the hit, miss, and error counters. */
    fun getStats(): CacheStats = CacheStats(hits.get(), misses.get(), errors.get())

    // Built without a stack trace or suppression list, so throwing it to carry a rejected answer
    // out of the loader is cheap.
    private class Rejected(val value: Any) : RuntimeException(null, null, false, false)

    companion object {
        // Each part is framed by its byte length, or by "-" when it is null, so different lists
        // of parts cannot feed the same bytes to the digest.
        /**
         * Makes a fingerprint from [parts]: the lowercase hex SHA-256 digest of the framed parts.
         */
        fun fingerprint(vararg parts: String?): String {
            val digest = MessageDigest.getInstance("SHA-256")
            parts.forEach { part ->
                val bytes = part?.toByteArray(Charsets.UTF_8)
                // Example: ["a", "b"] feeds "1:a1:b" and ["ab"] feeds "2:ab", while [null] feeds
                // "-", so the three lists never collide.
                val mark = (if (bytes == null) "-" else "${bytes.size}:").toByteArray(Charsets.US_ASCII)
                digest.update(mark)
                if (bytes != null) digest.update(bytes)
            }
            // The 32 digest bytes give a 64-character string.
            return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
