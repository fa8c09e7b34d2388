package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * What one test command actually ran, read from its JUnit platform report: exit 0 alone proves
 * nothing, so a summary proves a contract only when tests ran and all succeeded, none was
 * skipped, failed, aborted or errored, enough ran and every required case is among those passed.
 */
@Serializable
data class DeliveryExecutedTestSummary(
    val discovered: Long,
    val started: Long,
    val succeeded: Long,
    val failed: Long,
    val skipped: Long,
    val aborted: Long,
    val errors: Long,
    val passedCases: List<String>,
    val failures: List<String>,
) {
    fun proves(contract: DeliveryItemContract): Boolean =
        started > 0 && started >= contract.minimumTestCount && discovered >= started && succeeded == started &&
            failed == 0L && skipped == 0L && errors == 0L && aborted == 0L && failures.isEmpty() &&
            passedCases.containsAll(contract.requiredTestCases)
}

/**
 * One piece of acceptance evidence, bound to the exact mission, run, card and source it was
 * produced for. A TEST piece also names the command, its exit code, how many tests ran, the
 * source snapshot they ran against and the stored artifact (by path and hash) that shows it.
 */
@Serializable
data class DeliveryEvidence(
    val id: String,
    val itemId: String,
    val missionId: String,
    val runId: String,
    val criterionIds: List<String>,
    val sourceBaseSha: String,
    val sourceFinalSha: String,
    val branch: String,
    val cardHash: String,
    val level: ProofLevel,
    val kind: String,
    val passed: Boolean,
    val recordedAt: String,
    val provenance: Provenance,
    val artifactPath: String? = null,
    val artifactHash: String? = null,
    val command: List<String>? = null,
    val exitCode: Int? = null,
    val executedTests: Long? = null,
    val testedSnapshotHash: String? = null,
)

@Serializable
enum class AcceptanceDisposition { PASS, FAIL }

@Serializable
data class AcceptanceEvaluation(val criterionId: String, val disposition: AcceptanceDisposition, val reason: String)

/** Checks delivery evidence against the same path boundary the store writes through. */
class DeliveryVerificationService(private val boundary: ColterPathBoundary) {
    /**
     * Judges each acceptance criterion of [mission] from [run]'s evidence, re-reading every
     * artifact so evidence altered after it was recorded no longer counts.
     */
    fun evaluate(mission: DeliveryMission, run: DeliveryRun): List<AcceptanceEvaluation> =
        mission.contract.acceptance.map { criterion ->
            val candidates = run.evidence.filter { criterion.id in it.criterionIds }
            val reasons = candidates.map { failure(mission, run, criterion, it) }
            if (reasons.any { it == null }) AcceptanceEvaluation(criterion.id, AcceptanceDisposition.PASS, "Proven at ${criterion.level}")
            else AcceptanceEvaluation(criterion.id, AcceptanceDisposition.FAIL, reasons.filterNotNull().firstOrNull() ?: "No evidence for ${criterion.id}")
        }

    /** Complete only when there is something to judge and every criterion passed. */
    fun complete(evaluations: List<AcceptanceEvaluation>): Boolean =
        evaluations.isNotEmpty() && evaluations.all { it.disposition == AcceptanceDisposition.PASS }

    private fun failure(mission: DeliveryMission, run: DeliveryRun, criterion: AcceptanceCriterion, evidence: DeliveryEvidence): String? = when {
        !evidence.passed -> "Evidence ${evidence.id} did not pass"
        evidence.itemId != mission.itemId || evidence.missionId != mission.id || evidence.runId != run.id -> "Evidence ${evidence.id} belongs to other work"
        evidence.cardHash != mission.cardHash || evidence.branch != mission.branch || evidence.sourceBaseSha != mission.sourceBaseSha -> "Evidence ${evidence.id} predates the frozen card or base"
        run.sourceFinalSha == null || evidence.sourceFinalSha != run.sourceFinalSha -> "Evidence ${evidence.id} is not for the current source"
        evidence.level != criterion.level || evidence.kind != criterion.evidenceKind -> "Evidence ${evidence.id} is not ${criterion.level} ${criterion.evidenceKind}"
        evidence.kind == "TEST" && testFailure(mission, run, evidence) != null -> testFailure(mission, run, evidence)
        else -> null
    }

    private fun testFailure(mission: DeliveryMission, run: DeliveryRun, evidence: DeliveryEvidence): String? = when {
        evidence.exitCode != 0 -> "Test command exited ${evidence.exitCode}"
        (evidence.executedTests ?: 0) < 1 -> "No test was executed"
        (evidence.executedTests ?: 0) < mission.contract.minimumTestCount -> "Fewer than ${mission.contract.minimumTestCount} tests were executed"
        run.testReceipts.firstOrNull { it.outputRef == evidence.artifactPath }?.executedTestSummary
            .let { summary -> if (summary == null) mission.contract.requiredTestCases.isNotEmpty() else !summary.proves(mission.contract) } ->
            "The executed tests do not prove the contract"
        evidence.command == null || evidence.command !in mission.contract.testCommands -> "Test command is not in the frozen catalogue"
        run.testedSnapshotHash == null || evidence.testedSnapshotHash != run.testedSnapshotHash -> "Tests ran against another snapshot"
        !artifactMatches(evidence) -> "Test artifact is missing or altered"
        else -> null
    }

    private fun artifactMatches(evidence: DeliveryEvidence): Boolean {
        val path = evidence.artifactPath ?: return false
        val hash = evidence.artifactHash ?: return false
        return try {
            val owned = boundary.requireOwned(Path.of(path))
            Files.isRegularFile(owned) && deliveryHash(Files.readAllBytes(owned)) == hash
        } catch (_: DeliveryGate) {
            false
        }
    }
}
