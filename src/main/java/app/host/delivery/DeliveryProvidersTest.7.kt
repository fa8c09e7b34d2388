/*
 * Exercises the GitHub delivery provider's gates around an approved pull-request action, using a
 * fake gateway whose main commit and workflow blobs are mutable locals. A provider built without a
 * HumanDecisionQueue is expected to fail as BLOCKED_INTERNAL. One built with the queue first fails
 * while a decision is recorded, and the test then approves that decision. After approval, moving
 * main must give STATE_CONFLICT and emptying the workflow blobs must give BLOCKED_HUMAN. The
 * approval must then remain unconsumed, and the run must list no applied decisions.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {
    /**
     * Maps one workflow path to a 40-character body; the test copies it into a local var so that
     * it can be emptied later.
     */
    private val workflowBlobs = mapOf(".github/workflows/repository-ci.yml" to "b".repeat(40))

    @Test fun `approved PR inputs never bypass current main workflow cost or missing canonical queue gates`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val source = approvedSource(fixture)
        val configuration = fixture.config().copy(authority = source.mission.authority)
        val database = Database.open(temporary.resolve("controlled-pr-cost-approval.db").toString())
        try {
            val queue = HumanDecisionQueue(
                fixture.store,
                ApprovalService(ApprovalRequestRepository(database), RealtimeBroadcaster()),
                configuration.authority,
                operatorId = { configuration.authority.operatorId },
            )
            // Both vars are captured by the gateway object, so reassigning them below changes what
            // the provider sees on its next call.
            var main = source.mission.sourceBaseSha
            var workflowBlocks = workflowBlobs
            val gateway = object : DeliveryCapabilityGateway {
                override suspend fun mainSha(): String = main

                override suspend fun sourceRun(): DeliveryRun = source

                // Workflow files are only served at the current main commit.
                override suspend fun readBlob(path: String, reference: String): String? =
                    if (path.startsWith(".github/workflows/") && reference != main) {
                        null
                    } else {
                        workflowBlocks[path]
                    }
            }
            val missingManifest = assertFailsWith<DeliveryGate> {
                GovernedDeliveryGitHub(configuration, gateway).ensurePullRequest(source, workflows(source))
            }
            assertEquals(DeliveryState.BLOCKED_INTERNAL, missingManifest.state)

            val provider = GovernedDeliveryGitHub(configuration, gateway, queue)
            // This call is expected to fail while recording exactly one decision; single() throws
            // if the store holds zero or several.
            assertFailsWith<DeliveryGate> { provider.ensurePullRequest(source, workflows(source)) }
            val decision = fixture.store.read().decisions.single()
            queue.decide(
                decision.id,
                "APPROVE_EXACT_PR_ACTION",
            )

            // Only main changes in this case, and it is restored right after, so each expected
            // failure has a single cause.
            main = "d".repeat(40)
            assertEquals(
                DeliveryState.STATE_CONFLICT,
                assertFailsWith<DeliveryGate> {
                    provider.ensurePullRequest(source, workflows(source))
                }.state,
            )
            main = source.mission.sourceBaseSha

            workflowBlocks = emptyMap()
            assertEquals(
                DeliveryState.BLOCKED_HUMAN,
                assertFailsWith<DeliveryGate> {
                    provider.ensurePullRequest(source, workflows(source))
                }.state,
            )
            // Neither blocked attempt may spend the approval: the decision stays unconsumed and
            // the run records no applied decision ids.
            assertEquals(null, fixture.store.read().decisions.single().consumedBy)
            assertTrue(fixture.store.read().runs.single().appliedDecisionIds.isEmpty())
        } finally {
            database.close()
        }
    }
}
