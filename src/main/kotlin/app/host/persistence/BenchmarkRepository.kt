/*
 * Keeps four kinds of benchmark record, each in its own TenantRecords store built from a distinct
 * name and that type's serializer, and offers typed insert and load calls over them, plus an
 * update for runs. Definitions, cases and runs are keyed by tenant and their own id, while
 * assessments are grouped under the run they belong to.
 */
package app.host.persistence

import app.shared.domain.BenchmarkAssessment
import app.shared.domain.BenchmarkCase
import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkRun

/** Benchmark definitions, cases and runs per tenant; assessments are kept under their run. */
class BenchmarkRepository(database: Database) {
    private val definitions = TenantRecords(database, "benchmark-definition", BenchmarkDefinition.serializer())
    private val cases = TenantRecords(database, "benchmark-case", BenchmarkCase.serializer())
    private val runs = TenantRecords(database, "benchmark-run", BenchmarkRun.serializer())
    private val assessments = TenantRecords(database, "benchmark-assessment", BenchmarkAssessment.serializer())

    fun insertDefinition(definition: BenchmarkDefinition) = definitions.insert(definition.tenantId, definition.definitionId, definition)
    fun loadDefinition(tenantId: String, definitionId: String): BenchmarkDefinition? = definitions.find(tenantId, definitionId)

    fun insertCase(case: BenchmarkCase) = cases.insert(case.tenantId, case.caseId, case)
    fun loadCase(tenantId: String, caseId: String): BenchmarkCase? = cases.find(tenantId, caseId)

    fun insertRun(run: BenchmarkRun) = runs.insert(run.tenantId, run.runId, run)
    fun updateRun(run: BenchmarkRun) = runs.update(run.tenantId, run.runId, run)
    fun loadRun(tenantId: String, runId: String): BenchmarkRun? = runs.find(tenantId, runId)

    /**
     * The run id, not a tenant id, goes in the first slot here, so loadAssessments called with the
     * same run id lists them back.
     */
    fun insertAssessment(assessment: BenchmarkAssessment) = assessments.insert(assessment.runId, assessment.assessmentId, assessment)
    fun loadAssessments(runId: String): List<BenchmarkAssessment> = assessments.list(runId)
}
