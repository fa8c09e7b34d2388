package app.host.executive

import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.domain.CompanyFact
import app.shared.domain.FinanceDomain
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

// Tests how prepared executive decisions react to changes in stored facts,
// verifier metadata and generation drift.
class ExecutiveDecisionIntelligenceRuntimeTest {
    @Test
    fun verifier_drift_during_generation_is_durable_and_cannot_release_calder() = Fixture().use { f ->
        val item = f.item()
        val changed = f.fact.copy(verifiedBy = "synthetic-other-human")
        f.afterGenerate = { f.facts.updateFact(changed) }

        // Generation runs once, and only afterwards is the verifier swapped, so the change lands
        // between preparation and delivery.
        val result = f.executor().execute(item.id, "tenant-a", "synthetic-human", plan = f.plan(item))

        assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        // The run still ends as Completed; the drift shows up only as a validation issue that
        // blocks delivery.
        assertFalse(result.validation!!.permitsDelivery)
        assertTrue(result.validation!!.issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // Revalidating the stored result later reports the same issue, so the block outlives this
        // execution.
        assertTrue(f.runtime.revalidate(item, "tenant-a", f.stored(item), Clock.System.now()).issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        // Exactly one model call: the drift must not start a second generation.
        assertEquals(1, f.calls)
    }

    @Test
    fun native_fact_version_binds_the_stored_record_without_exporting_verifier_metadata() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        val stored = assertNotNull(f.facts.loadFact("tenant-a", f.fact.factId))
        // The expected version is the SHA-256 hex of the whole serialized stored fact, so every
        // field, verifier metadata included, feeds into the version.
        val expected = MessageDigest.getInstance("SHA-256")
            .digest(f.json.encodeToString(CompanyFact.serializer(), stored).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val source = prepared.evidence.single()
        assertEquals(expected, source.sourceVersion)
        assertEquals(stored.observedAt, source.sourceTimestamp)
        val encoded = f.json.encodeToString(RecommendationEvidenceDto.serializer(), source)
        // Verifier metadata shapes the version hash but must not appear in the serialized
        // evidence, either as a key or as its value.
        assertFalse(encoded.contains("\"verifiedBy\""))
        assertFalse(encoded.contains("\"sourceAuthority\""))
        assertFalse(encoded.contains(stored.verifiedBy!!))
        // Preparation leaves the stored fact unchanged.
        assertEquals(f.fact, stored)
        // Preparing inputs alone never calls the model.
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_evidence_reference_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the evidence reference changes; the claim and timestamps below stay equal, so the
        // version check alone has to catch the edit.
        val changed = f.fact.copy(evidenceReference = "synthetic-replacement-reference")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.observedAt, changed.observedAt)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        // Attaching inputs prepared before the edit must fail instead of quietly using the new
        // fact.
        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        // The failed attach leaves the updated fact stored as it is.
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_source_locator_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the source locator changes; the claim, evidence reference and verification time
        // stay equal.
        val changed = f.fact.copy(sourceRef = "synthetic-other-source-location")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.evidenceReference, changed.evidenceReference)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_verifier_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the verifier changes; the claim and verification time stay equal.
        val changed = f.fact.copy(verifiedBy = "synthetic-other-human")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)
        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        // Preparing again from the current record succeeds, so the earlier failure came from a
        // stale preparation, not from a rejected fact.
        val current = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(current.permitsGeneration)
        // Classification stays the same while the version moves, so only the version tells the two
        // preparations apart.
        assertEquals(prepared.evidence.single().classification, current.evidence.single().classification)
        assertNotEquals(prepared.evidence.single().sourceVersion, current.evidence.single().sourceVersion)
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_source_authority_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the source authority changes, a field that is kept out of exported evidence yet
        // still invalidates the preparation.
        val changed = f.fact.copy(sourceAuthority = "synthetic-other-authority")
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }

    @Test
    fun changing_only_a_fact_domain_invalidates_its_preparation() = Fixture().use { f ->
        val item = f.item()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        assertTrue(prepared.permitsGeneration)
        // Only the domain changes; the claim and verification time stay equal.
        val changed = f.fact.copy(domain = FinanceDomain.REVENUE)
        f.facts.updateFact(changed)
        assertEquals(f.fact.claim, changed.claim)
        assertEquals(f.fact.verifiedAt, changed.verifiedAt)

        assertFailsWith<IllegalStateException> {
            f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, Clock.System.now(), emptyList(), prepared)
        }
        assertEquals(changed, f.facts.loadFact("tenant-a", f.fact.factId))
        assertEquals(0, f.calls)
    }
}
