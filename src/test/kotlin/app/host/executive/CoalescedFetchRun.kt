/*
 * Tests that the snapshot loader makes a single fetch when four concurrent callers ask for the
 * same token while another coroutine holds the shared mutex for 120 ms, and that a later call is
 * served from its cache. Every caller must see the expected figure. The fetch counter must start
 * at zero for the counts to match.
 */
package app.host.executive

import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoalescedFetchRun(
    private val callDispatcher: ExecutorCoroutineDispatcher,
    private val fetchCount: AtomicInteger,
    private val loader: CorporateFinanceSnapshotLoader,
    private val test: CompanyOperatingSystemTest,
    private val mutex: Mutex,
) {
    suspend fun run() {
        // The 5 s limit makes the run fail instead of hanging if any await never completes.
        withTimeout(5_000) {
            // Holds the shared mutex for a while, started shortly before the concurrent callers.
            val staffDeferred = async(callDispatcher) {
                mutex.withLock {
                    withContext(Dispatchers.IO) {
                        delay(120)
                    }
                    "staff-ok"
                }
            }
            // The 20 ms head start gives the staff coroutine time to take the lock, so the four
            // callers start while it is still held.
            delay(20)

            val callers = (1..4).map {
                async(callDispatcher) {
                    withContext(Dispatchers.IO) {
                        loader.load(
                            test.f.context.copy(bearerToken = "Bearer token-a"),
                            "Bearer token-a",
                        )
                    }
                }
            }

            assertEquals("staff-ok", staffDeferred.await())
            val snapshots = callers.map { it.await() }

            assertTrue(snapshots.all { it.financialControlCentreJson?.contains("151725") == true })
            assertEquals(1, fetchCount.get(), "Expected single-flight coalesced fetch across concurrent callers")

            // This load matches the first snapshot and leaves the count at 1, which shows it came
            // from the cache.
            val cached = loader.load(
                test.f.context.copy(bearerToken = "Bearer token-a"),
                "Bearer token-a",
            )
            assertEquals(snapshots.first(), cached)
            assertEquals(1, fetchCount.get(), "Expected cached snapshot within TTL window")
        }
    }
}
