/*
 * Runs one streaming inference for tenant "ent-acme" and appends its result to a shared list.
 */
package app.host.account

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.queuedInference(
    supervisor: EnterpriseQwenProcessSupervisor,
    queuedResults: CopyOnWriteArrayList<EnterpriseStreamingInferenceResult>,
) {
    // The copy-on-write list lets several coroutines append to it at the same time.
    queuedResults += supervisor.executeStreamingInference(
        tenantId = "ent-acme",
        messages = listOf(EnterpriseQwenChatMessage("user", "Queued behind holder")),
        maxTokens = 12,
    )
}
