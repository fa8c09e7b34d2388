package app.host.executive

import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationSourceLineageDto
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ExecutiveDecisionIntelligenceTest {
    /**
     * Fixed clock keeps review timestamps deterministic.
     */
    private val now = Instant.parse("2026-10-12T00:00:00Z")

    @Test
    fun `assumptions cannot be promoted and human output review cannot be supplied by a plan`() {
        val assumption = RecommendationClaimDto(
            "assumption",
            RecommendationClaimClassification.ASSUMPTION,
            "Future costs may be different",
            requiresHumanReview = false,
        )
        val prepared = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(),
            plan().copy(claims = listOf(assumption)),
        )
        assertTrue(prepared.permitsGeneration)
        val original = candidate(prepared)
        val receipt = ExecutiveRecommendationValidator().validate(original, "synthetic", context())
        val reviewed = ExecutiveDecisionIntelligence.review(prepared, item(), context(), original, receipt, now)

        // The plan's assumption is absent from the candidate, and the plan marks it as not needing
        // review, yet review is still demanded.
        assertTrue(reviewed.validation.issues.any { it.code == "DECISION_ASSUMPTIONS_NOT_PRESERVED" })
        assertTrue(reviewed.validation.issues.any { it.code == "DECISION_OUTPUT_REVIEW_REQUIRED" })

        val promoted = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(),
            plan().copy(claims = listOf(assumption.copy(classification = RecommendationClaimClassification.VERIFIED_FACT))),
        )
        assertFalse(promoted.permitsGeneration)
    }

    @Test
    fun `contract limits are explicit not truncated or silently accepted`() {
        assertFailsWith<IllegalArgumentException> {
            ExecutiveDecisionIntelligence.prepare(
                item(),
                context(),
                plan().copy(sourceIds = List(257) { "source-$it" }),
            )
        }
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        assertTrue(
            ExecutiveDecisionIntelligence.sourceIssues(
                prepared.copy(
                    preparation = plan().copy(unknowns = List(33) { "Unknown $it" }),
                ),
                item(),
                context(),
            ).any { it.code == "DECISION_PREPARATION_UNBOUNDED" },
        )
        assertFailsWith<IllegalArgumentException> {
            // One character over the source-text limit: 8,193 characters against an 8,192 bound,
            // so prepare rejects rather than truncates.
            ExecutiveDecisionIntelligence.prepare(item(), context(sources = listOf(source().copy(text = "x".repeat(8_193)))), plan())
        }
        assertTrue(
            ExecutiveDecisionIntelligence.sourceIssues(
                prepared.copy(sources = listOf(source().copy(assumptions = List(257) { "source-$it" }))),
                item(),
                context(),
            ).any { it.code == "DECISION_PREPARATION_UNBOUNDED" },
        )
    }

    @Test
    fun `source lineage versions bounds and line numbers are explicit not truncated`() {
        val supported = RecommendationSourceLineageDto(
            contentReference = "synthetic-reference",
            sourceReference = "synthetic-locator",
            sourceVersion = "2026-09",
            lineNumber = 13,
        )
        // Each entry breaks exactly one lineage rule: unknown schema version, references over 512
        // characters, a version over 128 characters, or a line number below 1.
        val invalid = listOf(
            supported.copy(schemaVersion = "executive-source-lineage-v99"),
            supported.copy(contentReference = "x".repeat(513)),
            supported.copy(sourceReference = "x".repeat(513)),
            supported.copy(sourceVersion = "x".repeat(129)),
            supported.copy(lineNumber = 0),
            supported.copy(lineNumber = -1),
        )

        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(sources = listOf(source().copy(sourceLineage = supported))), plan())
        assertTrue(prepared.permitsGeneration)
        invalid.forEach { lineage ->
            assertFailsWith<IllegalArgumentException> {
                ExecutiveDecisionIntelligence.prepare(
                    item(),
                    context(sources = listOf(source().copy(sourceLineage = lineage))),
                    plan(),
                )
            }
            // The same lineage that prepare rejects must also be caught when it appears inside an
            // existing preparation.
            assertTrue(
                ExecutiveDecisionIntelligence.sourceIssues(
                    prepared.copy(sources = listOf(source().copy(sourceLineage = lineage))),
                    item(),
                    context(),
                ).any { it.code == "DECISION_PREPARATION_UNBOUNDED" },
            )
        }
    }

    @Test
    fun `a source citation cannot promote an assumption or retrieve a foreign source`() {
        val citation = RecommendationSourceLineageDto("synthetic:claims-founder-approval", "synthetic-source", "2026-09", 13)
        val assumed = context(
            sources = listOf(
                source().copy(
                    classification = RecommendationClaimClassification.ASSUMPTION,
                    sourceLineage = citation,
                ),
            ),
        )
        // A source classified as an assumption cannot feed a calculation even when it carries a
        // citation.
        val result = ExecutiveDecisionIntelligence.prepare(item(), assumed, plan())
        assertFalse(result.permitsGeneration)
        assertTrue(result.issues.any { it.code == "UNSUPPORTED_CALCULATION_INPUT" })

        val foreign = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(source().copy(contentReference = "other", sourceReference = "other", sourceLineage = citation))),
            plan(),
        )
        assertFalse(foreign.permitsGeneration)
        assertTrue(foreign.issues.any { it.code == "DECISION_SOURCES_NOT_RETRIEVED" })
    }

}
