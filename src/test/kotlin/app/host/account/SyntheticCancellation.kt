/*
 * Throws CancellationException unconditionally, so coroutines treat the call as cancelled.
 */
package app.host.account

import java.util.concurrent.CancellationException

internal class SyntheticCancellation {
    suspend fun run(): Nothing = throw CancellationException("synthetic cancellation")
}
