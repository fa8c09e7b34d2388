/*
 * Tests how GovernedDeliveryGitHub.observeCi turns capability-gateway replies into a CI state for
 * a delivery run. Each test builds its run from a DeliveryFixture and passes in an in-memory
 * DeliveryCapabilityGateway whose replies depend on local variables. Changing those variables
 * between observeCi calls moves the observed state without rebuilding the port. The first test
 * covers commit matching and workflow conclusions; the second covers an existing self-hosted
 * runner that is offline.
 */
package app.host.delivery

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {
    @Test
    fun `CI observes only exact commit and rejects skipped required workflow`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val run = f.run()
        // Captured by the fake gateway, so changing this later alters the conclusion returned for
        // every capability except github.actions.checks.
        var conclusion = "success"
        val gateway = object : DeliveryCapabilityGateway {
            override suspend fun acquire(
                capability: String,
                idempotencyKey: String,
                correlation: String,
                input: String
            ): String {
                // Both CI capabilities must carry the run's pull request head SHA in their input,
                // so observation is tied to that exact commit.
                if (capability == "github.actions.checks" || capability == "github.actions.read") {
                    assertTrue(input.contains(run.pullRequestHeadSha))
                }
                // The checks capability supplies the run id, which shows up as runIds ["100"]; any
                // other capability gets the current conclusion string.
                return if (capability == "github.actions.checks") "100" else conclusion
            }
            override suspend fun release(reservation: String, correlation: String) = Unit
        }
        val port = GovernedDeliveryGitHub(f.config(), gateway)
        assertEquals(listOf("100"), port.observeCi(run).runIds)
        assertEquals("SUCCESS", port.observeCi(run).state)
        // A skipped required workflow must report FAILURE, not SUCCESS.
        conclusion = "skipped"
        assertEquals("FAILURE", port.observeCi(run).state)
        assertFalse(port.observeCi(run).state == "SUCCESS")
    }

    @Test
    fun `an offline existing CI runner is external evidence not a fabricated success or new registration`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val run = f.run()
        // Policy with an operation root and card hashes, swapped into the config through copy, so
        // the port runs the runner-aware path.
        val policy = DeliveryOperationPolicy(
            operationId = "conductor-operation-controlled-test",
            operatorId = f.authority.operatorId,
            approvalPath = "Artifacts/Authority/controlled-operation.txt",
            approvalSha256 = "a".repeat(64),
            operationRoot = f.operational.resolve("Worktrees").toString(),
            cardHashes = mapOf("COL-TEST-A" to run.mission.cardHash)
        )
        var online = "false"
        var workflowStatus = "queued"
        // Records every capability requested, in order, so later assertions can count the reads.
        val calls = mutableListOf<String>()
        val gateway = object : DeliveryCapabilityGateway {
            override suspend fun acquire(
                capability: String,
                idempotencyKey: String,
                correlation: String,
                input: String
            ): String {
                calls += capability
                // Replies are fixed JSON except for workflowStatus and the runner status, which
                // follows online ("true" gives online, anything else gives offline).
                return when (capability) {
                    "github.actions.run" -> """{"workflow_runs":[{"id":100,"head_sha":"${run.pullRequestHeadSha}","event":"pull_request","status":"$workflowStatus","conclusion":"success","html_url":"https://github.com/example-owner/Conductor-test/actions/runs/100"}]}"""
                    "github.actions.read", "github.actions.checks" -> """{"check_runs":[]}"""
                    "github.repository.identity" -> """{"full_name":"example-owner/Conductor-test","default_branch":"main","owner":{"id":42,"login":"example-owner"}}"""
                    "github.branch_protection" -> """{"required_status_checks":{"checks":[{"context":"External workflow / required check"}]}}"""
                    "github.ci_configuration.read" -> """{"check_runs":[]}"""
                    "github.self_hosted_runners.list" -> """{"total_count":1,"runners":[{"id":397,"name":"windows-runner-01","status":"${if (online == "true") "online" else "offline"}","busy":false,"labels":[{"name":"self-hosted"},{"name":"windows"},{"name":"x64"},{"name":"code-rich-review"},{"name":"codex"}]}]}"""
                    else -> error("unexpected capability $capability")
                }
            }
            override suspend fun release(reservation: String, correlation: String) = Unit
        }
        val port = GovernedDeliveryGitHub(f.config().copy(policy = policy), gateway)
        // With runner 397 offline and the run queued, the state is BLOCKED_EXTERNAL and the
        // summary names the runner and the registration flag instead of reporting success.
        val blocked = port.observeCi(run)
        assertEquals("BLOCKED_EXTERNAL", blocked.state)
        assertEquals(listOf("100"), blocked.runIds)
        assertTrue(blocked.summary.contains("397"))
        assertTrue(blocked.summary.contains("CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES"))

        // The same runner coming online turns the queued run into PENDING.
        online = "true"
        assertEquals("PENDING", port.observeCi(run).state)

        online = "false"
        workflowStatus = "in_progress"
        // Counts runner reads before the in_progress observation; an unchanged count shows the
        // runner was not checked again even though it is offline.
        val runnerReads = calls.count { it == "github.ci_configuration.read" }
        assertEquals("PENDING", port.observeCi(run).state)
        assertEquals(runnerReads, calls.count { it == "github.ci_configuration.read" })
        // Every capability requested across all three observations must be one of these two reads.
        assertTrue(calls.all { it in setOf("github.actions.read", "github.ci_configuration.read") })
    }



}
