package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationSourceLineageDto
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceTest {

    private val json = Json { encodeDefaults = true }

    @Test
    fun unknown_ambiguous_and_unsupported_periods_cannot_hide_a_numeric_disagreement() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val variants = listOf(
            null,
            RecommendationSourceLineageDto(),
            RecommendationSourceLineageDto(reportingPeriod = ""),
            RecommendationSourceLineageDto(reportingPeriod = "2026-10 "),
            RecommendationSourceLineageDto(reportingPeriod = "2026-1"),
            RecommendationSourceLineageDto(reportingPeriod = "2026-13"),
            RecommendationSourceLineageDto(reportingPeriod = "FY2026-P10"),
            RecommendationSourceLineageDto(
                reportingPeriod = "2026-10",
                measurementBasis = "future",
            ),
        )

        variants.forEach { lineage ->
            val incomparable = monthlyRevenue("other", "43000", "2026-10").copy(
                sourceLineage = lineage,
            )
            val conflict = ExecutiveRecommendationValidator().sourceConflicts(
                context(source = listOf(baseline, incomparable)),
                setOf(baseline.id),
            ).single()

            assertEquals(setOf(baseline.id, incomparable.id), conflict.evidenceIds.toSet())
            assertEquals(lineage, incomparable.sourceLineage)
        }
    }

    @Test
    fun invalid_untrusted_or_incomparable_quantity_basis_cannot_gain_temporal_separation() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val other = monthlyRevenue("other", "43000", "2026-10")
        val alternatives = listOf(
            other.copy(currencyCode = "USD"),
            other.copy(currencyCode = null),
            other.copy(currencyCode = "XXX"),
            other.copy(measurementUnit = "money"),
            other.copy(measurementUnit = "count", currencyCode = null),
            other.copy(measurementUnit = "unknown-unit"),
            other.copy(measurementOrientation = null),
            other.copy(measurementOrientation = "unknown"),
            other.copy(
                claimClassification = RecommendationClaimClassification.ASSUMPTION,
            ),
            other.copy(
                evidenceState = RecommendationEvidenceState.STALE,
            ),
            other.copy(
                evidenceState = RecommendationEvidenceState.PARTIAL,
            ),
            other.copy(
                retrievalStatus = RecommendationRetrievalStatus.DENIED,
            ),
            other.copy(
                observedAt = Instant.parse("2026-10-13T00:00:00Z"),
            ),
        )

        alternatives.forEach { alternative ->
            val conflict = ExecutiveRecommendationValidator().sourceConflicts(
                context(source = listOf(baseline, alternative)),
                setOf(baseline.id),
            ).single()
            assertEquals(setOf(baseline.id, alternative.id), conflict.evidenceIds.toSet())
        }
    }

    @Test
    fun explicit_links_and_contradictory_state_remain_held_across_known_months() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val disagreement = monthlyRevenue("other", "43000", "2026-10")
        val linkedLineages = listOf(
            listOf(
                baseline.copy(relatedEvidenceIds = listOf(disagreement.id)),
                disagreement,
            ),
            listOf(baseline, disagreement.copy(relatedEvidenceIds = listOf(baseline.id))),
            listOf(
                baseline.copy(relatedEvidenceIds = listOf(disagreement.id)),
                disagreement.copy(reconciliationGroup = "revenue-reconciliation"),
            ),
            listOf(
                baseline,
                disagreement.copy(
                    evidenceState = RecommendationEvidenceState.CONTRADICTORY,
                ),
            ),
        )

        linkedLineages.forEach { source ->
            val selected = context(source = source)
            val detected = ExecutiveRecommendationValidator().sourceConflicts(
                selected,
                setOf(baseline.id),
            )
            assertEquals(
                setOf(baseline.id, disagreement.id),
                detected.flatMap { it.evidenceIds }.toSet(),
            )

            val prepared = ExecutiveDecisionIntelligence.prepare(
                item(),
                selected,
                plan(),
            )
            assertFalse(prepared.permitsGeneration)
            assertTrue(prepared.conflicts.isNotEmpty())
        }
    }

    @Test
    fun an_unknown_period_cannot_be_assigned_to_a_matching_known_month_to_remove_conflict() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val unknown = monthlyRevenue("unknown-period", "43000", "2026-10").copy(
            sourceLineage = null,
        )
        val knownMonth = monthlyRevenue("october", "43000", "2026-10")

        val conflict = ExecutiveRecommendationValidator().sourceConflicts(
            context(source = listOf(baseline, unknown, knownMonth)),
            setOf(baseline.id),
        ).single()

        assertEquals(setOf(baseline.id, unknown.id), conflict.evidenceIds.toSet())
        assertFalse(conflict.sourcePositions.containsKey(knownMonth.id))
        assertNull(unknown.sourceLineage)
    }

    @Test
    fun different_month_metadata_never_imports_foreign_tenant_positions() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val foreign = monthlyRevenue("foreign", "43000", "2026-10").copy(
            privacyClassification = "tenant-b",
            origin = "tenant-b",
            statement = "PRIVATE_FOREIGN_TEMPORAL_POSITION",
        )

        val prepared = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(source = listOf(baseline, foreign)),
            plan(),
        )

        assertTrue(prepared.permitsGeneration)
        assertEquals(listOf(baseline), prepared.evidence)
        assertTrue(prepared.conflicts.isEmpty())
        assertFalse(
            json.encodeToString(
                ExecutiveDecisionPreparationDto.serializer(),
                prepared,
            ).contains(foreign.statement),
        )
    }

    @Test
    fun changing_a_selected_reporting_month_invalidates_the_original_comparison_record() {
        val baseline = monthlyRevenue("september", "37000", "2026-09")
        val revised = monthlyRevenue("october", "43000", "2026-10")
        val planned = plan().copy(
            primaryEvidenceIds = listOf(baseline.id, revised.id),
            financialMethods = listOf(
                ExecutiveFinancialMethodRequestDto(
                    conceptId = "subtotal",
                    method = ExecutiveFinancialMethod.PERCENT_CHANGE,
                    sources = mapOf(
                        "baseline" to baseline.id,
                        "revised" to revised.id,
                    ),
                ),
            ),
        )
        val prepared = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(source = listOf(baseline, revised)),
            planned,
        )
        assertTrue(prepared.permitsGeneration)

        val changedTemporalBasis = listOf(
            baseline,
            revised.copy(
                sourceLineage = revised.sourceLineage!!.copy(reportingPeriod = "2026-09"),
            ),
        )
        val invalidation = ExecutiveDecisionIntelligence.sourceIssues(
            prepared,
            item(),
            context(source = changedTemporalBasis),
        )

        assertTrue(invalidation.any { it.code == "DECISION_SOURCES_CHANGED" })
        assertEquals(listOf(baseline, revised), prepared.evidence)
        assertEquals("2026-10", prepared.evidence[1].sourceLineage!!.reportingPeriod)
    }

}
