package app.host.executive

import app.host.hq.HqAccessContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The company finance system's answers as read for CALDER: the financial control centre and the invoice list, as JSON. */
data class CorporateFinanceRemoteSnapshot(
    val financialControlCentreJson: String?,
    val invoicesJson: String?,
)

/**
 * Reads the company finance snapshot for a signed-in human through [fetch], once per tenant and
 * bearer token at a time: callers that arrive while a read is under way wait for it instead of
 * starting their own, and its answer is reused for [ttl]. A failed read is not kept, so the next
 * caller reads again.
 */
class CorporateFinanceSnapshotLoader(
    private val fetch: suspend (HqAccessContext, String) -> CorporateFinanceRemoteSnapshot,
    private val reportingCurrency: String = "NZD",
    private val ttl: Duration = 60.seconds,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    private class Entry(val result: CompletableDeferred<CorporateFinanceRemoteSnapshot>) {
        var loadedAt: Instant? = null
    }

    private val guard = Mutex()
    private val entries = HashMap<String, Entry>()

    suspend fun load(context: HqAccessContext, bearerToken: String): CorporateFinanceRemoteSnapshot {
        // The NUL separator keeps tenant "ab" with token "c" apart from tenant "a" with token
        // "bc", as long as tenant ids hold no NUL.
        val key = context.tenantId + "\u0000" + bearerToken
        val (entry, reads) = guard.withLock {
            val current = entries[key]
            val loadedAt = current?.loadedAt
            // A null loadedAt means a read is still under way; callers join it whatever its age.
            if (current != null && (loadedAt == null || clock() - loadedAt < ttl)) {
                current to false
            } else {
                // An expired entry is replaced, not refreshed, so callers still awaiting the old
                // one keep its answer.
                Entry(CompletableDeferred()).also { entries[key] = it } to true
            }
        }
        if (reads) {
            try {
                // The token passed in overrides the context's, so the read uses the token the
                // cache key was built from.
                val snapshot = fetch(context.copy(bearerToken = bearerToken), reportingCurrency)
                // Set under the guard because the freshness check on loadedAt also runs under it.
                guard.withLock { entry.loadedAt = clock() }
                entry.result.complete(snapshot)
            } catch (failure: Throwable) {
                // The identity check means a failed read never removes an entry that another
                // caller has put in its place.
                guard.withLock { if (entries[key] === entry) entries.remove(key) }
                // Callers already waiting on this entry get the same failure rather than a read of
                // their own.
                entry.result.completeExceptionally(failure)
                throw failure
            }
        }
        return entry.result.await()
    }
}
