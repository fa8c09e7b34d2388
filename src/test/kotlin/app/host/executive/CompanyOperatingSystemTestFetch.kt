/*
 * Stands in for a suspending finance fetch: each call locks the shared mutex, increments the
 * shared counter, waits 50 ms and returns a fixed snapshot of two JSON strings.
 */
package app.host.executive

import app.host.hq.HqAccessContext
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class CompanyOperatingSystemTestFetch(
        private val mutex: Mutex,
        private val fetchCount: AtomicInteger,
) {
        suspend operator fun invoke(
                context: HqAccessContext,
                reportingCurrency: String,
        ): CorporateFinanceRemoteSnapshot {
                // The lock is held across the delay, so concurrent calls run one after another
                // rather than overlapping.
                mutex.withLock {
                        fetchCount.incrementAndGet()
                        delay(50)
                        return CorporateFinanceRemoteSnapshot(
                                "{\"actualCashByAccount\":[],\"totalReconciledCashByCurrency\":[{\"currency\":\"NZD\",\"amountMinor\":151725}]}",
                                "{\"entries\":[],\"totalsByCurrency\":[]}",
                        )
                }
        }
}
