package app.host.delivery

import kotlinx.serialization.encodeToString

/**
 * CI preflight reads of a private repository at the mission base whose owned-runner routing is
 * the test's current value. Any write fails the test.
 */
internal class RoutingDeliveryGateway(
    private val run: DeliveryRun,
    private val test: DeliveryProvidersTest,
    private val routing: () -> String,
) : DeliveryCapabilityGateway {
    /**
     * Any capability not listed here, and so every write, ends the call with an error.
     */
    override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
        // The routing supplier is called on each CI configuration read, so a test can change the
        // routing between preflight runs.
        val row = when (capability) {
            "github.repository.read" -> mapOf("fullName" to "ExampleOrg/example-repo", "private" to "true", "defaultBranch" to "main")
            "github.commits.read" -> mapOf("sha" to run.mission.sourceBaseSha)
            "github.ci_configuration.read" -> mapOf(
                "workflowSourceSha" to run.mission.sourceBaseSha,
                "workflowBlobs" to deliveryJson.encodeToString(test.workflowBlobs),
                "zeroCashRunnerRouting" to routing(),
            )
            else -> error("CI preflight must not perform writes")
        }
        return DeliveryProviderPage(listOf(row), null, false)
    }
}
