/*
 * Suspends in 10 ms polls until the flag is set.
 */
package app.host

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

private suspend fun midstreamStopCancelDelay(cancelled: AtomicBoolean) { while (!cancelled.get()) delay(10) }
