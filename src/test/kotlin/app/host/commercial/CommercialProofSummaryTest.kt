package app.host.commercial

import app.shared.domain.CommercialProofDefinitions
import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import app.shared.domain.CommercialProofSummaryRenderer
import app.shared.domain.CommercialProofSummaryStatus
import app.shared.domain.EvidenceClass
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Aggregate proof-summary truth tests.
 *
 * A proof summary is the single surface a reviewer or buyer reads to learn
 * what is commercially proven. These tests assert that the summary aggregate
 * can NEVER report a proof the evidence does not support:
 *
 *  - a missing / empty / sparse record is NOT proven;
 *  - default (un-advanced) state is NOT proven;
 *  - synthetic, shadow, simulated, customer-zero and fixture evidence can
 *    never turn any gate PROVEN through the renderer;
 *  - every one of the fourteen gates renders as its own individually-honest
 *    line, so a domain-language summary can never hide an individual NOT_PROVEN
 *    gate behind a grouped flag.
 */
class CommercialProofSummaryTest {
    /**
     * Every test gets a fresh fixture, and cleanup closes it, so rows seeded in one test never
     * reach another.
     */
    private val fixture = CommercialTestFixture("colter-p44-cp-integrity")
    private val now: Instant = Clock.System.now()

    /**
     * Runs after each test, including failed ones, so registry state cannot leak between tests.
     */
    @AfterEach fun cleanup() = fixture.close()

    // -- CP-INTEGRITY: missing record is NOT proven ----------------------

    @Test
    fun MISSING_CP_RECORD_IS_NOT_PROVEN() {
        // No registry initialised: the aggregate must classify every gate as
        // NOT_PROVEN with rowPresent=false. The summary must refuse to invent
        // any status that the underlying row does not justify.
        val summary = CommercialProofSummaryRenderer.build(
            rows = emptyList(),
            scope = "t",
            now = now,
        )
        // With an empty row list the renderer still emits an entry for every defined gate rather
        // than an empty list, so this loop covers all fourteen.
        summary.gates.forEach { entry ->
            assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, entry.status, "${entry.gateId} must be NOT_PROVEN when the row is missing")
            assertFalse(entry.rowPresent, "${entry.gateId} must report rowPresent=false when missing")
        }
        assertEquals(0, summary.provenCount)
        // Fourteen is the number of defined gates. When no rows exist, every one of them counts as
        // not proven.
        assertEquals(14, summary.notProvenCount)
        // False because no rows exist. Once the registry is initialised this becomes true, as the
        // next test checks.
        assertFalse(summary.allDefinedGatesPresent)
    }

    @Test
    fun DEFAULT_CP_STATE_IS_NOT_PROVEN() {
        fixture.proof.initialiseRegistry()
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        summary.gates.forEach { entry ->
            assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, entry.status, "${entry.gateId} default state must be NOT_PROVEN")
            assertTrue(entry.rowPresent, "${entry.gateId} row should be present after initialisation")
        }
        assertEquals(0, summary.provenCount)
        assertEquals(14, summary.notProvenCount)
        assertTrue(summary.allDefinedGatesPresent)
    }

    // -- CP-INTEGRITY: synthetic / shadow / fixture never promote --------

    @Test
    fun SYNTHETIC_PAYMENT_DOES_NOT_PROVE_CP02() {
        fixture.proof.initialiseRegistry()
        // Attempt to "prove" CP02 with only synthetic evidence; the proof
        // guard rejects this, so the summary stays NOT_PROVEN with no
        // evidence class.
        try {
            // prove() may throw on synthetic evidence. The exception is swallowed because the test
            // only checks what the summary shows afterwards, and that must be NOT_PROVEN whether
            // the guard threw or not.
            fixture.proof.prove(
                gateId = "CP02",
                evidenceRefs = listOf("synthetic:payment-1"),
                verifiedBy = "operator", confidence = 99,
            )
        } catch (e: Exception) {
        }
        // The summary is read back from storage, so it reflects only what was persisted.
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp02 = summary.gates.single { it.gateId == "CP02" }
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp02.status)
        // EVIDENCE_NONE, not SYNTHETIC, shows that the rejected refs were never stored on the row.
        assertEquals(EvidenceClass.EVIDENCE_NONE, cp02.evidenceClass)
    }

    @Test
    fun TEST_EVIDENCE_DOES_NOT_PROVE_A_GATE() {
        fixture.proof.initialiseRegistry()
        try {
            // Positional form of prove(gateId, evidenceRefs, approvedBy, approverStrength). The
            // test: prefix must be refused the same way as synthetic:.
            fixture.proof.prove("CP00", listOf("test:unit"), "operator", 50)
        } catch (e: Exception) {
        }
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp00 = summary.gates.single { it.gateId == "CP00" }
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp00.status)
    }

    @Test
    fun CONTROLLED_RUNTIME_PAYMENT_DOES_NOT_PROVE_CP02() {
        fixture.proof.initialiseRegistry()
        try {
            fixture.proof.prove("CP02", listOf("controlled-runtime:payment-a"), "operator", 50)
        } catch (e: Exception) {
        }
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, summary.gates.single { it.gateId == "CP02" }.status)
    }

    @Test
    fun SHADOW_CUSTOMER_PROVISIONING_DOES_NOT_PROVE_CP11() {
        fixture.proof.initialiseRegistry()
        // A row inserted directly with PROVEN status and controlled-runtime
        // evidence must STILL render NOT_PROVEN because the renderer
        // re-classifies the evidence class.
        seedProvenRows("CP00")
        // CP00 is seeded first so that the NOT_PROVEN below can only come from the evidence class,
        // not from a missing prerequisite.
        insertProvenRowClaiming("CP11", listOf("controlled-runtime:provisioning-trace"), "shadow-harness")

        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp11 = summary.gates.single { it.gateId == "CP11" }
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN, cp11.status,
            "controlled-runtime evidence must not prove CP11",
        )
        // The forged row's refs are still classified and reported, so the summary shows why the
        // gate is not proven instead of blanking the class.
        assertEquals(EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME, cp11.evidenceClass)
    }

    @Test
    fun BENCHMARK_HARNESS_RUN_DOES_NOT_PROVE_CP06_OR_CP07() {
        fixture.proof.initialiseRegistry()
        seedProvenRows("CP00")
        insertProvenRowClaiming("CP06", listOf("test:benchmark-harness"), "benchmark-harness")
        // fixture: refs classify as EVIDENCE_SYNTHETIC, the same as synthetic:.
        insertProvenRowClaiming("CP07", listOf("fixture:benchmark-run"), "benchmark-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp06 = summary.gates.single { it.gateId == "CP06" }
        val cp07 = summary.gates.single { it.gateId == "CP07" }
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp06.status)
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp07.status)
    }

    @Test
    fun SELF_COMPILING_CUSTOMER_DOES_NOT_PROVE_CP01() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP01", listOf("controlled-runtime:self-compile"), "self-compile-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN,
            summary.gates.single { it.gateId == "CP01" }.status,
            "a self-compiling shadow customer must not prove CP01",
        )
    }

    @Test
    fun MODELED_ECONOMICS_DOES_NOT_PROVE_CP12() {
        fixture.proof.initialiseRegistry()
        seedProvenRows("CP00")
        insertProvenRowClaiming("CP12", listOf("synthetic:roi-ledger"), "model-economics-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp12 = summary.gates.single { it.gateId == "CP12" }
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp12.status)
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, cp12.evidenceClass)
    }

    @Test
    fun AUTONOMOUS_WORKFLOW_LOOP_DOES_NOT_PROVE_CP13() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP13", listOf("test:loop-ran"), "reliability-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN,
            summary.gates.single { it.gateId == "CP13" }.status,
            "an autonomous workflow loop must not prove CP13",
        )
    }

    @Test
    fun SHADOW_OUTCOME_DOES_NOT_PROVE_CP03() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP03", listOf("synthetic:outcome-measurement"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp03 = summary.gates.single { it.gateId == "CP03" }
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp03.status, "a shadow customer outcome must not prove CP03")
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, cp03.evidenceClass)
    }

    @Test
    fun SIMULATED_RETENTION_DOES_NOT_PROVE_CP04() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP04", listOf("simulated:retention-window"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN,
            summary.gates.single { it.gateId == "CP04" }.status,
            "simulated retention must not prove CP04",
        )
    }

    @Test
    fun SYNTHETIC_CUSTOMER_COUNT_DOES_NOT_PROVE_CP05() {
        fixture.proof.initialiseRegistry()
        // Five refs match the count the gate asks for. Quantity must not make up for the synthetic
        // class.
        insertProvenRowClaiming("CP05", listOf("synthetic:customer-1", "synthetic:customer-2", "synthetic:customer-3", "synthetic:customer-4", "synthetic:customer-5"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp05 = summary.gates.single { it.gateId == "CP05" }
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN, cp05.status,
            "synthetic customers must not satisfy the five-paying-customer gate",
        )
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, cp05.evidenceClass)
    }

    @Test
    fun SHADOW_EXPANSION_DOES_NOT_PROVE_CP08() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP08", listOf("controlled-runtime:shadow-second-executive"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp08 = summary.gates.single { it.gateId == "CP08" }
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN, cp08.status,
            "a shadow expansion to a second executive must not prove CP08",
        )
        assertEquals(EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME, cp08.evidenceClass)
    }

    @Test
    fun SHADOW_PROSPECT_DOES_NOT_PROVE_CP09() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP09", listOf("controlled-runtime:shadow-prospect-origin"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN,
            summary.gates.single { it.gateId == "CP09" }.status,
            "a shadow prospect must not prove CP09",
        )
    }

    @Test
    fun SIMULATED_WIN_DOES_NOT_PROVE_CP10() {
        fixture.proof.initialiseRegistry()
        insertProvenRowClaiming("CP10", listOf("simulated:win-contribution"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        assertEquals(
            CommercialProofSummaryStatus.NOT_PROVEN,
            summary.gates.single { it.gateId == "CP10" }.status,
            "a simulated sale win must not prove CP10",
        )
    }

    // -- Product-usable summary never collapses per-gate truth -----------

    @Test
    fun GROUPED_CP03_CP13_OUTPUT_CANNOT_HIDE_INDIVIDUAL_NOT_PROVEN_STATE() {
        fixture.proof.initialiseRegistry()
        seedProvenRows("CP00")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val rendered = CommercialProofSummaryRenderer.render(summary)

        // Every non-CP00 gate must appear on its own line marked NOT_PROVEN
        // (a grouped summary would drop them).
        CommercialProofDefinitions.ALL.drop(1).forEach { def ->
            val gateLine = rendered.lineSequence().firstOrNull { it.startsWith("${def.gateId}:") }
            // The line is searched for by its "<gateId>:" prefix. Changing that render format
            // breaks this lookup.
            assertTrue(gateLine != null, "${def.gateId} must have its own integrity-preserving render line")
            // This only satisfies null-safety; the assertTrue above has already failed if the line
            // is missing.
            gateLine!!
            assertTrue(
                gateLine.contains("commercialFlag=NOT_PROVEN"),
                "${def.gateId} must render NOT_PROVEN individually",
            )
        }
        // The render enumerates the first and the last gate individually.
        assertTrue(rendered.contains("CP00:"))
        // The first and last ids bound the enumeration, so a render that drops either end fails
        // here.
        assertTrue(rendered.contains("CP13:"))
    }

    // -- CP-INTEGRITY traceability: row + evidence + owner + scope -------

    @Test
    fun PROVEN_ROW_WITHOUT_EVIDENCE_IS_DOWNGRADED_TO_NOT_PROVEN() {
        fixture.proof.initialiseRegistry()
        // Attempt to create a proven row with no evidence — domain constructor
        // rejects this, so the schema and summary cannot show a contradictory
        // proven row.
        assertFailsWith<IllegalArgumentException> {
            // The constructor itself refuses a PROVEN status with an empty evidence list. A
            // contradictory row cannot even be built, so it never reaches storage.
            CommercialProofGate(
                gateId = "CP00",
                description = "x",
                evidenceRefs = emptyList(),
                status = CommercialProofStatus.PROVEN,
                confidence = 90,
                verifiedBy = "intruder",
                verificationTime = Clock.System.now(),
                scope = "t",
            )
        }
        // Proving with real external runtime evidence through prove() renders
        // PROVEN.
        fixture.proof.prove(
            gateId = "CP00",
            evidenceRefs = listOf("evidence:real-trace", "evidence:activation", "evidence:fail-closed"),
            verifiedBy = "P43_APPROVER", confidence = 95,
        )
        // After a guarded prove() with three evidence: refs, CP00 is the only proven gate. Its
        // prerequisites are empty or already met.
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp00 = summary.gates.single { it.gateId == "CP00" }
        assertEquals(CommercialProofSummaryStatus.PROVEN, cp00.status)
        // Other gates remain NOT_PROVEN with NONE evidence.
        summary.gates.drop(1).forEach { entry ->
            assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, entry.status, "${entry.gateId} must be NOT_PROVEN")
            // Gates that were never proven have no stored refs, so they classify as EVIDENCE_NONE.
            assertEquals(EvidenceClass.EVIDENCE_NONE, entry.evidenceClass)
        }
    }

    // -- allow-list truth: renderer and prove() share one classifier -----

    @Test
    fun SUMMARY_AND_PROVE_GUARD_AGREE_ON_EVIDENCE_CLASSIFICATION() {
        // The renderer classifier's answer for each evidence prefix.
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(emptyList()))
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, CommercialProofSummaryRenderer.classifyEvidence(listOf("synthetic:x")))
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, CommercialProofSummaryRenderer.classifyEvidence(listOf("fixture:x")))
        assertEquals(EvidenceClass.EVIDENCE_TEST, CommercialProofSummaryRenderer.classifyEvidence(listOf("test:x")))
        assertEquals(EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME, CommercialProofSummaryRenderer.classifyEvidence(listOf("controlled-runtime:x")))
        assertEquals(EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME, CommercialProofSummaryRenderer.classifyEvidence(listOf("evidence:x")))
        // Mixed evidence: any synthetic ref caps the class below external-runtime.
        val ec = EvidenceClass.EVIDENCE_SYNTHETIC
        // Order does not matter. The external ref comes first and the synthetic ref still decides
        // the class.
        assertEquals(ec, CommercialProofSummaryRenderer.classifyEvidence(listOf("evidence:real", "synthetic:fake")))
    }

    @Test
    fun RENDER_OUTPUT_NEVER_HAS_SPURIOUS_PROVEN_FLAG() {
        fixture.proof.initialiseRegistry()
        seedProvenRows("CP00")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val rendered = CommercialProofSummaryRenderer.render(summary)
        // The summary may contain the word PROVEN inside "NOT_PROVEN" flags;
        // we assert no `commercialFlag=PROVEN` line claims truth that the
        // aggregate does not support.
        val provenFlags = rendered.lineSequence().filter { it.contains("commercialFlag=PROVEN") }.toList()
        // Exactly one line is expected. A plain contains("PROVEN") would also match NOT_PROVEN, so
        // the test matches the full "commercialFlag=PROVEN" token.
        assertEquals(1, provenFlags.size, "only CP00 should render PROVEN; got: $provenFlags")
        // The one PROVEN line must belong to the gate that was actually proven, not just be
        // counted.
        assertTrue(provenFlags.single().startsWith("CP00:"), "the single PROVEN flag must be CP00")
        // All other gates must render NOT_PROVEN.
        CommercialProofDefinitions.ALL.drop(1).forEach { def ->
            val line = rendered.lineSequence().first { it.startsWith("${def.gateId}:") }
            assertTrue(line.contains("commercialFlag=NOT_PROVEN"), "$def must render NOT_PROVEN")
        }
    }

    @Test
    fun CP00_PROVEN_WITH_EXTERNAL_EVIDENCE_IS_PROVEN_IN_SUMMARY() {
        fixture.proof.initialiseRegistry()
        // Seed PROVEN with supported external runtime evidence refs and no
        // blocking sentinels. The summary must now report PROVEN.
        val proven = fixture.proof.prove(
            gateId = "CP00",
            evidenceRefs = listOf("evidence:runtime-provisioning-trace", "evidence:activation-evidence", "evidence:fail-closed-denial-evidence"),
            verifiedBy = "P43_RUNTIME_APPROVER",
            confidence = 95,
        )
        // prove() hands back the stored gate, so its status can be checked before any summary is
        // built.
        assertEquals(CommercialProofStatus.PROVEN, proven.status)

        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp00 = summary.gates.single { it.gateId == "CP00" }
        assertEquals(CommercialProofSummaryStatus.PROVEN, cp00.status)
        assertEquals(EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME, cp00.evidenceClass)
        assertEquals(1, summary.provenCount)
        // 1 + 13 = 14: the proven and not-proven counts always add up to the number of defined
        // gates.
        assertEquals(13, summary.notProvenCount)
    }

    @Test
    fun SIMULATED_FIXTURE_AND_UNVERIFIED_EVIDENCE_ARE_REJECTED_BY_PROVE_AND_CLASSIFIED_NON_EXTERNAL() {
        // The summary renderer only upgrades evidence refs to "external
        // runtime" evidence class for refs prefixed with evidence:. The
        // blocking sentinels and every controlled/test/synthetic prefix must
        // NEVER be classified as external runtime evidence.
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, CommercialProofSummaryRenderer.classifyEvidence(listOf("simulated:retention-window")))
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, CommercialProofSummaryRenderer.classifyEvidence(listOf("shadow:outcome")))
        assertEquals(EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME, CommercialProofSummaryRenderer.classifyEvidence(listOf("customer-zero:dogfood")))
        assertEquals(EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME, CommercialProofSummaryRenderer.classifyEvidence(listOf("self-review:internal")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("unverified:claim")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("unknown:outcome")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("contradicted:audit")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("rights-blocked:customer-doc")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("stale:config")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("superseded:v1")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, CommercialProofSummaryRenderer.classifyEvidence(listOf("raw-unprefixed")))
        // Mixing a sentinel with an external ref must cap the class to the
        // sentinel-controlled value (the most conservative interpretation).
        val ec = EvidenceClass.EVIDENCE_NONE
        // One unrecognised sentinel ref pulls the whole list down to EVIDENCE_NONE, even when a
        // genuine evidence: ref sits next to it. Classification takes the weakest ref, not the
        // strongest.
        assertEquals(ec, CommercialProofSummaryRenderer.classifyEvidence(listOf("evidence:real", "unknown:unverified")))

        // prove() must reject ANY non-external evidence ref.
        fixture.proof.initialiseRegistry()
        // The all-whitespace entry covers blank refs. An unprefixed string counts as a forbidden
        // ref, not as external evidence.
        val forbiddenRefs = listOf(
            "fixture:demo", "simulated:win-contribution", "shadow:prospect",
            "customer-zero:dogfood", "self-review:checklist",
            "unverified:claim", "unknown:outcome", "contradicted:audit",
            "rights-blocked:customer-doc", "stale:config", "superseded:v1",
            "raw-unprefixed", "   ",
        )
        // Each ref is tried alone, so a rejection cannot be blamed on some other ref in the same
        // list.
        forbiddenRefs.forEach { badRef ->
            assertFailsWith<ProofGateException>("prove must reject non-external ref: $badRef") {
                fixture.proof.prove("CP00", listOf(badRef), "operator", 90)
            }
        }
        // After all the rejected attempts CP00 is still NOT_STARTED (no
        // upgrade was persisted).
        assertEquals(CommercialProofStatus.NOT_STARTED, fixture.proof.gate("CP00").status)
    }

    @Test
    fun SIMULATED_RETENTION_AND_WIN_DO_NOT_PROVE_CP04_OR_CP10_EVEN_WHEN_PREREQUISITES_ARE_SEEDED() {
        // Even with the upstream gates seeded PROVEN, CP04 (retention) and
        // CP10 (win) must not become PROVEN on simulated retention or win
        // evidence.
        fixture.proof.initialiseRegistry()
        // This seeds real PROVEN prerequisites, so the only thing keeping CP04 and CP10 down is
        // the simulated evidence class.
        seedProvenRows("CP00", "CP01", "CP02", "CP03", "CP09")
        insertProvenRowClaiming("CP04", listOf("simulated:retention-window"), "shadow-harness")
        insertProvenRowClaiming("CP10", listOf("simulated:win-contribution"), "shadow-harness")
        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        val cp04 = summary.gates.single { it.gateId == "CP04" }
        val cp10 = summary.gates.single { it.gateId == "CP10" }
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp04.status)
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, cp04.evidenceClass)
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, cp10.status)
        assertEquals(EvidenceClass.EVIDENCE_SYNTHETIC, cp10.evidenceClass)
    }

    @Test
    fun TRANSITIVE_PREREQUISITE_DOWNGRADE_AND_REVOCATION_CONFINEMENT_PREVENT_CP13_PROMOTION() {
        fixture.proof.initialiseRegistry()
        // The root prerequisite is forged PROVEN with only controlled-runtime evidence, so it must
        // render NOT_PROVEN, and that downgrade must carry through every gate that depends on it.
        insertProvenRowClaiming("CP00", listOf("controlled-runtime:root"), "shadow-harness")
        val gateIds = listOf("CP01", "CP02", "CP03", "CP04", "CP05", "CP09", "CP10", "CP12", "CP13")
        // Each downstream gate gets evidence: refs, which alone would classify as external
        // runtime. They can only stay NOT_PROVEN because a prerequisite is not proven, so a
        // non-zero count here means the prerequisite check stopped working.
        gateIds.forEach { gateId -> insertProvenRowClaiming(gateId, listOf("evidence:external-$gateId"), "operator") }

        val summary = fixture.proof.summary(scope = "t", generatedAt = now)
        // Zero, not "CP00 excluded": the downstream rows with external evidence must also fall
        // back.
        assertEquals(0, summary.provenCount, "no downstream gate may render PROVEN when root prerequisite CP00 is only controlled-runtime")
        val status = CommercialProofSummaryStatus.NOT_PROVEN
        assertEquals(status, summary.gates.single { it.gateId == "CP13" }.status)

        val cp00Def = CommercialProofDefinitions.definition("CP00")
        // This rewrites CP00 with external evidence and PROVEN status but a non-null
        // revokedReason. The revocation alone must be enough to keep it NOT_PROVEN.
        fixture.proofRepo.upsertGate(CommercialProofGate(
            gateId = "CP00", description = cp00Def.description,
            prerequisites = cp00Def.prerequisites, requiredEvidence = cp00Def.requiredEvidence,
            evidenceRefs = listOf("evidence:external-cp00"), status = CommercialProofStatus.PROVEN,
            confidence = 90, verifiedBy = "operator", verificationTime = now,
            revocationReason = "stale after governing config change", scope = "revoked-proven-row",
        ))
        // A different scope from the first summary, so the result cannot come from the earlier
        // aggregate.
        val summaryAfterStale = fixture.proof.summary(scope = "t2", generatedAt = now)
        val status2 = CommercialProofSummaryStatus.NOT_PROVEN
        val cp00 = summaryAfterStale.gates.single { it.gateId == "CP00" }
        assertEquals(status2, cp00.status)
        // With CP00 revoked, no dependent gate can be proven either, so the total stays at zero.
        assertEquals(0, summaryAfterStale.provenCount)
    }

    // -- Helpers ----------------------------------------------------------

    private fun seedProvenRows(vararg gateIds: String) {
        // Iterating ALL keeps the seeding in definition order, so a prerequisite is proven before
        // its dependents whatever order the vararg lists them in. Ids not in ALL are silently
        // skipped.
        CommercialProofDefinitions.ALL.map { it.gateId }
            .filter { it in gateIds }
            .forEach { id ->
                val evidence = listOf("evidence:fixture-$id")
                // This goes through the prove() guard, so it only works because evidence: refs are
                // accepted as external runtime evidence.
                fixture.proof.prove(id, evidence, "operator", 85)
            }
    }

    /**
     * Corrupt-state adapter used to simulate non-operator promotion attempts.
     * This writes directly to the repository, as a forged storage row or
     * malicious caller could. Summary reads must still downgrade the row.
     */
    private fun insertProvenRowClaiming(gateId: String, evidenceRefs: List<String>, authority: String) {
        val def = CommercialProofDefinitions.definition(gateId)
        val prereqsProven = def.prerequisites.all { fixture.proof.gate(it).status == CommercialProofStatus.PROVEN }
        // The row is built field by field and written straight to the repository, skipping
        // prove(). This stands for a forged stored row that the renderer has to downgrade on read.
        val row = CommercialProofGateWithEvidence(
            gateId = gateId, description = def.description,
            prerequisites = def.prerequisites,
            requiredEvidence = def.requiredEvidence,
            evidenceRefs = evidenceRefs,
            status = CommercialProofStatus.PROVEN,
            confidence = 90,
            verifiedBy = authority,
            verificationTime = Clock.System.now(),
            scope = "corrupt-insert",
        )
        // Bypass the prove() guard by writing the corrupt row directly.
        fixture.proofRepo.upsertGate(row.toDomain())
    }
}
