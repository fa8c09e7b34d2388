package app.host.delivery

import kotlin.test.assertEquals
import kotlinx.serialization.encodeToString

/**
 * CI preflight reads of a public repository whose default-branch head, reported workflow source
 * and approved workflow blobs come from the test's current values, so a test can move each apart
 * from the mission. Any write fails the test.
 */
internal class SourceRoutedGateway(
    private val canonicalMain: () -> String,
    private val run: DeliveryRun,
    private val providerSource: () -> String,
    private val approved: () -> Map<String, String>,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
        // Each supplier is called per request, so a test can change the main head, reported source
        // or approved blobs between calls.
        val row = when (capability) {
            "github.repository.read" -> mapOf("fullName" to "ExampleOrg/example-repo", "private" to "false", "defaultBranch" to "main")
            "github.commits.read" -> mapOf("sha" to canonicalMain())
            "github.ci_configuration.read" -> {
                // The request always names the mission base; only the reply may differ.
                assertEquals(run.mission.sourceBaseSha, input["sourceSha"])
                // The reported workflow source comes from providerSource, not from the requested
                // sha, so the reply can disagree with the mission base.
                mapOf("workflowSourceSha" to providerSource(), "workflowBlobs" to deliveryJson.encodeToString(approved()))
            }
            else -> error("CI preflight must not perform writes")
        }
        return DeliveryProviderPage(listOf(row), null, false)
    }
}
