package app.cache

import com.altatix.cache.CacheStats
import com.altatix.cache.MemoryPolicy
import com.github.benmanes.caffeine.cache.AsyncCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.RemovalCause
import com.github.benmanes.caffeine.cache.RemovalListener
import com.github.benmanes.caffeine.cache.Scheduler
import com.github.benmanes.caffeine.cache.Weigher
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.future.asDeferred

/**
 * A coroutine-friendly, concurrency-safe in-memory cache with per-entry loading,
 * backed by Caffeine: entries are bounded by an entry count or by a byte weight,
 * can expire by age or by idle time, and each key holds a shared
 * [CompletableFuture].
 *
 * [getOrLoad] blocks the calling thread while its loader runs; [getOrLoadAsync]
 * suspends the caller and runs its loader in a lazily started coroutine.
 */
class AsyncMemoryCache<K : Any, V : Any>(
    parentScope: CoroutineScope,
    val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
    listener: ((K, V) -> Unit)? = null,
    weigher: ((V) -> Long)? = null,
) {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels in-flight
     * loads, while one failed load does not cancel sibling loads or the parent.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val loadFailures = AtomicLong()
    private val cache: AsyncCache<K, V>

    init {
        require(policy.maxBytes == null || weigher != null) { "A cache bounded by bytes needs a weigher" }

        val maxBytes = policy.maxBytes
        @Suppress("UNCHECKED_CAST")
        cache = (Caffeine.newBuilder() as Caffeine<K, V>)
            .let { builder ->
                when {
                    // When maxBytes is set, maxEntries is ignored; the require above guarantees a
                    // weigher in that case.
                    maxBytes != null && weigher != null -> builder.maximumWeight(maxBytes)
                        .weigher(WeightFunction(weigher))
                    else -> builder.maximumSize(policy.maxEntries)
                }
            }
            .apply { policy.idle?.let { expireAfterAccess(it) } }
            .apply { policy.age?.let { expireAfterWrite(it) } }
            // Runs maintenance and removal notifications on the calling thread.
            .executor(Executor(Runnable::run))
            .let { builder ->
                if (ticker != null) builder.ticker { ticker() } else builder.scheduler(Scheduler.systemScheduler())
            }
            .apply { if (listener != null) removalListener(RemovalNotifier(listener)) }
            .buildAsync()
    }

    /** Loads the value for [key] by suspending the caller; concurrent callers on the same key share one in-flight load. */
    suspend fun getOrLoadAsync(key: K, loader: suspend () -> V): V {
        while (true) {
            var started: Deferred<V>? = null
            // The mapping function runs only when the key is absent, so a non-null started marks
            // this caller as the creator. The load is lazy so the future is already stored before
            // the loader runs.
            val future = cache.get(key) { _, _ -> startLoad(loader).also { started = it }.asCompletableFuture() }
            // The caller that created the entry starts the lazy load; others reuse
            // the cached future, retiring an already failed one and retrying.
            started?.start()
                ?: if (future.isCompletedExceptionally) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // failed future, so a newer load installed by another caller survives.
                    cache.asMap().remove(key, future)
                    continue
                } else {
                    // Hits include in-flight loads that this caller now shares.
                    hits.incrementAndGet()
                }
            return future.asDeferred().await()
        }
    }

    /**
     * Blocking load for callers that are not in a coroutine: blocks the calling
     * thread until the value is present.
     */
    fun getOrLoad(key: K, loader: () -> V): V {
        while (true) {
            var pending: CompletableFuture<V>? = null
            val future = cache.get(key) { _, _ -> createPendingFuture().also { pending = it } }
            val winner = pending
            if (winner != null) {
                try {
                    // The loader runs on this thread after the future is stored, so concurrent
                    // callers on the key wait in future.get() and receive this value or this
                    // failure.
                    winner.complete(loader())
                } catch (failure: Throwable) {
                    loadFailures.incrementAndGet()
                    winner.completeExceptionally(failure)
                    // The entry is removed so the next caller retries instead of receiving the
                    // cached failure.
                    cache.asMap().remove(key, future)
                    throw failure
                }
            } else {
                // Retire a cached future that has already failed and retry.
                if (future.isCompletedExceptionally) {
                    cache.asMap().remove(key, future)
                    continue
                } else {
                    hits.incrementAndGet()
                }
            }
            return try {
                future.get()!!
            } catch (e: ExecutionException) {
                // get() wraps the loader's exception in ExecutionException; unwrapping rethrows
                // the original.
                throw e.cause ?: e
            }
        }
    }

    /** Completed live values; in-flight loads are omitted and failed loads ignored. O(n) in cache size. */
    val values: List<V>
        get() {
            // cleanUp drops expired entries before the snapshot is taken.
            cache.synchronous().cleanUp()
            return cache.asMap().values.mapNotNull { it.completedValueOrNull() }
        }

    /** Returns the loaded value for [key] without starting a load; `null` while absent or loading. */
    fun getIfPresent(key: K): V? = cache.getIfPresent(key)?.completedValueOrNull()

    fun invalidate(key: K) = cache.synchronous().invalidate(key)
    /**
     * Matching keys are snapshotted first; keys added after the filter are not invalidated.
     */
    fun invalidateMatching(predicate: (K) -> Boolean) = cache.synchronous().invalidateAll(cache.asMap().keys.filter(predicate))
    fun invalidateAll() = cache.synchronous().invalidateAll()

    /** Eagerly flushes pending maintenance (expiry, size accounting) before reading the size. */
    val size: Long
        get() = cache.synchronous().let {
            it.cleanUp()
            it.estimatedSize()
        }

    /** Total byte weight, or `null` when the cache is bounded by entry count rather than bytes. */
    val weightedSize: Long?
        get() = policy.maxBytes?.let {
            cache.synchronous().let { sync ->
                sync.cleanUp()
                // Reports 0 when no weighted eviction policy is present.
                sync.policy().eviction().map { eviction -> eviction.weightedSize().orElse(0L) }.orElse(0L)
            }
        }

    val stats: CacheStats
        get() = CacheStats(hits.get(), misses.get(), loadFailures.get())

    private fun startLoad(loader: suspend () -> V): Deferred<V> {
        misses.incrementAndGet()
        // Started lazily by the caller that created the entry.
        val deferred = scope.async(start = CoroutineStart.LAZY) { loader() }
        // The handler runs on success, failure and cancellation; only the last two pass a non-null
        // cause.
        deferred.invokeOnCompletion { failure -> recordFailure(failure) }
        return deferred
    }

    /** Counts a load that completed with a failure or cancellation. */
    private fun recordFailure(failure: Throwable?) {
        if (failure != null) loadFailures.incrementAndGet()
    }

    private fun createPendingFuture(): CompletableFuture<V> {
        misses.incrementAndGet()
        return CompletableFuture()
    }

    private class WeightFunction<K, V>(private val weigher: (V) -> Long) : Weigher<K, V> {
        /**
         * Caffeine weights are Int and non-negative, so 5_000_000_000 becomes 2_147_483_647 and -3
         * becomes 0.
         */
        override fun weigh(key: K, value: V): Int = weigher(value).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    /** Null-safe adapter: only removals that still carry both key and value are forwarded. */
    private class RemovalNotifier<K, V>(private val listener: (K, V) -> Unit) : RemovalListener<K, V> {
        override fun onRemoval(key: K?, value: V?, cause: RemovalCause) {
            if (key != null && value != null) listener(key, value)
        }
    }

    private companion object {
        fun <T> CompletableFuture<T>.completedValueOrNull(): T? = takeIf {
            // The isDone check keeps getNow from returning its null default for a load that is
            // still running.
            it.isDone && !it.isCompletedExceptionally
        }?.getNow(null)
    }
}
