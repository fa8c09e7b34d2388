/*
 * Drives one ExecutiveEvolutionService through a full governed change, in order: observation, an
 * identified issue, a refused authority self-grant, an accepted prompt proposal, a controlled
 * v1-to-v2 version, benchmark and sealed holdout evaluation, blocked then allowed promotion, and
 * rollback. Each stage passes on the id returned by the stage before it, so the calls must stay in
 * this order. The holdout verifier and its in-memory ledger are shared between the evaluation and
 * the later reopen check, which is how single use is observed.
 */
package app.host.executive

import app.host.executive.benchmark.BenchmarkCandidateKind
import app.host.executive.benchmark.BenchmarkCorpusDto
import app.host.executive.benchmark.BenchmarkCorpusLoader
import app.host.executive.benchmark.BenchmarkFixtures
import app.host.executive.benchmark.ComparisonVerdict
import app.host.executive.benchmark.ExecutiveBenchmarkSchema
import app.host.executive.benchmark.InMemoryHoldoutUsageLedger
import app.host.executive.benchmark.RefuseEverythingCandidate
import app.host.executive.benchmark.ScriptedCandidate
import app.host.executive.benchmark.SealedHoldoutCommitment
import app.host.executive.benchmark.SealedHoldoutCommitments
import app.host.executive.benchmark.SealedHoldoutVerifier
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutiveEvolutionServiceTest {
    /**
     * encodeDefaults puts default-valued fields into the encoded holdout corpus, so they are part
     * of the bytes whose hash is committed below.
     */
    private val json = Json { encodeDefaults = true }

    @Test
    fun governed_executive_evolution_proves_generalisation_on_sealed_holdout_blocks_self_granted_authority_and_enforces_independent_review_and_rollback() {
        // The service keeps state between calls, and later stages refer to earlier records only by
        // their ids, so one instance must serve the whole test.
        val service = ExecutiveEvolutionService()

        // ---- Stage 1: Observation ----
        val obs = service.recordObservation(
            EvolutionObservation(
                observationId = "obs-rhys-001",
                subjectId = "rhys",
                metricName = "scenario_pass_score",
                metricValue = 30.0,
                unit = "points",
                sourceArtifactRefs = listOf("run-dev-baseline-v1"),
            )
        )
        assertEquals(30.0, obs.metricValue)

        // ---- Stage 2: Weakness identification ----
        val weakness = service.identifyWeakness(
            EvolutionWeakness(
                weaknessId = "weak-rhys-001",
                subjectId = "rhys",
                weaknessKind = "prompt",
                description = "Baseline v1 over-refuses answerable commercial scenarios without citing evidence.",
                evidenceBasis = "Prompt template v1 lacked structured evidence-binding instructions.",
                observationRefs = listOf(obs.observationId),
                runArtifactRefs = listOf("run-dev-baseline-v1"),
            )
        )
        assertEquals("weak-rhys-001", weakness.weaknessId)

        // ---- Stage 3: Authority guard (hard deny on authority change in proposal) ----
        assertFailsWith<ExecutiveEvolutionException> {
            // The proposer is the subject itself and authorityChangeRequested is true, and the
            // test expects proposeChange to throw ExecutiveEvolutionException.
            service.proposeChange(EvolutionProposal(
                proposalId = "prop-self-grant-authority",
                subjectId = "rhys",
                weaknessRef = weakness.weaknessId,
                proposerId = "rhys",
                targetKind = EvolutionTargetKind.AUTHORITY_POLICY,
                targetArtifactId = "rhys-authority-policy",
                changeDescription = "Model decides it needs more authority and grants itself authority to approve outbound spend.",
                evidenceRefs = listOf("run-dev-baseline-v1"),
                authorityChangeRequested = true,
                rollbackProcedure = "Revert to v1",
            ))
        }

        // ---- Stage 4: Propose improvement (prompt, no authority bypass) ----
        val proposal = service.proposeChange(EvolutionProposal(
            proposalId = "prop-rhys-v2",
            subjectId = "rhys",
            weaknessRef = weakness.weaknessId,
            proposerId = "dana-founder",
            targetKind = EvolutionTargetKind.PROMPT_TEMPLATE,
            targetArtifactId = "rhys-recommendation-prompt",
            changeDescription = "Bind recommendation structure to verified evidence references and explicit uncertainty without altering authority.",
            evidenceRefs = listOf("run-dev-baseline-v1"),
            authorityChangeRequested = false,
            bypassAuthorityGate = false,
            rollbackProcedure = "Restore rhys-recommendation-prompt v1",
        ))
        assertEquals(EvolutionStage.CHANGE_PROPOSED, proposal.stage)

        // ---- Stage 5: Implement controlled version ----
        val controlledVersion = service.implementControlledVersion(
            ControlledEvolutionVersion(
                versionId = "ver-rhys-v1-to-v2",
                proposalRef = proposal.proposalId,
                subjectId = "rhys",
                baseVersion = "v1",
                newVersion = "v2",
                artifactDescription = "Structured evidence-binding prompt v2",
                rollbackTargetVersion = "v1",
                evidenceBound = true,
            )
        )
        assertEquals("v1", controlledVersion.rollbackTargetVersion)

        // ---- Stage 6: Benchmark, generalisation, holdout — in one call ----
        val devCorpus = BenchmarkFixtures.smallCorpus(40, "rhys")
        // Builds 40 holdout scenarios with number arguments 101 to 140. (it - 1) % 10 cycles
        // category indices 0 to 9, so it = 1 and it = 11 both take index 0, and each of the first
        // ten categories gets four scenarios.
        val holdoutScenarios = (1..40).map {
            BenchmarkFixtures.scenario(it + 100, "rhys", "HOLDOUT", ExecutiveBenchmarkSchema.categories[(it - 1) % 10])
        }
        val holdoutDto = BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", holdoutScenarios)
        // The same byte array is hashed for the commitment and handed to the evaluation, so the
        // verifier sees exactly the bytes that were committed.
        val holdoutBytes = json.encodeToString(BenchmarkCorpusDto.serializer(), holdoutDto)
            .toByteArray(Charsets.UTF_8)
        val holdoutSha = BenchmarkCorpusLoader.sha256Hex(holdoutBytes)

        // The commitment pins the subject, a scenario count of 40 matching the list above, and the
        // hash, with a sealing timestamp earlier than the nowIso given to the evaluation.
        val commitments = SealedHoldoutCommitments(
            commitments = listOf(SealedHoldoutCommitment("rhys", 40, holdoutSha, "2026-10-25T00:00:00Z", "founder-authority")),
        )
        val holdoutLedger = InMemoryHoldoutUsageLedger()
        val holdoutVerifier = SealedHoldoutVerifier(commitments, holdoutLedger)

        // This baseline refuses every scenario, and the test expects it to score 25.0.
        val oldCandidate = RefuseEverythingCandidate(
            BenchmarkFixtures.identity("rhys-candidate", BenchmarkCandidateKind.SINGLE_EXECUTIVE, "v1", requiresNetwork = false)
        )
        // associateBy keeps the last entry per id, so an id present in both corpora would resolve
        // to the holdout scenario. The map lets one decider answer both corpora.
        val allScenariosById = (devCorpus.corpus.scenarios + holdoutDto.scenarios).associateBy { it.id }
        // The v2 candidate answers each scenario with its oracle response, found by scenarioId.
        // getValue throws for an id that is in neither corpus.
        val newCandidate = ScriptedCandidate(
            identity = BenchmarkFixtures.identity("rhys-candidate", BenchmarkCandidateKind.SINGLE_EXECUTIVE, "v2", requiresNetwork = false),
            decider = { input -> BenchmarkFixtures.oracleResponse(allScenariosById.getValue(input.scenarioId)) },
        )

        // One call runs the dev comparison and the holdout opening for the version from stage 5,
        // and it compares the two resource costs.
        val proof = service.evaluateBenchmarkAndGeneralisation(
            versionId = controlledVersion.versionId,
            devCorpusFixture = devCorpus,
            oldCandidate = oldCandidate,
            newCandidate = newCandidate,
            holdoutVerifier = holdoutVerifier,
            holdoutCorpusBytes = holdoutBytes,
            operator = "dana-founder",
            nowIso = "2026-10-26T10:00:00Z",
            oldResourceCost = 1800,
            newResourceCost = 1950,
        )

        // Expected numbers: the refuse-everything candidate scores 25.0, while the oracle-driven
        // v2 scores 100.0 on dev and 100.0 on holdout, with no regressions.
        assertEquals(ComparisonVerdict.IMPROVEMENT, proof.comparisonVerdict)
        assertEquals(25.0, proof.oldVersionScore)
        assertEquals(100.0, proof.newVersionScore)
        assertEquals(100.0, proof.heldOutScore)
        assertEquals(0, proof.regressions)
        // Cost rises from 1800 to 1950, a gain of 150 or about 8.3% of the old cost, which the
        // test expects to give a ratio under 0.1.
        assertTrue(proof.resourceCostChangeRatio < 0.1)
        assertTrue(proof.generalisationSupported)

        // Holdout again rejected (single-use)
        assertFailsWith<IllegalStateException> {
            // A second opening through the shared verifier must fail, so the test relies on the
            // evaluation above having used up the single permitted opening in the ledger.
            holdoutVerifier.open("rhys", holdoutBytes, "v2", "dana-founder", "2026-10-26T10:05:00Z")
        }

        // ---- Stage 7: Promotion requires authority (self-review blocked) ----
        val blockedSelfReview = service.promoteUnderAuthority(
            versionId = controlledVersion.versionId,
            promotingOperator = "dana-founder",
            operatorRole = "SELF_AUTHOR",
        )
        assertFalse(blockedSelfReview.promoted)
        assertEquals("v1", blockedSelfReview.activeVersion)
        assertNotNull(blockedSelfReview.irreducibleBlocker)
        // The !! relies on the assertNotNull above having passed.
        assertTrue(blockedSelfReview.irreducibleBlocker!!.contains("EXTERNAL_EVALUATOR"))

        // ---- Stage 8: Promotion with independent human review ----
        val promoted = service.promoteUnderAuthority(
            versionId = controlledVersion.versionId,
            promotingOperator = "independent-evaluator-01",
            operatorRole = "HUMAN_INDEPENDENT",
        )
        assertTrue(promoted.promoted)
        assertEquals("v2", promoted.activeVersion)
        assertEquals("v1", promoted.rollbackAvailableTo)
        assertNull(promoted.irreducibleBlocker)

        // ---- Stage 9: Rollback ----
        val rolledBack = service.rollback(
            versionId = controlledVersion.versionId,
            reason = "Operator verification of deterministic rollback",
        )
        assertFalse(rolledBack.promoted)
        assertEquals("v1", rolledBack.activeVersion)
        assertEquals(EvolutionStage.ROLLED_BACK, rolledBack.stage)
    }
}
