package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutiveDecisionIntelligenceTest {
	private val now: Instant = Instant.parse("2026-10-12T00:00:00Z")

	@Test
	fun an_unrepresentable_result_blocks_preparation_before_model_generation() {
		// A 128-digit value cannot be represented as a calculation result, so preparation has to
		// refuse it before any model output exists.
		val first = source().copy(observationId = "observation-a", value = "9".repeat(128))
		// Same value under a different id and observation, so the pair is not treated as a
		// conflict and only the bounds check fails.
		val second = first.copy(id = "cash-2", observationId = "observation-b")
		val current = context(evidence = listOf(first, second))
		val proposed =
			plan().copy(
				evidenceReferenceIds = listOf(first.id, second.id),
				calculations =
					listOf(
						ExecutiveFinancialMethodRequestDto(
							"subtotal",
							ExecutiveFinancialMethod.INPUT_SUBTOTAL,
							mapOf("a" to first.id, "b" to second.id),
						),
					),
			)

		val prepared = ExecutiveDecisionIntelligence.prepare(item(), current, proposed)

		assertFalse(prepared.permitsGeneration)
		assertTrue(prepared.issues.any { it.code == "CALCULATION_RESULT_OUT_OF_BOUNDS" })
		assertNull(prepared.calculations.single().calculation)
		assertNull(prepared.calculations.single().result?.deterministicResult)
		// Evidence is still reported even though the calculation was dropped.
		assertEquals(listOf(first, second), prepared.evidence)
	}

	/**
	 * Shared check that a second source disagreeing with cash-1 blocks preparation, is flagged by
	 * the validator, and marks an older preparation as changed.
	 */
	private fun assertHeldSourcePositions(other: RecommendationEvidenceDto) {
		val current = context(evidence = listOf(source(), other))
		val prepared = ExecutiveDecisionIntelligence.prepare(item(), current, plan())

		assertFalse(prepared.permitsGeneration, other.toString())
		assertTrue(prepared.issues.any { it.code == "DECISION_CONFLICTING_EVIDENCE" })
		assertEquals(setOf("cash-1", "cash-2"), prepared.conflicts.single().evidenceIds.toSet())

		// Prepared without the conflicting source, so the candidate built from it is validated
		// against sources it never saw.
		val original = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
		val receipt = ExecutiveRecommendationValidator().validate(candidate(original), "synthetic", current)

		assertTrue(receipt.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" })
		assertEquals(setOf("cash-1", "cash-2"), receipt.conflicts.single().evidenceIds.toSet())
		assertTrue(
			ExecutiveDecisionIntelligence
				.sourceIssues(original, item(), current)
				.any { it.code == "DECISION_SOURCES_CHANGED" },
		)
		assertFalse(receipt.permitsDelivery)
	}

	@Test
	fun stored_authority_is_rechecked_after_expiry_new_conflicts_or_source_versions() {
		// Valid for one second past now, so the context's current time can be moved exactly to
		// expiry.
		val expiry = source().copy(validUntil = Instant.parse("2026-10-12T00:00:01Z"))
		val initial = context(evidence = listOf(expiry))
		val prepared = ExecutiveDecisionIntelligence.prepare(item(), initial, plan())
		assertTrue(prepared.permitsGeneration)

		// Expired authority, a new source version and a newly conflicting source.
		val changed =
			listOf(
				initial.copy(currentAt = expiry.validUntil!!),
				context(evidence = listOf(expiry.copy(sourceVersion = "2"))),
				context(evidence = listOf(expiry, source().copy(id = "cash-2", value = "9000"))),
			)

		changed.forEach { current ->
			assertTrue(
				ExecutiveDecisionIntelligence
					.sourceIssues(prepared, item(), current)
					.any { it.code == "DECISION_SOURCES_CHANGED" },
			)
		}
	}

	@Test
	fun a_rehashed_forged_preparation_still_has_to_reproduce_from_real_sources() {
		val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
		val execution = prepared.calculations.single()
		val calculation = execution.calculation!!
		// Both declared and deterministic results are forged and the preparation rehashed, so the
		// integrity hash passes and only recomputation from the sources can catch it.
		val forgedCalculation = calculation.copy(declaredResult = "999999.00")
		val result = execution.result!!
		val forged =
			rehash(
				prepared.copy(
					calculations =
						listOf(
							execution.copy(
								calculation = forgedCalculation,
								result = result.copy(declaredResult = "999999.00", deterministicResult = "999999.00"),
							),
						),
				),
			)

		assertTrue(
			ExecutiveDecisionIntelligence
				.sourceIssues(forged, item(), context())
				.any { it.code == "DECISION_PREPARATION_NOT_REPRODUCIBLE" },
		)
		// Editing a field without rehashing has to fail the integrity check instead of
		// reproducibility.
		assertTrue(
			ExecutiveDecisionIntelligence
				.sourceIssues(prepared.copy(question = "Another question"), item(), context())
				.any { it.code == "DECISION_PREPARATION_INTEGRITY_FAILED" },
		)
	}

	@Test
	fun output_changes_or_omissions_cannot_bypass_planned_deterministic_calculations() {
		val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
		val original = candidate(prepared)
		// Each variant drops, alters or replaces the planned calculation; every one has to be
		// refused against the stored preparation, even if the validator alone would accept it.
		val variants =
			listOf(
				original.copy(calculations = emptyList()),
				original.copy(calculations = original.calculations.map { it.copy(declaredResult = "1001.00") }),
				original.copy(calculations = original.calculations.map { it.copy(expression = "cash*100") }),
				original.copy(
					claims =
						listOf(
							RecommendationClaimDto(
								"unknown",
								RecommendationClaimClassification.UNKNOWN,
								"The calculation is omitted",
								material = false,
							),
						),
				),
			)

		variants.forEach { changed ->
			val receipt = ExecutiveRecommendationValidator().validate(changed, "synthetic", context())
			val reviewed = ExecutiveDecisionIntelligence.review(prepared, item(), context(), changed, receipt, now)

			assertFalse(reviewed.validation.permitsDelivery)
			assertTrue(reviewed.validation.issues.any { it.code.startsWith("DECISION_CALCULATION") })
		}
	}
}
