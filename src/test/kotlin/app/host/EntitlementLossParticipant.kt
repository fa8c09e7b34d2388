/*
 * Streams one local response for any agent except agent-cloud, which gets a PREMIUM_REQUIRED
 * denial with status 402 and no chunks.
 */
package app.host

import app.host.account.PersonalExecutionDeniedException

private class EntitlementLossParticipant(
    private val agent: String
) : suspend (String, (String) -> Unit) -> Unit {
    override suspend fun invoke(input: String, chunk: (String) -> Unit) {
        if (agent == "agent-cloud") {
            throw PersonalExecutionDeniedException(
                "PREMIUM_REQUIRED",
                402,
                "Cloud models require Premium. Free local models remain available."
            )
        }

        // Emits exactly one chunk, whatever the input text.
        chunk("Authorized local response")
    }
}
