/*
 * Runs one streaming inference for tenant "ent-acme", capped at 12 tokens, and discards the
 * result.
 */
package app.host.account

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.holdSlotInference(supervisor: EnterpriseQwenProcessSupervisor) {
    supervisor.executeStreamingInference(
        tenantId = "ent-acme",
        messages = listOf(EnterpriseQwenChatMessage("user", "Hold slot")),
        maxTokens = 12,
    )
}
