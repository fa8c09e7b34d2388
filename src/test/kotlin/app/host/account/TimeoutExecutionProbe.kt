/*
 * Sends one short user message through the executor under the given policy with a 10 ms timeout,
 * to probe timeout handling.
 */
package app.host.account

suspend fun timeoutExecutionProbe(
    slowExecutor: EnterpriseInferenceExecutor,
    suspendingSlowPolicy: ResolvedEnterpriseModelPolicy,
) {
    val messages = listOf(EnterpriseQwenChatMessage("user", "test timeout"))
    slowExecutor.executeWithPolicy(
        policy = suspendingSlowPolicy,
        messages = messages,
        maxTokens = 32,
        temperature = 0.1,
        timeoutMs = 10L,
    )
}
