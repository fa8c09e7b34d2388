package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationEvidenceState
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each case builds two sources that would agree if only the number were compared, changes one
 * field, and checks the validator still reports a conflict or refuses the calculation.
 */
class ExecutiveDecisionIntelligenceTest {

    @Test
    fun percentage_change_does_not_relabel_unrelated_or_blank_actual_fields() {
        // Both a different subject and an empty subject must fail; an empty subject is not read as
        // "same as the baseline".
        for (subject in listOf("opex", "")) {
            val sources = listOf(
                monthlyRevenue("september", "37000", "2026-09"),
                monthlyRevenue("october", "43000", "2026-10").copy(subject = subject)
            )
            val method = ExecutiveFinancialMethod.PERCENT_CHANGE
            val execution = ExecutiveFinancialMethods.execute(
                request = ExecutiveFinancialMethodRequestDto(
                    targetField = "change",
                    method = method,
                    inputBindings = mapOf("baseline" to sources[0].id, "revised" to sources[1].id)
                ),
                context = context(list = sources)
            )
            // A semantics mismatch yields no calculation at all, rather than a result computed
            // from the mismatched pair.
            assertNull(execution.calculation)
            assertTrue(execution.issues.any { it.code == "FINANCIAL_FIELD_SEMANTICS_MISMATCH" })
            // The check runs against the sources as built, so a source's subject is reported as
            // given and never rewritten to match its pair.
            assertEquals(subject, sources[1].subject)
        }
    }

    @Test
    fun identical_numbers_with_different_or_missing_currency_are_not_interchangeable() {
        // A null currency counts as different from a set one, so "1000" with no currency cannot
        // stand in for "1000" in a currency.
        for (currency in listOf<String?>("USD", null)) {
            assertHeldSourcePositions(source().copy(id = "cash-2", currency = currency))
        }
    }

    @Test
    fun identical_numbers_with_different_dimensions_are_not_interchangeable() {
        // Unit and currency vary together: "money/month" keeps a currency, while count, percent
        // and ratio take none, so each row differs from the base in its dimension.
        val pairs = listOf<Pair<String, String?>>(
            "money/month" to "NZD",
            "count" to null,
            "%" to null,
            "ratio" to null
        )
        for ((unit, currency) in pairs) {
            assertHeldSourcePositions(source().copy(id = "cash-2", unit = unit, currency = currency))
        }
    }

    @Test
    fun explicit_contradictions_and_actual_value_disagreements_remain_held() {
        // An explicit state flag, a one-way contradiction link, a value off by 0.01, a sign flip
        // and a changed summary must each hold the source positions on their own.
        listOf(
            source().copy(id = "cash-2", state = RecommendationEvidenceState.CONTRADICTORY),
            source().copy(id = "cash-2", contradictedIds = listOf("cash-1")),
            source().copy(id = "cash-2", value = "1000.01"),
            source().copy(id = "cash-2", value = "-1000"),
            source().copy(id = "cash-2", summary = "Synthetic cash remains unknown")
        ).forEach(::assertHeldSourcePositions)
    }

    @Test
    fun untyped_or_unsupported_units_do_not_gain_numeric_equivalence() {
        // Neither a missing unit nor an unknown unit gives grounds to treat "1000.00" as equal to
        // the base value, so the pair conflicts.
        for (unit in listOf<String?>(null, "unrecognised-unit")) {
            val first = source().copy(unit = unit, currency = null)
            val other = first.copy(id = "cash-2", value = "1000.00")
            val validator = ExecutiveRecommendationValidator()
            val conflicts = validator.sourceConflicts(
                context(list = listOf(first, other)),
                setOf(first.id)
            )
            assertEquals(setOf(first.id, other.id), conflicts.single().evidenceIds.toSet())
        }
    }

    @Test
    fun a_statement_cannot_substitute_for_a_missing_typed_numeric_value() {
        // A summary of "1000" is text, not a typed value, so it does not fill the missing numeric
        // slot.
        assertHeldSourcePositions(source().copy(id = "cash-2", summary = "1000"))
    }

    @Test
    fun unchanged_text_positions_do_not_gain_a_numeric_interpretation() {
        val first = source().copy(
            summary = "Synthetic financial policy",
            value = null,
            unit = null,
            currency = null
        )
        // With no value, unit or currency, two sources agree only when their summaries match
        // exactly.
        val agreeing = first.copy(id = "cash-2")
        val validator = ExecutiveRecommendationValidator()
        assertTrue(
            validator.sourceConflicts(
                context(list = listOf(first, agreeing)),
                setOf(first.id)
            ).isEmpty()
        )

        val changed = agreeing.copy(summary = "Different synthetic financial policy")
        val expected = setOf(first.id, changed.id)
        val conflict = validator.sourceConflicts(
            context(list = listOf(first, changed)),
            setOf(first.id)
        ).single()
        assertEquals(expected, conflict.evidenceIds.toSet())
    }

    @Test
    fun source_replay_distinguishes_corroboration_from_changed_quantity_basis() {
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        // "1000.00" with the base unit and currency corroborates the prepared sources; the same
        // number with a different currency counts as a changed basis.
        val corroborating = source().copy(id = "cash-2", value = "1000.00")

        val agreeing = context(list = listOf(source(), corroborating))
        assertTrue(ExecutiveDecisionIntelligence.sourceIssues(prepared, item(), agreeing).isEmpty())

        val changed_basis = corroborating.copy(value = "1000", currency = "USD")
        val changed = context(list = listOf(source(), changed_basis))
        assertTrue(ExecutiveDecisionIntelligence.sourceIssues(prepared, item(), changed).any { it.code == "DECISION_SOURCES_CHANGED" })
    }

    @Test
    fun explicit_contradictions_preserve_counterparts_with_different_subjects() {
        val first = source().copy(contradictedIds = listOf("reconciliation-1"))
        val counterpart = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            value = "900",
            summary = "Synthetic reconciliation contradicts the cash observation"
        )

        assertExplicitConflictSources(
            sources = listOf(first, counterpart),
            expected = setOf(first.id, counterpart.id)
        )
    }

    @Test
    fun selecting_a_source_cannot_hide_a_reverse_declared_contradiction() {
        // The contradiction is declared only on the counterpart, pointing back at cash-1, yet it
        // must still surface when cash-1 is the source that was selected.
        val counterpart = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            value = "900",
            summary = "Synthetic reconciliation contradicts the selected cash source",
            contradictedIds = listOf("cash-1")
        )

        assertExplicitConflictSources(
            sources = listOf(source(), counterpart),
            expected = setOf("cash-1", counterpart.id)
        )
    }

    @Test
    fun equal_numbers_do_not_erase_explicit_cross_subject_contradictions() {
        val first = source().copy(contradictedIds = listOf("reconciliation-1"))
        // Equal numbers do not cancel an explicit contradiction between different subjects.
        val counterpart = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            value = "1000.00",
            summary = "Synthetic explicit contradiction despite equal numeric fields"
        )

        assertExplicitConflictSources(
            sources = listOf(first, counterpart),
            expected = setOf(first.id, counterpart.id)
        )
    }

    @Test
    fun contradiction_chains_and_cycles_preserve_direct_edges_without_inventing_transitive_conflicts() {
        val first = source().copy(contradictedIds = listOf("reconciliation-1"))
        val second = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            contradictedIds = listOf("cash-1", "review-1")
        )
        val third = source().copy(
            id = "review-1",
            subject = "reconciliation-review"
        )
        val current = context(list = listOf(first, second, third))

        val prepared = ExecutiveDecisionIntelligence.prepare(item(), current, plan())
        assertFalse(prepared.permitsGeneration)
        // Conflicts are keyed by subject, so each of the three subjects has its own entry.
        val conflicts = prepared.conflicts.associateBy { it.subject }
        // The edges are cash-1→reconciliation-1 and reconciliation-1→{cash-1, review-1}. Each
        // subject's conflict holds only itself and its direct neighbours, so cash-1 never picks up
        // review-1.
        assertEquals(
            setOf(first.id, second.id),
            conflicts.getValue(first.subject).evidenceIds.toSet()
        )
        assertEquals(
            setOf(first.id, second.id, third.id),
            conflicts.getValue(second.subject).evidenceIds.toSet()
        )
        assertEquals(
            setOf(second.id, third.id),
            conflicts.getValue(third.subject).evidenceIds.toSet()
        )
        assertFalse(conflicts.getValue(first.subject).sourcePositions.containsKey(third.id))
        // The validation receipt is built from a candidate prepared on the default context and
        // then replayed against the current one. It must find all three sources and the same
        // conflicts that prepare produced.
        val original = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val receipt = ExecutiveRecommendationValidator().validate(
            candidate(original), "synthetic", current
        )
        assertEquals(
            setOf(first.id, second.id, third.id),
            receipt.evidence.map { it.id }.toSet()
        )
        assertEquals(prepared.conflicts, receipt.conflicts)
    }

}
