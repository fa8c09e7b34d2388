/*
 * Calls the supplied suspending factory once and returns its flow unchanged.
 */
package app.host

import app.host.provider.ModelStreamEvent
import kotlinx.coroutines.flow.Flow

private suspend fun streamForKey(
    key: String,
    stream: suspend () -> Flow<ModelStreamEvent>,
): Flow<ModelStreamEvent> = stream()
