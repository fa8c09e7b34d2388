/*
 * Exercises the commercial proof registry through a shared test fixture, covering the lifecycle of
 * the fourteen gates CP00 to CP13: initialisation, working states, proof, revocation and summary
 * counts. Each test first calls initialiseRegistry, then drives gates through the fixture's proof
 * service and checks the stored status with gate() and the audit trail with
 * proofRepo.loadGateEvents. Proof is shown to need proven prerequisites, non-synthetic and
 * non-test evidence, and a non-blank verifier. A revoked upstream gate is shown to block every
 * gate below it. The seedProven helper proves chains in definition order so that prerequisites are
 * met.
 */
package app.host.commercial

import app.shared.domain.CommercialProofDefinitions
import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import kotlinx.datetime.Clock
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class CommercialProofRegistryTest {

    /**
     * JUnit 5 creates a new class instance for each test by default, so each test gets its own
     * fixture, and cleanup closes it afterwards.
     */
    private val fixture = CommercialTestFixture("colter-p42-proof")

    @AfterEach
    fun cleanup() = fixture.close()

    @Test
    fun all_fourteen_gates_initialise_NOT_STARTED_with_zero_confidence_and_no_evidence() {
        // initialiseRegistry returns the gates in definition order, which is why the first and
        // last ids can be checked as CP00 and CP13.
        val gates = fixture.proof.initialiseRegistry()
        assertEquals(14, gates.size)
        gates.forEach { gate ->
            assertEquals(CommercialProofStatus.NOT_STARTED, gate.status,
                "${gate.gateId} must start NOT_STARTED")
            assertEquals(0, gate.confidence)
            assertTrue(gate.evidenceRefs.isEmpty())
        }
        assertEquals("CP00", gates.first().gateId)
        assertEquals("CP13", gates.last().gateId)
    }

    @Test
    fun initialisation_is_idempotent_and_preserves_decided_gates() {
        fixture.proof.initialiseRegistry()
        fixture.proof.markWorking("CP00", CommercialProofStatus.IN_PROGRESS,
            actor = "operator", reason = "implementation started")
        fixture.proof.initialiseRegistry()                     // must not overwrite
        assertEquals(CommercialProofStatus.IN_PROGRESS, fixture.proof.gate("CP00").status)
    }

    @Test
    fun prerequisites_are_enforced_before_proof() {
        fixture.proof.initialiseRegistry()
        // CP01 depends on CP00, which NOT_STARTED — denial is mandatory.
        assertFailsWith<ProofGateException> {
            fixture.proof.prove(
                "CP01",
                evidenceRefs = listOf("external-evidence:design-partner-agreement"),
                verifiedBy = "operator", confidence = 90
            )
        }
        // A denied proof must leave the stored status untouched, not move it part way to PROVEN.
        assertEquals(CommercialProofStatus.NOT_STARTED, fixture.proof.gate("CP01").status)
    }

    @Test
    fun synthetic_payment_cannot_prove_CP02() {
        fixture.proof.initialiseRegistry(); seedProven("CP00", "CP01")
        // Both prerequisites are proven here and confidence is 99, so the only cause of rejection
        // is the synthetic: evidence prefix. High confidence does not outweigh disallowed
        // evidence.
        assertFailsWith<ProofGateException> {
            fixture.proof.prove(
                "CP02",
                evidenceRefs = listOf("synthetic:payment-1"),
                verifiedBy = "operator", confidence = 99
            )
        }
        assertEquals(CommercialProofStatus.NOT_STARTED, fixture.proof.gate("CP02").status)
    }

    @Test
    fun test_evidence_cannot_prove_a_gate() {
        fixture.proof.initialiseRegistry()
        // CP00 has no prerequisites here, so the failure comes from the test: evidence prefix
        // alone.
        assertFailsWith<ProofGateException> {
            fixture.proof.prove(
                "CP00",
                evidenceRefs = listOf("test:unit-test-passed"),
                verifiedBy = "operator", confidence = 50
            )
        }
    }

    @Test
    fun proof_requires_an_identified_authority_and_real_evidence() {
        fixture.proof.initialiseRegistry()
        // A blank verifier fails as IllegalArgumentException, while empty evidence fails as
        // ProofGateException. These are two separate kinds of failure.
        assertFailsWith<IllegalArgumentException> {
            fixture.proof.prove(
                "CP00",
                evidenceRefs = listOf("evidence:runtime-trace"),
                verifiedBy = " ", confidence = 90
            )
        }
        assertFailsWith<ProofGateException> {
            fixture.proof.prove("CP00", evidenceRefs = emptyList(),
                verifiedBy = "operator", confidence = 90)
        }
    }

    @Test
    fun gate_proves_with_prerequisites_evidence_and_authority__and_history_is_audited() {
        fixture.proof.initialiseRegistry()
        val proven = fixture.proof.prove(
            "CP00",
            evidenceRefs = listOf("evidence:runtime-provisioning-trace"),
            verifiedBy = "operator", confidence = 85
        )
        assertEquals(CommercialProofStatus.PROVEN, proven.status)
        assertEquals("operator", proven.verifiedBy)
        assertNotNull(proven.verificationTime)
        // Audit events are checked as plain strings, so a substring match on the status name is
        // enough.
        val events = fixture.proofRepo.loadGateEvents("CP00")
        assertTrue(events.any { it.contains("PROVEN") })
    }

    @Test
    fun revocation_is_explicit_and_audited() {
        fixture.proof.initialiseRegistry()
        fixture.proof.prove("CP00", listOf("evidence:runtime-trace"),
            verifiedBy = "operator", confidence = 80)
        val revoked = fixture.proof.revoke("CP00", actor = "operator",
            reason = "evidence invalidated")
        assertEquals(CommercialProofStatus.REVOKED, revoked.status)
        assertEquals("evidence invalidated", revoked.revocationReason)
        assertTrue(fixture.proofRepo.loadGateEvents("CP00").any { it.contains("REVOKED") })
    }

    @Test
    fun working_states_are_recordable_and_decided_gates_resist_silent_downgrade() {
        fixture.proof.initialiseRegistry()
        // A working state such as BLOCKED can be recorded on CP06 even though none of its upstream
        // gates are proven.
        fixture.proof.markWorking("CP06", CommercialProofStatus.BLOCKED,
            actor = "operator", reason = "no comparator access")
        assertEquals(CommercialProofStatus.BLOCKED, fixture.proof.gate("CP06").status)

        fixture.proof.prove("CP00", listOf("evidence:trace"),
            verifiedBy = "operator", confidence = 90)
        // Once a gate is PROVEN, markWorking may not downgrade it to PARTIAL. The failed call must
        // also leave the gate PROVEN.
        assertFailsWith<ProofGateException> {
            fixture.proof.markWorking("CP00",
                CommercialProofStatus.PARTIAL, actor = "operator", reason = "quiet downgrade")
        }
        assertEquals(CommercialProofStatus.PROVEN, fixture.proof.gate("CP00").status)
    }

    @Test
    fun a_revoked_root_gate_denies_every_descendant_even_when_the_gates_in_between_still_read_PROVEN() {
        fixture.proof.initialiseRegistry()
        seedProven("CP00", "CP01", "CP02")
        fixture.proof.revoke("CP00", actor = "operator",
            reason = "customer evidence withdrawn")

        // Every descendant directly depends on a gate that is, itself, still PROVEN in storage.
        for ((descendant, directPrerequisite) in listOf("CP03" to "CP01", "CP08" to "CP02",
                "CP11" to "CP02", "CP12" to "CP02")) {
            assertFailsWith<ProofGateException>("$descendant must be denied after CP00 is revoked") {
                fixture.proof.prove(descendant,
                    evidenceRefs = listOf("evidence:after-revocation-$descendant"),
                    verifiedBy = "operator", confidence = 80)
            }
            assertEquals(CommercialProofStatus.NOT_STARTED, fixture.proof.gate(descendant).status,
                "$descendant must not be persisted as PROVEN")
            assertTrue(fixture.proofRepo.loadGateEvents(descendant).any {
                it.contains("PROOF_DENIED prerequisites unmet") && it.contains(directPrerequisite)
            }, "$descendant denial must be audited and name $directPrerequisite")
        }

        // With the root revoked, no gate counts as proven.
        val summary = fixture.proof.summary("after-revocation", Clock.System.now())
        assertEquals(0, summary.provenCount)
    }

    @Test
    fun a_valid_chain_is_still_accepted_end_to_end_when_nothing_upstream_is_revoked() {
        fixture.proof.initialiseRegistry()
        // Five gates proven in order with nothing revoked give a provenCount of 5. This shows the
        // transitive check still lets a valid chain count.
        seedProven("CP00", "CP01", "CP02", "CP03", "CP04")
        val summary = fixture.proof.summary("valid-chain", Clock.System.now())
        assertEquals(5, summary.provenCount)
        assertEquals(CommercialProofStatus.PROVEN, fixture.proof.gate("CP04").status)
    }

    @Test
    fun unknown_gate_ids_are_rejected_by_the_domain_model() {
        assertFailsWith<IllegalArgumentException> {
            // CP14 falls outside CP00 to CP13, so the domain constructor itself rejects it, with
            // no registry call needed.
            CommercialProofGate(
                gateId = "CP14", description = "does not exist",
                status = CommercialProofStatus.NOT_STARTED,
                createdAt = "t"
            )
        }
    }

    /**
     * Gate ids are taken from the definitions list, so the order of the arguments does not matter.
     * Ids not in that list are skipped silently. The caller must pass every prerequisite of each
     * gate, or prove throws part way through and leaves the earlier gates proven.
     */
    private fun seedProven(vararg gateIds: String) {
        CommercialProofDefinitions.ALL.map { it.gateId }
            .filter { it in gateIds }                    // register order, so prerequisites hold
            .forEach { id ->
                fixture.proof.prove(id, evidenceRefs = listOf("evidence:fixture-$id"),
                    verifiedBy = "operator", confidence = 80)
            }
    }
}
