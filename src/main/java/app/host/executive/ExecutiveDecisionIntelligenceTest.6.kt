package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ExecutiveDecisionIntelligenceTest {
    /**
     * Unknown keys fail decoding, so any extra field would make the serialized check throw instead
     * of passing quietly.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }
    @Test
    fun discovered_counterpart_subjects_include_all_retrieved_source_positions() {
        // The link runs one way only: current names reconciliation-1, while reconciliation-2 is
        // reached because it shares that subject.
        val current = source().copy(contradictsEvidenceIds = listOf("reconciliation-1"))
        val reconciliation = source().copy(id = "reconciliation-1", subject = "cash-reconciliation", statement = "900")
        val secondReconciliation = reconciliation.copy(
            id = "reconciliation-2",
            statement = "800"
        )
        val context = context(sources = listOf(current, reconciliation, secondReconciliation))

        val preparation = ExecutiveDecisionIntelligence.prepare(item(), context, plan())

        assertFalse(preparation.permitsGeneration)
        val cashConflict = preparation.conflicts.single { it.subject == reconciliation.subject }
        // The conflict covers every retrieved source on the subject, not just the directly linked
        // one.
        assertEquals(setOf(current.id, reconciliation.id, secondReconciliation.id), cashConflict.evidenceIds.toSet())
        assertEquals(
            mapOf(
                current.id to current.statement,
                reconciliation.id to reconciliation.statement,
                secondReconciliation.id to secondReconciliation.statement
            ),
            cashConflict.sourcePositions
        )
        // Prepared from the default context with no conflict, so the validator alone must find all
        // three positions from the richer context.
        val original = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val candidateReceipt = ExecutiveRecommendationValidator()
            .validate(candidate(original), "synthetic", context)
        assertEquals(
            setOf(current.id, reconciliation.id, secondReconciliation.id),
            candidateReceipt.evidence.map(RecommendationEvidenceDto::id).toSet()
        )
    }

    @Test
    fun source_replay_holds_a_new_reverse_linked_contradiction() {
        val admitted = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val incoming = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            contradictsEvidenceIds = listOf("cash-1")
        )

        val issues = ExecutiveDecisionIntelligence.sourceIssues(
            admitted,
            item(),
            context(sources = listOf(source(), incoming))
        )

        assertTrue(issues.any { it.code == "DECISION_SOURCES_CHANGED" })
    }

    @Test
    fun contradiction_traversal_never_imports_foreign_tenant_or_company_positions() {
        // Both foreign sources reuse the id the current source points at, so only the tenant or
        // company scope keeps them out of the conflict.
        val current = source().copy(contradictsEvidenceIds = listOf("foreign-source"))
        val foreignTenant = source().copy(
            id = "foreign-source",
            originTenantId = "tenant-b",
            title = "PRIVATE_OTHER_TENANT",
            subject = "private-reconciliation"
        )
        val foreignCompany = source().copy(
            id = "foreign-source",
            originCompanyId = "company-b",
            title = "PRIVATE_OTHER_COMPANY",
            subject = "private-reconciliation"
        )

        for (foreign in listOf(foreignTenant, foreignCompany)) {
            val foreignContext = context(sources = listOf(current, foreign))
            val rejected = ExecutiveDecisionIntelligence.prepare(item(), foreignContext, plan())
            assertFalse(rejected.permitsGeneration)
            assertEquals(
                setOf(current.id),
                rejected.conflicts.single().evidenceIds.toSet()
            )
            // The serialized preparation must carry no text from the foreign source; the marker
            // titles are what this check looks for.
            assertFalse(
                json.encodeToString(
                    ExecutiveDecisionPreparationDto.serializer(),
                    rejected
                ).contains("PRIVATE_OTHER_")
            )

            val cleanContext = context()
            val clean = ExecutiveDecisionIntelligence.prepare(item(), cleanContext, plan())
            val receipt = ExecutiveRecommendationValidator()
                .validate(candidate(clean), "synthetic", foreignContext)
            // The receipt is built against the foreign context yet keeps only the current source,
            // so the validator filters scope as prepare does.
            assertEquals(listOf(current), receipt.evidence)
            assertFalse(
                json.encodeToString(
                    ExecutiveRecommendationValidationDto.serializer(),
                    receipt
                ).contains("PRIVATE_OTHER_")
            )

            // A foreign item pointing at a current source creates no reverse edge.
            val inverse = foreign.copy(contradictsEvidenceIds = listOf("cash-1"))
            val unlinked = ExecutiveDecisionIntelligence.prepare(
                item(),
                context(sources = listOf(source(), inverse)),
                plan()
            )
            assertTrue(unlinked.permitsGeneration)
            assertTrue(unlinked.conflicts.isEmpty())
        }
    }

    @Test
    fun unresolved_self_links_and_disconnected_conflicts_have_no_invented_counterparts() {
        // Covers a link to the source itself and a link to an id that was never retrieved; neither
        // may produce a counterpart.
        for (loadedReference in listOf("cash-1", "not-retrieved")) {
            val current = source().copy(contradictsEvidenceIds = listOf(loadedReference))
            // Marked contradictory but linked to nothing, so it must not join the conflict or the
            // evidence.
            val disconnected = source().copy(
                id = "unrelated",
                subject = "unrelated-subject",
                state = RecommendationEvidenceState.CONTRADICTORY
            )
            val context = context(sources = listOf(current, disconnected))

            val preparation = ExecutiveDecisionIntelligence.prepare(item(), context, plan())

            assertFalse(preparation.permitsGeneration)
            val conflict = preparation.conflicts.single()
            // Only the linking source appears, so a conflict can hold a single position.
            assertEquals(listOf(current.id), conflict.evidenceIds)
            assertEquals(mapOf(current.id to current.statement), conflict.sourcePositions)
            assertEquals(listOf(current), preparation.evidence)
            // Replaying the same preparation is deterministic.
            assertEquals(
                preparation,
                ExecutiveDecisionIntelligence.prepare(item(), context, plan())
            )
        }
    }

    /**
     * Shared check for explicit conflicts: preparation must block generation and the validator
     * must report the same conflicts and evidence.
     */
    private fun assertExplicitConflictSources(
        sources: List<RecommendationEvidenceDto>,
        expected: Set<String>
    ) {
        val context = context(sources = sources)
        val preparation = ExecutiveDecisionIntelligence.prepare(item(), context, plan())
        assertFalse(preparation.permitsGeneration)
        assertTrue(preparation.issues.any { it.code == "DECISION_CONFLICTING_EVIDENCE" })
        val conflict = preparation.conflicts.single { it.subject == source().subject }
        assertEquals(expected, conflict.evidenceIds.toSet())
        assertEquals(
            sources.filter { it.id in expected }.associate { it.id to it.statement },
            conflict.sourcePositions
        )
        // Only cash-1 stays as evidence; the conflicting sources are recorded as positions, not
        // admitted.
        assertEquals(
            listOf(sources.single { it.id == "cash-1" }),
            preparation.evidence
        )
        // Prepared without conflicts, so the receipt check proves delivery is blocked from the
        // validation context alone.
        val admitted = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val receipt = ExecutiveRecommendationValidator()
            .validate(candidate(admitted), "synthetic", context)
        assertTrue(receipt.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" })
        assertEquals(preparation.conflicts, receipt.conflicts)
        assertEquals(expected, receipt.evidence.map(RecommendationEvidenceDto::id).toSet())
        assertFalse(receipt.permitsDelivery)
    }

}
