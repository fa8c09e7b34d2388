/*
 * Suspends until the stored instruction with the given id reaches the wanted state, checking the
 * repository again every 10 ms, with no timeout of its own.
 */
package app.host

import app.host.persistence.InstructionRepository
import app.shared.contracts.http.InstructionStateDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class AwaitInstructionState(
    private val test: AgentResponseRuntimeTest,
    private val id: String,
    private val state: InstructionStateDto
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            val current = InstructionRepository(test.db).byId(id)

            // A missing instruction yields null, which never equals the wanted state, so polling
            // continues.
            if (current?.state == state) {
                return
            }

            delay(10)
        }
    }
}
