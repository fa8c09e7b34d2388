/*
 * Test model resolver that counts every resolution attempt in a shared counter and never resolves
 * a model.
 */
package app.host

import app.host.agent.AgentResponseRuntime
import java.util.concurrent.atomic.AtomicInteger

private class CountingModelResolver(
    private val providerCalls: java.util.concurrent.atomic.AtomicInteger,
) : AgentResponseRuntime.ModelResolver {
    override suspend fun resolve(
        providerId: String,
        modelId: String,
        thinking: Boolean,
    ): AgentResponseRuntime.ModelResolver.ResolvedModel? {
        // Incremented before returning null, so each lookup is counted even though none succeeds.
        providerCalls.incrementAndGet()
        return null
    }
}
