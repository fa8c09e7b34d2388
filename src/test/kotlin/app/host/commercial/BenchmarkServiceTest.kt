/*
 * Tests for benchmark handling: a definition lists required dimensions and comparator categories,
 * cases carry a version, and a run covers chosen cases and starts as COLLECTING. Assessments are
 * recorded per case and comparator. Completion is refused until every case in the run has an
 * assessment from every comparator passed in. Further tests check that assessments are refused for
 * blank provenance, a whitespace-only reviewer or a case outside the run. Another tenant must not
 * be able to read a run's assessments.
 */
package app.host.commercial

import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkDimension
import app.shared.domain.BenchmarkRunStatus
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import app.shared.domain.TenantContext

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Benchmark service: versioned definitions, provenance
 * required, completeness-gated results.
 */
class BenchmarkServiceTest {

    private val fixture = CommercialTestFixture("colter-p42-bench")

    @AfterEach
    fun cleanup() = fixture.close()

    /**
     * The definition requires two dimensions and two comparator categories, and the two
     * comparators below cover exactly those categories.
     */
    private fun definitionWith(ctx: TenantContext): BenchmarkDefinition =
        fixture.benchmark.defineBenchmark(
            ctx, "variance-analysis-benchmark", "compare variance analysis quality",
            listOf(BenchmarkDimension.FACTUAL_ACCURACY, BenchmarkDimension.FINANCIAL_REASONING),
            listOf(ComparatorCategory.EXPERIENCED_HUMAN, ComparatorCategory.COLTER_EXECUTIVE)
        )

    /**
     * Both comparators have non-empty provenance. The refusal test blanks it with copy, so the
     * provenance field is the only thing that differs.
     */
    private val humanComparator = ComparatorIdentity(
        comparatorId = "human-1",
        category = ComparatorCategory.EXPERIENCED_HUMAN,
        description = "contract CFO (fixture)",
        provenance = "synthetic-fixture:controlled-case",
        anonymised = true
    )
    private val calderComparator = ComparatorIdentity(
        comparatorId = "calder-1",
        category = ComparatorCategory.COLTER_EXECUTIVE,
        description = "CALDER instance (fixture)",
        provenance = "synthetic-fixture:deterministic-run",
        anonymised = true
    )

    @Test
    fun definition_case_and_run_are_versioned_and_scoped() {
        val ctx = fixture.newTenant()
        val def = definitionWith(ctx)
        // The explicit version 3 must come back unchanged on the stored case.
        val case = fixture.benchmark.addCase(
            ctx, def.definitionId, "case A", "variance on 12 months of actuals", version = 3
        )
        assertEquals(3, case.version)
        val run = fixture.benchmark.startRun(ctx, def.definitionId, listOf(case.caseId))
        assertEquals(BenchmarkRunStatus.COLLECTING, run.status)
    }

    @Test
    fun comparator_without_provenance_is_refused() {
        val ctx = fixture.newTenant()
        val def = definitionWith(ctx)
        // This case is added without a version, so it takes the default.
        val case = fixture.benchmark.addCase(ctx, def.definitionId, "case A", "input")
        val run = fixture.benchmark.startRun(ctx, def.definitionId, listOf(case.caseId))
        // An empty provenance string must cause IllegalArgumentException before anything is
        // recorded.
        assertFailsWith<IllegalArgumentException> {
            fixture.benchmark.recordAssessment(
                ctx, run.runId, case.caseId, humanComparator.copy(provenance = ""),
                "reviewer-1", listOf(DimensionAssessment(BenchmarkDimension.FACTUAL_ACCURACY, 90))
            )
        }
    }

    @Test
    fun assessment_requires_a_reviewer_identity_and_run_membership() {
        val ctx = fixture.newTenant()
        val def = definitionWith(ctx)
        val case = fixture.benchmark.addCase(ctx, def.definitionId, "case A", "input")
        val otherCase = fixture.benchmark.addCase(ctx, def.definitionId, "case B", "input")
        // The run includes only case, not otherCase, even though both belong to the same
        // definition.
        val run = fixture.benchmark.startRun(ctx, def.definitionId, listOf(case.caseId))

        // A reviewer made only of a space counts as missing, so blank values are refused, not just
        // empty ones.
        assertFailsWith<IllegalArgumentException> {
            fixture.benchmark.recordAssessment(
                ctx, run.runId, case.caseId, calderComparator, " ",
                listOf(DimensionAssessment(BenchmarkDimension.FACTUAL_ACCURACY, 90))
            )
        }
        // otherCase is valid for the definition but not a member of this run, so the assessment is
        // refused.
        assertFailsWith<IllegalArgumentException> {
            fixture.benchmark.recordAssessment(
                ctx, run.runId, otherCase.caseId, calderComparator, "reviewer-1",
                listOf(DimensionAssessment(BenchmarkDimension.FACTUAL_ACCURACY, 90))
            )
        }
    }

    @Test
    fun incomplete_benchmark_remains_incomplete() {
        val ctx = fixture.newTenant()
        val def = definitionWith(ctx)
        val case = fixture.benchmark.addCase(ctx, def.definitionId, "case A", "input")
        val run = fixture.benchmark.startRun(ctx, def.definitionId, listOf(case.caseId))
        // Only one of the two required comparators has assessed.
        fixture.benchmark.recordAssessment(
            ctx, run.runId, case.caseId, humanComparator, "reviewer-1",
            listOf(DimensionAssessment(BenchmarkDimension.FACTUAL_ACCURACY, 88))
        )
        // Both comparators are required, but only humanComparator has an assessment, so completion
        // throws.
        assertFailsWith<BenchmarkIncompleteException> {
            fixture.benchmark.completeRun(ctx, run.runId, listOf(humanComparator, calderComparator))
        }
        // Reloading from the repository shows that the failed completion did not change the stored
        // status.
        assertEquals(
            BenchmarkRunStatus.COLLECTING,
            fixture.benchmarkRepo.loadRun(ctx.tenantId, run.runId)!!.status
        )
    }

    @Test
    fun run_completes_when_every_case_has_every_comparator_assessed() {
        val ctx = fixture.newTenant()
        val def = definitionWith(ctx)
        val case = fixture.benchmark.addCase(ctx, def.definitionId, "case A", "input")
        val run = fixture.benchmark.startRun(ctx, def.definitionId, listOf(case.caseId))

        // One case times two comparators gives two assessments. Each one scores both definition
        // dimensions and carries an evidence reference.
        listOf(humanComparator, calderComparator).forEach { comparator ->
            fixture.benchmark.recordAssessment(
                ctx, run.runId, case.caseId, comparator, "reviewer-1",
                listOf(
                    DimensionAssessment(BenchmarkDimension.FACTUAL_ACCURACY, 90, evidenceRef = "ev:fixture"),
                    DimensionAssessment(BenchmarkDimension.FINANCIAL_REASONING, 85, evidenceRef = "ev:fixture")
                )
            )
        }
        val completed = fixture.benchmark.completeRun(
            ctx, run.runId, listOf(humanComparator, calderComparator)
        )
        assertEquals(BenchmarkRunStatus.COMPLETE, completed.status)
        // One case times two comparators gives the expected count of 2.
        assertEquals(2, fixture.benchmark.assessments(ctx, run.runId).size)
        // Another tenant cannot read this run's assessments.
        assertFailsWith<IllegalArgumentException> { fixture.benchmark.assessments(fixture.newTenant(), run.runId) }
    }
}
