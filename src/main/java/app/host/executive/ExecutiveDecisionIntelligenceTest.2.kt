package app.host.executive

import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationSourceLineageDto
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutiveDecisionIntelligenceTest {
    private val json = Json { configureJson(this) }

    @Test
    fun `preparation blocks explicitly conflicting monthly flow periods before generation`() {
        // Only opex sits in a different month from the other two inputs, so a single period
        // mismatch is enough to block generation.
        val months = listOf(Triple("revenue", "50000", "2026-09"), Triple("direct_costs", "40000", "2026-09"), Triple("opex", "20000", "2026-10"))
        val evidence = months.map { (subject, amount, month) ->
            source().copy(
                id = "source-$subject", inlineValue = amount, unit = "money/month",
                label = "Synthetic $subject input for $month; not actual company evidence", subject = subject,
                sourceLineage = RecommendationSourceLineageDto(reportingPeriod = month),
            )
        }
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(evidence = evidence), plan().copy(evidenceIds = evidence.map(RecommendationEvidenceDto::id), financialMethods = listOf(ExecutiveFinancialMethodRequestDto("burn", ExecutiveFinancialMethod.NET_MONTHLY_BURN, evidence.associate { it.subject to it.id }))))
        assertFalse(prepared.permitsGeneration)
        assertTrue(prepared.issues.any { it.code == "CONFLICTING_FINANCIAL_REPORTING_PERIODS" })
        // The calculation entry is still returned, but with no deterministic result, so a blocked
        // preparation cannot expose a burn figure.
        assertNull(prepared.calculations.single().result?.deterministicResult)
        assertEquals(evidence, prepared.evidence)
    }

    @Test
    fun `aligned monthly preparation preserves labels and a later month change requires refresh`() {
        val evidence = listOf("revenue" to "50000", "direct_costs" to "40000", "opex" to "20000").map { (subject, amount) ->
            source().copy(
                id = "source-$subject", inlineValue = amount, unit = "money/month",
                label = "Synthetic $subject input; not actual company evidence", subject = subject,
                sourceLineage = RecommendationSourceLineageDto(reportingPeriod = "2026-09"),
            )
        }
        val plan = plan().copy(
            evidenceIds = evidence.map(RecommendationEvidenceDto::id),
            financialMethods = listOf(ExecutiveFinancialMethodRequestDto("burn", ExecutiveFinancialMethod.NET_MONTHLY_BURN, evidence.associate { it.subject to it.id })),
        )
        val context = context(evidence = evidence)
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context, plan)
        assertTrue(prepared.permitsGeneration)
        val calculation = prepared.calculations.single()
        // 40000 direct costs plus 20000 opex minus 50000 revenue gives a net monthly burn of
        // 10000, rendered with two decimal places.
        assertEquals("10000.00", calculation.result!!.deterministicResult)
        assertEquals(evidence, prepared.evidence)
        assertTrue(calculation.limitations.any { "comparable accounting basis" in it })
        // The JSON round trip must reproduce the preparation exactly, so every field of it has to
        // survive encoding and decoding.
        assertEquals(
            prepared,
            json.decodeFromString(
                ExecutiveDecisionPreparationDto.serializer(),
                json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), prepared),
            ),
        )

        // Moving only the opex period after preparation must surface as a source change when
        // checked again, not as a silent recalculation.
        val changedMonth = evidence.map {
            if (it.subject == "opex") {
                it.copy(sourceLineage = it.sourceLineage!!.copy(reportingPeriod = "2026-10"))
            } else {
                it
            }
        }
        val issues = ExecutiveDecisionIntelligence.sourceIssues(
            prepared,
            item(),
            context(evidence = changedMonth),
        )
        assertTrue(issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // Re-checking sources leaves the stored evidence of the earlier preparation untouched.
        assertEquals(evidence, prepared.evidence)
        assertEquals("2026-10", changedMonth.single { it.subject == "opex" }.sourceLineage!!.reportingPeriod)
    }

    @Test
    fun `source conflicts preserve both positions and are not resolved by selection`() {
        // Same subject and unit as the base source but a different amount, so the two positions
        // contradict each other.
        val contradiction = source().copy(id = "cash-2", inlineValue = "9000", label = "Contradictory synthetic cash input")
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(evidence = listOf(source(), contradiction)), plan())
        assertFalse(prepared.permitsGeneration)
        // Both evidence ids and both source positions are kept; neither value is picked as the
        // winner.
        assertEquals(setOf("cash-1", "cash-2"), prepared.conflicts.single().evidenceIds.toSet())
        assertEquals(2, prepared.conflicts.single().sourcePositions.size)
    }

    @Test
    fun `equivalent exact decimals do not create financial source conflicts`() {
        // Trailing zeros and a leading zero must compare as the same exact decimal, so none of
        // these values may count as a conflict.
        listOf("1000.0", "1000.00", "01000.000").forEach { equivalentValue ->
            val matchingSecond = source().copy(id = "cash-2", inlineValue = equivalentValue)
            val context = context(evidence = listOf(source(), matchingSecond))
            val prepared = ExecutiveDecisionIntelligence.prepare(item(), context, plan())

            assertTrue(prepared.permitsGeneration, equivalentValue)
            assertTrue(prepared.conflicts.isEmpty(), equivalentValue)
            // Every equivalent spelling gives the same two-decimal result.
            assertEquals("1000.00", prepared.calculations.single().result?.deterministicResult)

            val receipt = ExecutiveRecommendationValidator()
                .validate(candidate(prepared), "synthetic", context)
            assertTrue(receipt.conflicts.isEmpty(), equivalentValue)
            assertFalse(receipt.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" }, equivalentValue)
            // The receipt keeps both sources as supplied, with their original text values.
            assertEquals(listOf(source(), matchingSecond), receipt.evidence.filter { it.id in setOf("cash-1", "cash-2") })
            // Delivery stays refused even with no conflicts, so the absence of conflicts alone
            // does not permit delivery.
            assertFalse(receipt.permitsDelivery)
        }
    }

}
