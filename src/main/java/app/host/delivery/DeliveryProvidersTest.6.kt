package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {
    @Test
    fun existing_exact_head_PR_is_reused_and_a_different_head_is_an_explicit_conflict() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = fixture.run()
        // The gateway holds this reference, so changing it between calls changes the head SHA the
        // provider reports.
        val head = Ref.ObjectRef<String>()
        head.element = checkNotNull(run.sourceFinalSha)
        val creates = Ref.IntRef()
        val port = GovernedDeliveryGitHub(fixture.config(), PullRequestGateway(run, this@DeliveryProvidersTest, head, creates))

        assertEquals("https://github.com/example-org/delivery-app/pull/12", port.ensurePullRequest(run, workflows(run)))

        // A different 40-character SHA must raise a conflict, not reuse or replace the open pull
        // request.
        head.element = "d".repeat(40)
        assertFailsWith<IllegalArgumentException> { port.ensurePullRequest(run, workflows(run)) }
        // Zero creates shows the first call reused the existing pull request.
        assertEquals(0, creates.element)
    }
    @Test
    fun exact_PR_approval_gates_the_frozen_provider_request_and_replay_reuses_the_same_PR() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = approvedSource(fixture)
        val config = fixture.config().copy(authority = run.mission.authority)
        val database = Database.open(temporary.resolve("controlled-provider-approval.db").toString())
        try {
            val decisions = HumanDecisionQueue(
                fixture.store,
                ApprovalService(ApprovalRequestRepository(database), RealtimeBroadcaster()),
                config.authority,
            ) { config.authority.operatorId }
            val createdUrl = Ref.ObjectRef<String?>()
            val writes = Ref.IntRef()
            val port = GovernedDeliveryGitHub(config, ApprovalGateway(run, this@DeliveryProvidersTest, createdUrl, writes), decisions)

            // Without an approved decision, the first call stops at the gate and queues exactly
            // one decision.
            assertFailsWith<DeliveryGate> { port.ensurePullRequest(run, workflows(run)) }
            assertEquals(0, writes.element)
            val requested = fixture.store.read().decisions.single()
            decisions.decide(requested.id, "APPROVE_EXACT_PR_ACTION")

            assertEquals("https://github.com/example-org/delivery-app/pull/12", port.ensurePullRequest(run, workflows(run)))
            // The approval is consumed by this run and recorded on it, so it cannot authorise
            // another run.
            assertEquals(run.id, fixture.store.read().decisions.single().consumedBy)
            assertEquals(setOf(requested.id), fixture.store.read().runs.single().appliedDecisionIds)

            // Replay reuses the same pull request without another write.
            assertEquals("https://github.com/example-org/delivery-app/pull/12", port.ensurePullRequest(run, workflows(run)))
            // Only one provider write happens across both successful calls.
            assertEquals(1, writes.element)
        } finally {
            // The database is closed even when an assertion fails.
            database.close()
        }
    }
}
