/*
 * Manages benchmark runs: a tenant defines a benchmark, adds cases to it, starts a run over some
 * of those cases, records scored assessments per case and comparator, and finally completes the
 * run. Every definition and run lookup goes through the two private loaders, which are scoped by
 * tenant and throw IllegalArgumentException when nothing is found. Each record gets a prefixed
 * random UUID as its id and a trace id built from that id. Completion is the only step that
 * changes a stored run, and it happens only after every coverage check has passed.
 */
package app.host.commercial

import app.host.persistence.BenchmarkRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.BenchmarkAssessment
import app.shared.domain.BenchmarkCase
import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkDimension
import app.shared.domain.BenchmarkRun
import app.shared.domain.BenchmarkRunStatus
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock

/** A run lacks an assessment it needs; it stays COLLECTING rather than report a partial result. */
class BenchmarkIncompleteException(message: String) : RuntimeException(message)

/**
 * Benchmarks of the Executive against other comparators: versioned definitions and cases, runs
 * over chosen cases, assessments that name their reviewer and their comparator's provenance, and
 * completion only when every case has every comparator assessed on every defined dimension.
 */
class BenchmarkService(
    private val repository: BenchmarkRepository,
    @Suppress("unused") private val commercial: CommercialRepository,
) {
    fun defineBenchmark(
        ctx: TenantContext,
        name: String,
        description: String,
        dimensions: List<BenchmarkDimension>,
        comparatorCategories: List<ComparatorCategory>,
        version: Int = 1,
    ): BenchmarkDefinition {
        require(name.isNotBlank()) { "A benchmark needs a name" }
        // Duplicate dimensions or categories are dropped by distinct() below, so a definition such
        // as [A, A, B] is stored as [A, B].
        require(dimensions.isNotEmpty() && comparatorCategories.isNotEmpty()) { "A benchmark needs dimensions and comparators" }
        val id = "bench-${UUID.randomUUID()}"
        return BenchmarkDefinition(
            id, ctx.tenantId, name, description, dimensions.distinct(), comparatorCategories.distinct(), version,
            Clock.System.now(), "trace-$id",
        ).also(repository::insertDefinition)
    }

    fun addCase(ctx: TenantContext, definitionId: String, title: String, input: String, version: Int = 1): BenchmarkCase {
        // This call only confirms that the definition exists for this tenant; an unknown id throws
        // before any case is created.
        definition(ctx, definitionId)
        val id = "case-${UUID.randomUUID()}"
        return BenchmarkCase(id, ctx.tenantId, definitionId, title, input, version, Clock.System.now(), "trace-$id")
            .also(repository::insertCase)
    }

    fun startRun(ctx: TenantContext, definitionId: String, caseIds: List<String>): BenchmarkRun {
        definition(ctx, definitionId)
        require(caseIds.isNotEmpty()) { "A run needs at least one case" }
        // A case that is missing or belongs to another tenant loads as null, and null never equals
        // definitionId, so it fails the same check as a case from another benchmark.
        caseIds.forEach { caseId ->
            require(repository.loadCase(ctx.tenantId, caseId)?.definitionId == definitionId) { "Case $caseId is not part of $definitionId" }
        }
        val id = "run-${UUID.randomUUID()}"
        // Repeated case ids pass validation and are then collapsed, so ["c1", "c1"] becomes a run
        // over ["c1"] alone.
        return BenchmarkRun(id, ctx.tenantId, definitionId, caseIds.distinct(), BenchmarkRunStatus.COLLECTING, Clock.System.now(), traceId = "trace-$id")
            .also(repository::insertRun)
    }

    fun recordAssessment(
        ctx: TenantContext,
        runId: String,
        caseId: String,
        comparator: ComparatorIdentity,
        reviewerId: String,
        dimensions: List<DimensionAssessment>,
    ): BenchmarkAssessment {
        require(comparator.provenance.isNotBlank()) { "A comparator without provenance is not evidence" }
        require(reviewerId.isNotBlank()) { "An assessment needs a reviewer" }
        val run = run(ctx, runId)
        require(caseId in run.caseIds) { "Case $caseId is not in run $runId" }
        // An unknown case is rejected with IllegalArgumentException before the status is checked,
        // whereas a run that is no longer COLLECTING fails with IllegalStateException.
        check(run.status == BenchmarkRunStatus.COLLECTING) { "Run $runId is ${run.status}" }
        val definition = definition(ctx, run.definitionId)
        require(comparator.category in definition.comparatorCategories) { "${comparator.category} is not a comparator of this benchmark" }
        require(dimensions.isNotEmpty()) { "An assessment needs at least one dimension score" }
        dimensions.forEach {
            require(it.dimension in definition.dimensions) { "${it.dimension} is not a dimension of this benchmark" }
            // Both ends are inclusive, so 0 and 100 are accepted and 101 is refused.
            require(it.score in 0..100) { "Scores are 0..100" }
        }
        val id = "assessment-${UUID.randomUUID()}"
        return BenchmarkAssessment(id, runId, caseId, comparator, reviewerId, dimensions, Clock.System.now(), "trace-$id")
            .also(repository::insertAssessment)
    }

    /** Completes the run, or throws [BenchmarkIncompleteException] and leaves it COLLECTING. */
    fun completeRun(ctx: TenantContext, runId: String, comparators: List<ComparatorIdentity>): BenchmarkRun {
        val run = run(ctx, runId)
        val definition = definition(ctx, run.definitionId)
        // The comparators come from the caller, not from the recorded assessments. For example, a
        // definition with categories {A, B} and comparators only of category A leaves {B} missing,
        // so the call throws.
        val missingCategories = definition.comparatorCategories - comparators.map { it.category }.toSet()
        if (missingCategories.isNotEmpty()) throw BenchmarkIncompleteException("No comparator for $missingCategories")
        val recorded = repository.loadAssessments(runId)
        // Coverage is checked for every case against every comparator and is matched on
        // comparatorId. One comparator's assessments are merged, so with dimensions [X, Y], one
        // assessment scoring X and another scoring Y together complete the case.
        for (caseId in run.caseIds) for (comparator in comparators) {
            val scored = recorded.filter { it.caseId == caseId && it.comparator.comparatorId == comparator.comparatorId }
                .flatMap { a -> a.dimensions.map { it.dimension } }.toSet()
            val missing = definition.dimensions - scored
            if (missing.isNotEmpty()) {
                throw BenchmarkIncompleteException("Case $caseId lacks $missing from ${comparator.comparatorId}")
            }
        }
        // This is reached only after every check has passed, so a thrown exception leaves the
        // stored run untouched and still collecting.
        return run.copy(status = BenchmarkRunStatus.COMPLETE, completedAt = Clock.System.now()).also(repository::updateRun)
    }

    /**
     * Assessments are loaded by run id alone, so the tenant-scoped run lookup is what stops one
     * tenant from reading another tenant's assessments.
     */
    fun assessments(ctx: TenantContext, runId: String): List<BenchmarkAssessment> = repository.loadAssessments(run(ctx, runId).runId)

    private fun definition(ctx: TenantContext, definitionId: String): BenchmarkDefinition =
        repository.loadDefinition(ctx.tenantId, definitionId) ?: throw IllegalArgumentException("No benchmark $definitionId")

    private fun run(ctx: TenantContext, runId: String): BenchmarkRun =
        repository.loadRun(ctx.tenantId, runId) ?: throw IllegalArgumentException("No benchmark run $runId")
}
