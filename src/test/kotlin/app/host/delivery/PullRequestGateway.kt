package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlinx.serialization.encodeToString

/**
 * A public repository at the mission base where a pull request of the mission branch is already
 * open at the test's current [head]; every create attempt is counted and refused, so the flow must
 * reuse the open one.
 */
internal class PullRequestGateway(
    private val run: DeliveryRun,
    private val test: DeliveryProvidersTest,
    private val head: Ref.ObjectRef<String>,
    private val creates: Ref.IntRef,
) : DeliveryCapabilityGateway {
    /**
     * The test's head is read on every call, so a test can move it between reads and the open pull
     * request follows.
     */
    override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
        val rows = when (capability) {
            "github.repository.read" -> listOf(mapOf("fullName" to "ExampleOrg/example-repo", "private" to "false", "defaultBranch" to "main"))
            "github.commits.read" -> listOf(mapOf("sha" to run.mission.sourceBaseSha))
            "github.ci_configuration.read" -> {
                // The CI configuration must be asked for at the mission base; a request at any
                // other sha fails the test.
                assertEquals(run.mission.sourceBaseSha, input["sourceSha"])
                listOf(mapOf("workflowSourceSha" to run.mission.sourceBaseSha, "workflowBlobs" to deliveryJson.encodeToString(test.workflowBlobs)))
            }
            "github.pull_requests.create" -> {
                // Counted before refusing, so a test can assert how many create attempts the flow
                // made, expecting none.
                creates.element += 1
                error("Duplicate PR denied")
            }
            "github.pull_requests.read" -> listOf(mapOf(
                "headBranch" to run.mission.branch, "baseBranch" to "main", "headSha" to head.element,
                "number" to "12", "url" to "https://github.com/ExampleOrg/example-repo/pull/12",
            ))
            else -> error("Unexpected controlled fixture capability")
        }
        return DeliveryProviderPage(rows, null, false)
    }
}
