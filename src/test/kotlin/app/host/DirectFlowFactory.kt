/*
 * Wraps the direct-response collection in a cold flow that reruns on every collect.
 */
package app.host

import app.host.provider.ModelStreamEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun directFlow(
    fixture: ExecutiveChatTest.Fixture,
): Flow<ModelStreamEvent> = flow { collectDirectResponse(fixture) }
