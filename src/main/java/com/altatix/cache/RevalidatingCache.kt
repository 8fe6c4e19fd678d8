package com.altatix.cache

import app.cache.AsyncMemoryCache
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An in-memory cache that revalidates its entries with the source instead of refetching them.
 *
 * It keeps the validator of each entry — an ETag, a version, a modified-at — and asks the source: "still this one,
 * or do you have something newer?" An unchanged answer keeps the stored value; a changed one carries the new value
 * and validator.
 *
 * The source is picked by the caller on each call, not registered here.
 */
public class RevalidatingCache<K : Any, V>
    internal constructor(
        loadingScope: CoroutineScope,
        /** The memory policy the entries are kept under. */
        public val policy: MemoryPolicy,
        ticker: (() -> Long)?,
    ) {

        private val ticker: () -> Long = ticker ?: { System.nanoTime() }

        private val entries = AsyncMemoryCache<K, Slot<V>>(loadingScope, policy, ticker)

        private class Slot<V> {
            /** Serialises the load-and-write behind one key without blocking any other. */
            val lock = Mutex()

            /** The last answer stored for the key, or null before the first. */
            @Volatile var entry: Entry<V>? = null

            /**
             * The failure of the last load, rethrown to callers that waited behind it rather than asking the source
             * again. Cleared when a load succeeds.
             */
            @Volatile var failure: Throwable? = null

            /** Bumped on every stored answer or failure, so [get] can tell that another load finished while it waited. */
            @Volatile var version: Long = 0
        }

        private class Entry<V>(
            val value: V,
            val validator: String?,
            val storedAt: Long,
            val freshFor: Long,
        )

        /**
         * The comparison uses a difference, so it also works with System.nanoTime. A window of 0
         * is never fresh, and Long.MAX_VALUE stays fresh for about 292 years.
         */
        private fun Entry<V>.isFresh(now: Long): Boolean = now - storedAt < freshFor

        /**
         * The value for [key]: the stored one while it is fresh and [force] is not set, else what [load] answers
         * when given the stored validator.
         *
         * At most one load runs per key at a time. Callers that waited behind a load that finished use its outcome:
         * the stored value, or its failure rethrown.
         */
        public suspend fun get(key: K, force: Boolean, load: suspend (validator: String?) -> Answer<out V>): V {
            // Concurrent callers for one key must get the same slot, or its lock would not
            // serialise their loads.
            val slot = entries.getOrLoadAsync(key) { Slot() }
            // The version is read before the entry and before taking the lock. Any load that
            // finishes after this point changes it, which is how the check under the lock tells
            // that a waiter can reuse that outcome.
            val observed = slot.version
            val read = slot.entry

            // Fast path: a fresh entry needs no lock.
            if (!force && read != null && read.isFresh(ticker())) return read.value.also {
                freshCount.incrementAndGet()
            }

            slot.lock.withLock {
                val current = slot.entry
                // Another load finished while we waited: use its outcome rather than asking the source again.
                if (slot.version != observed) {
                    // Waiters get the same Throwable instance that the failed load threw. The
                    // stored entry is kept, so the next caller that did not wait asks the source
                    // again with the old validator.
                    slot.failure?.let { throw it }
                    // Waiters served here are counted as fresh even though the stored value came
                    // from a source call made for another caller.
                    if (current != null) return current.value.also { freshCount.incrementAndGet() }
                }

                // A cancellation of this caller is passed on as is; any other failure is recorded for the callers
                // waiting behind this one.
                val answer = try {
                    load(current?.validator)
                } catch (t: Throwable) {
                    // A CancellationException is passed on unrecorded only when this caller's own
                    // coroutine is no longer active. One thrown by load while the caller is still
                    // active is treated as an ordinary failure and rethrown to the waiters.
                    if (t is CancellationException && !coroutineContext.isActive) throw t
                    failureCount.incrementAndGet()
                    slot.failure = t
                    // The version is bumped on failure too. Without it, waiters would miss the
                    // failure and call the source again themselves.
                    slot.version++
                    throw t
                }

                val now = ticker()
                // For example, Duration.ofDays(200_000) would overflow toNanos with an
                // ArithmeticException, so it is stored as Long.MAX_VALUE instead.
                val freshFor = clampedNanos(answer.fresh)

                return when (answer) {
                    is Answer.Changed -> {
                        changedCount.incrementAndGet()
                        Entry(
                            value = answer.value,
                            validator = answer.validator,
                            storedAt = now,
                            freshFor = freshFor,
                        )
                    }
                    is Answer.Unchanged -> {
                        // Unchanged only makes sense against a stored entry that had a validator to compare with.
                        val existing = current?.takeIf { it.validator != null }
                            ?: error("The source said unchanged, but was given nothing to compare with")
                        unchangedCount.incrementAndGet()
                        // The stored value and validator are kept, but the freshness window
                        // restarts at now.
                        Entry(existing.value, existing.validator, storedAt = now, freshFor = freshFor)
                    }
                }.also { installed ->
                    slot.entry = installed
                    slot.failure = null
                    // The version is only changed while the slot lock is held, so the non-atomic
                    // increment cannot lose a bump.
                    slot.version++
                }.value
            }
        }

        /** Drops every entry whose key matches [keys]. */
        public fun invalidate(keys: (K) -> Boolean) {
            entries.invalidateMatching(keys)
        }

        /** Drops every entry. */
        public fun clear() {
            entries.invalidateAll()
        }

        /** The number of entries held. */
        public val entryCount: Long get() = entries.size

        /** Counts of how [get] calls were answered. */
        public data class Stats(
            /** Answered from the cache without a source call. */
            val fresh: Long,
            /** The source said unchanged; the stored value was kept. */
            val unchanged: Long,
            /** The source answered with a new value. */
            val changed: Long,
            /** Loads that threw. */
            val failures: Long,
        ) {
            /** Answered with a stored value. */
            val hits: Long get() = fresh + unchanged

            /** Calls that reached the source. */
            val asks: Long get() = unchanged + changed + failures
        }

        /**
         * Each counter is read separately, so one snapshot can mix counts from before and after a
         * concurrent call.
         */
        public val stats: Stats
            get() = Stats(
                fresh = freshCount.get(),
                unchanged = unchangedCount.get(),
                changed = changedCount.get(),
                failures = failureCount.get(),
            )

        private val freshCount = AtomicLong()
        private val unchangedCount = AtomicLong()
        private val changedCount = AtomicLong()
        private val failureCount = AtomicLong()

        /** What the source answered when asked to revalidate. */
        public sealed interface Answer<out V> {
            /**
             * How long the answer may now be served without asking again. Zero or negative means asking on every
             * read.
             */
            public val fresh: Duration

            /** The value changed; keep this one, watching [validator]. */
            public data class Changed<out V>(
                val value: V,
                val validator: String?,
                override val fresh: Duration,
            ) : Answer<V>

            /** The value is the one already stored: keep it. */
            public data class Unchanged(override val fresh: Duration) : Answer<Nothing>
        }

        private companion object {
            /** The longest window that fits in nanoseconds as a Long. */
            val maxDuration: Duration = Duration.ofNanos(Long.MAX_VALUE)

            /**
             * Zero and negative windows mean never fresh; windows at or past [maxDuration] are clamped to
             * [Long.MAX_VALUE] instead of being converted.
             */
            fun clampedNanos(fresh: Duration): Long = when {
                fresh.isZero || fresh.isNegative -> 0L
                fresh >= maxDuration -> Long.MAX_VALUE
                else -> fresh.toNanos()
            }
        }
    }
