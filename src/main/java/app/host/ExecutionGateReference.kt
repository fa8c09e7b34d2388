/*
 * Exposes a PersonalExecutionGate as a callable that forwards each provider to requireExecution.
 */
package app.host

import app.host.account.PersonalExecutionGate
import app.shared.contracts.http.ProviderDto

private class ExecutionGateReference(
    private val receiver: PersonalExecutionGate,
) {
    suspend operator fun invoke(provider: ProviderDto) {
        receiver.requireExecution(provider)
    }
}
