package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationCalculationInputDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationValidationOutcome
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceTest {

    @Test
    fun `existing unit aliases preserve exact quantity equivalence`() {
        // Each pair is a unit and its alias, plus the currency code that goes with it. Ratio units
        // carry no currency, so the code is null.
        listOf("money" to "currency" to "NZD", "money/month" to "currency/month" to "NZD", "ratio" to "rate" to null)
            .forEach { (unitPair, currency) ->
                val (unit, alias) = unitPair
                val primary = source().copy(unit = unit, currencyCode = currency)
                // The duplicate has the same value as the primary, written in the alias unit. Only
                // true equivalence is tested, so no conflict is expected.
                val duplicate = primary.copy(
                    id = "cash-2",
                    valueDecimal = "1000.00",
                    unit = alias,
                )
                val context = context(sources = listOf(primary, duplicate))
                // The message names the failing unit/alias pair, so a failure points to the case
                // that broke.
                assertTrue(
                    ExecutiveRecommendationValidator()
                        .sourceConflicts(context, setOf(primary.id))
                        .isEmpty(),
                    "$unit/$alias",
                )
            }
    }

    @Test
    fun `preparation preserves supported source unit aliases without relabelling inputs`() {
        val first = source()
        val second = source().copy(
            id = "cash-2",
            label = "Synthetic second supplied input, not a complete company total",
            subject = "another-supplied-input",
            valueDecimal = "500",
            unit = "currency",
        )
        val context = context(sources = listOf(first, second))
        val request = plan().copy(
            evidenceIds = listOf(first.id, second.id),
            calculations = listOf(
                ExecutiveFinancialMethodRequestDto(
                    userDescription = "subtotal",
                    method = ExecutiveFinancialMethod.INPUT_SUBTOTAL,
                    sourceSlots = mapOf("a" to "cash-1", "b" to "cash-2"),
                ),
            ),
        )

        val result = ExecutiveDecisionIntelligence.prepare(item(), context, request)
        assertTrue(result.permitsGeneration, result.issues.toString())
        assertEquals(listOf(first, second), result.evidence)
        // Each calculation input keeps the unit of its own source, "money" and "currency". The
        // aliases are not merged into one label.
        assertEquals(listOf("money", "currency"), result.calculations.single().calculation?.inputs?.map(RecommendationCalculationInputDto::unit))
        // The subtotal is 1000.00 + 500 = 1500.00. The result keeps two decimals even though the
        // second value was supplied as "500".
        assertEquals("1500.00", result.calculations.single().result?.deterministicResult)
        assertTrue(ExecutiveDecisionIntelligence.sourceIssues(result, item(), context).isEmpty())

        val model = candidate(result)
        val validation = ExecutiveRecommendationValidator().validate(model, modelId = "synthetic", currentContext = context)
        // The prepared evidence and calculation are accepted, but the validator still rejects the
        // candidate as unsafe. Passing preparation alone never implies delivery.
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, validation.outcome)
        assertFalse(validation.permitsDelivery)
    }

    @Test
    fun `comparable numeric observations from explicit different months are not contradictions`() {
        // Both sources share the subject "revenue" and differ only by month. The October source
        // uses the "currency/month" alias to show that unit aliases do not matter here either.
        val september = monthlyRevenue("september", "37000", "2026-09")
        val october = monthlyRevenue("october", "43000", "2026-10").copy(unit = "currency/month")
        val sources = listOf(september, october)

        assertTrue(
            ExecutiveRecommendationValidator()
                .sourceConflicts(context(sources = sources), sources.map(RecommendationEvidenceDto::id).toSet())
                .isEmpty(),
        )

        // Subjects stay as supplied. The month is kept apart from the subject, so nothing is
        // renamed to avoid a conflict.
        assertEquals(listOf("revenue", "revenue"), sources.map(RecommendationEvidenceDto::subject))
    }

    @Test
    fun `percentage comparison uses original temporal field subjects without relabelling`() {
        val september = monthlyRevenue("september", "37000", "2026-09")
        val october = monthlyRevenue("october", "43000", "2026-10")
        val request = plan().copy(
            evidenceIds = listOf(september.id, october.id),
            calculations = listOf(
                ExecutiveFinancialMethodRequestDto(
                    userDescription = "subtotal",
                    method = ExecutiveFinancialMethod.PERCENT_CHANGE,
                    sourceSlots = mapOf("baseline" to september.id, "revised" to october.id),
                ),
            ),
        )
        val context = context(sources = listOf(september, october))

        val result = ExecutiveDecisionIntelligence.prepare(item(), context, request)
        assertTrue(result.permitsGeneration, result.issues.toString())
        // The percent change from 37000 to 43000 is 6000 / 37000 = 0.16216…, which gives 16.22 at
        // two decimal places.
        assertEquals("16.22", result.calculations.single().result?.deterministicResult)
        assertEquals(listOf(september, october), result.evidence)
        assertTrue(result.conflicts.isEmpty())

        val model = candidate(result)
        val validation = ExecutiveRecommendationValidator().validate(model, modelId = "synthetic", currentContext = context)
        assertTrue(validation.conflicts.isEmpty())
        assertFalse(validation.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" })
        assertEquals(listOf(september, october), validation.evidence)
        assertEquals("16.22", validation.calculations.single().deterministicResult)
        // Months that differ remove the conflict, but that alone does not let the candidate be
        // delivered.
        assertFalse(validation.permitsDelivery, "Temporal distinction cannot approve CALDER.")
    }

    @Test
    fun `selecting one known month is not blocked by an unselected different month`() {
        // Here plan() uses its default selection of "cash-1", so only the September source is used
        // as evidence. The October source stays in the context without being selected.
        val selected = monthlyRevenue("cash-1", "37000", "2026-09")
        val other = monthlyRevenue("october", "43000", "2026-10")

        val result = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(selected, other)),
            plan(),
        )

        assertTrue(result.permitsGeneration, result.issues.toString())
        assertEquals(listOf(selected), result.evidence)
        assertTrue(result.conflicts.isEmpty())
        // The single-input result is the chosen value at two decimals: 37000 becomes 37000.00.
        assertEquals("37000.00", result.calculations.single().result?.deterministicResult)
    }

    @Test
    fun `adding an independent reported month does not invalidate an unchanged preparation`() {
        val selected = monthlyRevenue("cash-1", "37000", "2026-09")
        val result = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(selected)),
            plan(),
        )
        assertTrue(result.permitsGeneration)

        // The source check is rerun against a context that now also holds an October value. The
        // new month must not raise issues for a preparation built only on September.
        val issues = ExecutiveDecisionIntelligence.sourceIssues(
            result,
            item(),
            context(sources = listOf(selected, monthlyRevenue("october", "43000", "2026-10"))),
        )

        assertTrue(issues.isEmpty())
        assertEquals(listOf(selected), result.evidence)
    }

    @Test
    fun `unselected other month disagreements do not become selected month conflicts`() {
        val selected = monthlyRevenue("cash-1", "37000", "2026-09")
        val octoberA = monthlyRevenue("october-a", "43000", "2026-10")
        val octoberB = monthlyRevenue("october-b", "45000", "2026-10")
        val sources = listOf(selected, octoberA, octoberB)
        val context = context(sources = sources)

        // The two October values disagree with each other. Neither is selected, so no conflict may
        // be reported for the selected September id.
        assertTrue(
            ExecutiveRecommendationValidator()
                .sourceConflicts(context, setOf(selected.id))
                .isEmpty(),
        )
        val result = ExecutiveDecisionIntelligence.prepare(
            item(),
            context,
            plan(),
        )
        assertTrue(result.permitsGeneration, result.issues.toString())
        assertEquals(listOf(selected), result.evidence)
        assertTrue(result.conflicts.isEmpty())
    }

    @Test
    fun `same month disagreement after another month preserves only actual conflicting ids`() {
        val september = monthlyRevenue("september", "37000", "2026-09")
        val october = monthlyRevenue("october", "43000", "2026-10")
        val contraryOctober = monthlyRevenue("october-contrary", "45000", "2026-10")
        // Each ordering puts the contrary October value in a different place. This checks that
        // conflict grouping depends on the month, not on where a source sits in the list.
        val permutations = listOf(
            listOf(september, october, contraryOctober),
            listOf(october, september, contraryOctober),
            listOf(contraryOctober, september, october),
        )

        permutations.forEach { sources ->
            val validator = ExecutiveRecommendationValidator()
            val context = context(sources = sources)
            // Only September and October are selected, yet the conflict is still reported, because
            // October has a same-month rival. The expected conflict holds only the two October
            // ids, and September never enters it.
            val conflict = validator.sourceConflicts(context, setOf(september.id, october.id)).single()

            assertEquals(setOf(october.id, contraryOctober.id), conflict.evidenceIds.toSet())
            assertEquals(setOf(october.id, contraryOctober.id), conflict.sourcePositions.keys)
            assertFalse(conflict.evidenceIds.contains(september.id))
        }
    }

}
