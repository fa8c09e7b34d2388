package app.host.delivery

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryProvidersTest {
    @TempDir lateinit var temporary: Path
    val workflowBlobs = mapOf(
        ".github/workflows/repository-ci.yml" to "b".repeat(40),
    )
    private fun workflows(run: DeliveryRun) = DeliveryWorkflowSnapshot(
        checkNotNull(run.sourceFinalSha), run.mission.sourceBaseSha, workflowBlobs,
    )
    @Test fun `native writer preserves an external CI observation gate without claiming CI proof`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        // The gateway fails every call with a plain error, so this checks that an ordinary
        // provider failure becomes BLOCKED_EXTERNAL with the error text in the summary, and no run
        // IDs.
        val github = GovernedDeliveryGitHub(
            fixture.config(), DeliveryCapabilityGateway { _, _, _ -> error("CONTROLLED_EXISTING_PROVIDER_UNAVAILABLE") },
        )

        val observed = github.observeWriterCi("delivery/mobile-controlled", "b".repeat(40))

        assertEquals("BLOCKED_EXTERNAL", observed.state)
        assertTrue(observed.runIds.isEmpty())
        assertTrue(observed.summary.contains("CONTROLLED_EXISTING_PROVIDER_UNAVAILABLE"))
        assertTrue(observed.summary.contains("CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES"))
    }

    @Test fun `native writer CI cannot conceal human authority or uncertain provider outcomes`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        // Human-authority and conflict gates must reach the caller unchanged rather than being
        // folded into BLOCKED_EXTERNAL like ordinary failures.
        for (state in listOf(DeliveryState.BLOCKED_HUMAN, DeliveryState.STATE_CONFLICT)) {
            val github = GovernedDeliveryGitHub(
                fixture.config(), DeliveryCapabilityGateway { _, _, _ -> throw DeliveryGate(state, "Controlled writer CI outcome") },
            )

            val gate = assertFailsWith<DeliveryGate> {
                github.observeWriterCi("delivery/mobile-controlled", "b".repeat(40))
            }

            assertEquals(state, gate.state)
        }
    }

    @Test fun `same card and destination use distinct publication keys while interrupted replay retains its exact key`() {
        val f=DeliveryFixture(temporary)
        fun frozen(run: DeliveryRun): DeliveryRun { f.store.saveRun(run); return run }
        val first=frozen(f.run().copy(state=DeliveryState.BLOCKED_INTERNAL))
        // Same card and destination as first, differing only in the first copy argument, so the
        // Trello input matches but the publication key must not.
        val second=frozen(first.copy("controlled-new-recovery"))
        assertEquals(deliveryTrelloInput(first,"trello.cards.move"),deliveryTrelloInput(second,"trello.cards.move"))
        assertNotEquals(deliveryTrelloKey(first,"trello.cards.move"),deliveryTrelloKey(second,"trello.cards.move"))
        // Changing only state and blocker, as an interrupted replay does, must keep the key, so a
        // retried publication reuses it.
        assertEquals(deliveryTrelloKey(first,"trello.cards.move"),deliveryTrelloKey(
            first.copy(state=DeliveryState.STATE_CONFLICT,blocker=DeliveryBlocker(DeliveryState.STATE_CONFLICT,"Controlled interrupted publication")),
            "trello.cards.move",
        ))
        // The operation name is part of the key, so a move and an update on one run never share a
        // key.
        assertNotEquals(deliveryTrelloKey(first,"trello.cards.move"),deliveryTrelloKey(first,"trello.cards.update"))
    }
    private fun approvedSource(fixture: DeliveryFixture): DeliveryRun {
        // Only CREATE_PR is allowed, so the run stops at opening a pull request.
        val authority = fixture.authority.copy(mergeMethods=setOf("CREATE_PR"))
        val mission = fixture.mission().copy(authority=authority)
        val snapshot = deliveryHash("CONTROLLED_PR_SOURCE"); val artifact = fixture.store.saveArtifact("Artifacts/controlled-pr-source-tests.json","CONTROLLED_TEST_INPUT")
        val base = fixture.run(mission).copy(step = DeliveryStep.PR, repository = "controlled-repository", worktree = "controlled-worktree",
            changedFiles = listOf("src/Feature.kt"), sourceSnapshotSha256 = snapshot, sourceRepositoryReady = true,
            testReceipts = mission.contract.testCommands.map { command -> DeliveryTestReceipt(
                command, 0, artifact.toString(),deliveryHash("CONTROLLED_TEST_INPUT"),snapshot,deliveryNow(),
                DeliveryExecutedTestSummary(1,1,1,0,0,0,0,listOf("app.host.fixture.FeatureTest#acceptance"),emptyList()),
            ) })
        fixture.store.saveRun(base)
        // The workflow snapshot is stored under the run ID and final source SHA.
        fixture.store.saveArtifact("Artifacts/${base.id}/workflow-source-${base.sourceFinalSha}.json",deliveryJson.encodeToString(DeliveryWorkflowSnapshot.serializer(),workflows(base)))
        return base
    }

    @Test fun `board ingestion reads the whole collection resolves label IDs and excludes archived cards`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f)
        gateway.rows[0] = gateway.rows[0] + ("labels" to "label-core")
        // An archived copy of the first row must be dropped, leaving one card whose label ID
        // resolves to its name.
        gateway.rows.add(gateway.rows[0] + mapOf("id" to "archived", "closed" to "true"))
        val trello = GovernedDeliveryTrello(f.config(), gateway, f.verification)

        val cards = trello.currentCards()

        assertEquals(1, cards.size)
        assertEquals(listOf("Domain: Core"), cards.single().labels)
    }

}
