package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.encodeToString

/**
 * A public repository at the mission base with no pull request until one is created: the create
 * must carry exactly [deliveryPullRequestInput] under a `delivery-pr-` key; it is counted in
 * [writes] and its URL kept in [createdUrl], after which reads return it.
 */
internal class ApprovalGateway(
    private val run: DeliveryRun,
    private val test: DeliveryProvidersTest,
    private val createdUrl: Ref.ObjectRef<String?>,
    private val writes: Ref.IntRef,
) : DeliveryCapabilityGateway {
    /**
     * Every capability answers in one page; anything outside the five handled names fails the test
     * instead of returning empty rows.
     */
    override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
        val rows = when (capability) {
            "github.repository.read" -> listOf(mapOf("fullName" to "ExampleOrg/example-repo", "private" to "false", "defaultBranch" to "main"))
            "github.commits.read" -> listOf(mapOf("sha" to run.mission.sourceBaseSha))
            "github.ci_configuration.read" ->
                listOf(mapOf("workflowSourceSha" to run.mission.sourceBaseSha, "workflowBlobs" to deliveryJson.encodeToString(test.workflowBlobs)))
            "github.pull_requests.create" -> {
                // The create must carry exactly the expected input, so any added, missing or
                // changed field fails here.
                assertEquals(deliveryPullRequestInput(run), input)
                assertTrue(idempotencyKey?.startsWith("delivery-pr-") == true)
                writes.element += 1
                // Setting the URL is what makes later reads find the pull request. Before the
                // create, reads return an empty list.
                createdUrl.element = "https://github.com/ExampleOrg/example-repo/pull/12"
                listOf(pullRequest())
            }
            "github.pull_requests.read" -> listOfNotNull(createdUrl.element?.let { pullRequest() })
            else -> error("Unexpected controlled PR fixture capability")
        }
        return DeliveryProviderPage(rows, null, false)
    }

    /**
     * Only built after a create has set the URL. A run with no final source SHA fails here, not
     * with a partial row.
     */
    private fun pullRequest() = mapOf(
        "headBranch" to run.mission.branch, "baseBranch" to "main", "headSha" to checkNotNull(run.sourceFinalSha),
        "number" to "12", "url" to checkNotNull(createdUrl.element),
    )
}
