/*
 * Wraps the Q4 summary emitter in a cold flow, so the crash flag is read on each collection, not
 * at creation.
 */
package app.host.acceptance

import app.host.provider.ModelStreamEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private fun promptSummaryFlow(
    simulateLocalRuntimeCrash: AtomicBoolean,
    prompt: String,
): Flow<ModelStreamEvent> = flow { emitQ4Summary(simulateLocalRuntimeCrash, prompt) }
