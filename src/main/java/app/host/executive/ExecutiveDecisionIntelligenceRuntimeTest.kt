package app.host.executive

import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.FinanceImportService
import app.host.persistence.CommercialRepository
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FinanceDomain
import kotlinx.datetime.Clock
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ExecutiveDecisionIntelligenceRuntimeTest {
    @Test
    fun default_execution_preserves_existing_behavior_without_opt_in() {
        // Without a decision plan the executor runs the plain path: one model call, delivery
        // permitted, and no decision preparation or assurance stored.
        Fixture().use { f ->
            val item = f.item(owner = "axiom")
            val result = f.executor().execute(item.id, "tenant-a", "synthetic-human")
            val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
            assertEquals(1, f.calls)
            assertTrue(completed.validation!!.permitsDelivery)
            assertNull(f.stored(item).decisionPreparation)
            assertNull(f.stored(item).decisionAssurance)
            // The prompt must not carry the governed-preparation section when nothing opted in.
            assertFalse(f.prompt.contains("Governed decision preparation"))
        }
    }

    @Test
    fun an_executive_verifier_cannot_certify_its_own_source_as_an_independent_fact() {
        Fixture().use { f ->
            val item = f.item(owner = "axiom")
            // Every executive identity (id, name and role) plus a padded, upper-cased variant.
            val verifiers = ExecutiveOutputExecutiveRegistry.definitions
                .flatMap { listOf(it.id, it.name, it.role) } + listOf("  CALDER  ")
            // Each verifier is written onto the same stored fact in turn, so every pass checks one
            // identity on its own.
            verifiers.forEach { verifier ->
                f.facts.updateFact(f.fact.copy(verifiedBy = verifier))
                // The model's candidate is sent as raw JSON, so classification is decided by the
                // runtime from the stored fact, not by anything the candidate claims.
                val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate())
                val stored = f.runtime.prepare(item, "tenant-a", f.model, raw, Clock.System.now())
                assertEquals(
                    RecommendationClaimClassification.USER_SUPPLIED_FACT,
                    stored.validation.evidence.single().classification,
                    "An Executive identity is not independent verification: $verifier",
                )
                assertFalse(
                    stored.validation.permitsDelivery,
                    "A model cannot promote this source to VERIFIED_FACT.",
                )
            }
        }
    }

    @Test
    fun a_future_verification_timestamp_cannot_certify_a_present_source() {
        Fixture().use { f ->
            val item = f.item(owner = "axiom")
            // A verification dated one day after the preparation time does not count, so the fact
            // falls back to USER_SUPPLIED_FACT.
            f.facts.updateFact(
                f.fact.copy(verifiedAt = Clock.System.now().plus(1.toDuration(DurationUnit.DAYS))),
            )
            val raw = f.json.encodeToString(ExecutiveRecommendationDto.serializer(), f.candidate())
            val stored = f.runtime.prepare(item, "tenant-a", f.model, raw, Clock.System.now())
            assertEquals(
                RecommendationClaimClassification.USER_SUPPLIED_FACT,
                stored.validation.evidence.single().classification,
            )
            assertFalse(stored.validation.permitsDelivery)
        }
    }

    @Test
    fun projected_company_fact_retains_its_actual_source_reference_and_locator() {
        Fixture().use { f ->
            val item = f.item()
            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                f.plan(item),
            )
            val source = prepared.evidence.single()
            // The DTO is checked after serialization so that the lineage field is known to survive
            // encoding, not just exist in memory.
            val encoded = f.json.parseToJsonElement(
                f.json.encodeToString(RecommendationEvidenceDto.serializer(), source),
            ).jsonObject
            val lineage = assertNotNull(
                encoded["sourceLineage"],
                "Actual stored source lineage must not disappear.",
            ).jsonObject
            assertEquals("executive-source-lineage-v1", lineage.getValue("contractVersion").jsonPrimitive.content)
            assertEquals(f.fact.evidenceReference, lineage.getValue("sourceReference").jsonPrimitive.content)
            assertEquals(f.fact.source, lineage.getValue("sourceLocator").jsonPrimitive.content)
            // Preparing inputs must leave the stored fact unchanged and, with no call counted,
            // must not reach the model.
            assertEquals(f.fact, f.facts.loadFact("tenant-a", f.fact.factId))
            assertEquals(0, f.calls)
        }
    }

    @Test
    fun withheld_runway_gap_is_native_missing_and_blocks_before_the_model() {
        Fixture().use { f ->
            val baseline = CalderBaselineAnalysisService(
                FinanceImportService(f.database, CommercialRepository(f.database), f.finance),
                f.finance,
            )
            val monthly = rows("2026-09")
            // Monthly rows alone give a known runway of "10.00" months, so the later UNKNOWN
            // result comes only from the added quarterly row.
            val before = baseline.analyzeRows(f.tenant, monthly, true)
            assertEquals("10.00", before.runwayMonths.value)
            val original = f.facts.loadFacts("tenant-a", FinanceDomain.RUNWAY).single()
            val item = f.item()
            val originalPlan = f.plan(item).copy(selectedEvidenceIds = listOf(original.factId))
            val earlier = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                originalPlan,
            )
            // Before the gap exists, the runway source is a complete HYPOTHESIS, which is the
            // baseline the gap case is compared against.
            assertEquals(RecommendationClaimClassification.HYPOTHESIS, earlier.evidence.single().classification)
            assertEquals(RecommendationEvidenceState.COMPLETE, earlier.evidence.single().state)

            // A quarterly row overlapping the monthly period withholds the runway value.
            val after = baseline.analyzeRows(f.tenant, monthly + rows("2026-Q3"), true)
            assertTrue(after.runwayMonths.unknown)
            val gap = f.facts.loadFacts("tenant-a", FinanceDomain.RUNWAY)
                .single { it.classification == FactClassification.UNKNOWN }
            assertEquals(after.traceId, gap.traceId)

            // Selecting the original runway fact together with the gap shows that one missing
            // source blocks generation even when the other stays complete and usable.
            val plan = originalPlan.copy(selectedEvidenceIds = listOf(original.factId, gap.factId))
            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                plan,
            )
            val source = prepared.evidence.single { it.id == gap.factId }
            assertEquals(RecommendationClaimClassification.UNKNOWN, source.classification)
            assertEquals(RecommendationEvidenceState.MISSING, source.state)
            assertEquals(gap.evidenceReference, source.sourceLineage!!.sourceReference)
            assertEquals("calder-baseline-analysis", source.sourceLineage!!.sourceLocator)
            assertEquals(gap.observedAt, source.sourceTimestamp)
            // The source version is the SHA-256 hex digest of the serialized fact.
            val expectedVersion = MessageDigest.getInstance("SHA-256")
                .digest(f.json.encodeToString(CompanyFact.serializer(), gap).toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            // Any change to the serialized shape of CompanyFact changes this version string, so
            // the digest tracks the exact stored fact.
            assertEquals(expectedVersion, source.sourceVersion)
            assertFalse(prepared.permitsGeneration)
            assertEquals(
                RecommendationClaimClassification.HYPOTHESIS,
                prepared.evidence.single { it.id == original.factId }.classification,
            )

            // The executor must reach the same blocked verdict as prepareDecisionInputs: no model
            // call, no stored output, and both runway facts left unchanged.
            val result = f.executor().execute(item.id, "tenant-a", "synthetic-human", decisionPlan = plan)
            val blocked = assertIs<WorkItemExecutorService.ExecutionResult.Blocked>(result)
            assertTrue(blocked.reason.startsWith("decision preparation blocked:"))
            assertEquals(original, f.facts.loadFact("tenant-a", original.factId))
            assertEquals(gap, f.facts.loadFact("tenant-a", gap.factId))
            assertNull(f.repository.loadExecutiveOutputForWorkItemForTenant(item.id, "tenant-a"))
            assertEquals(
                0,
                f.calls,
                "A missing selected runway source must block before even a synthetic adapter call.",
            )
        }
    }
}
