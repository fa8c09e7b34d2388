/*
 * Emits "partial", suspends for 1,000 ms via delay, then emits "final".
 */
package app.host

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private fun partialThenFinalFlow(): Flow<String> = flow {
    emit("partial")
    delay(1_000)
    emit("final")
}
