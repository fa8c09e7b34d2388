package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * What the code host's CI says about one exact commit: SUCCESS, FAILURE, PENDING or
 * BLOCKED_EXTERNAL, the workflow runs it rests on, and a summary for the operator.
 */
@Serializable
data class DeliveryCiObservation(val state: String, val runIds: List<String>, val summary: String)

/**
 * The code host, reached only through [gateway]. CI is read for the exact head commit of the
 * delivery branch; only completed runs that all succeeded count as SUCCESS (a skipped run is a
 * failure). An unavailable provider is outside evidence, never a success, and the host never
 * registers a CI runner of its own; a human-authority or conflict gate is passed on unchanged.
 */
class GovernedDeliveryGitHub(
    private val configuration: DeliveryConfiguration,
    private val gateway: DeliveryCapabilityGateway,
) {
    suspend fun observeWriterCi(branch: String, headSha: String): DeliveryCiObservation {
        require(SHA.matches(headSha)) { "CI is observed for a full commit id only" }
        val rows = try {
            collectPages(gateway, "github.actions.read", mapOf("repository" to configuration.repositoryName, "branch" to branch, "headSha" to headSha))
        } catch (gate: DeliveryGate) {
            if (gate.state != DeliveryState.BLOCKED_EXTERNAL) throw gate
            return unavailable(gate.message)
        } catch (failure: Exception) {
            return unavailable(failure.message)
        }
        val runs = rows.filter { it["headSha"] == headSha && (it["headBranch"] ?: branch) == branch }
        val ids = runs.mapNotNull { it["id"] }
        val state = when {
            runs.isEmpty() || runs.any { it["status"] != "completed" } -> "PENDING"
            runs.all { it["conclusion"] == "success" } -> "SUCCESS"
            else -> "FAILURE"
        }
        val summary = runs.joinToString("; ") { "${it["name"].orEmpty()} ${it["id"].orEmpty()}: ${it["status"].orEmpty()} ${it["conclusion"].orEmpty()}".trim() }
        return DeliveryCiObservation(state, ids, summary.ifEmpty { "No workflow run for $headSha on $branch yet" })
    }

    private fun unavailable(reason: String?): DeliveryCiObservation =
        DeliveryCiObservation("BLOCKED_EXTERNAL", emptyList(), "CI provider unavailable: ${reason.orEmpty()}; $RUNNER_NOTE")

    private companion object {
        val SHA = Regex("[0-9a-f]{40}")
        /** Said with every unavailable observation: waiting is the only answer the host may give. */
        const val RUNNER_NOTE = "CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES"
    }
}
