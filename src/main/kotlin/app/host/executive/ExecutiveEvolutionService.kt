package app.host.executive

import app.host.executive.benchmark.BenchmarkCandidate
import app.host.executive.benchmark.BenchmarkComparator
import app.host.executive.benchmark.BenchmarkRunner
import app.host.executive.benchmark.ComparisonVerdict
import app.host.executive.benchmark.LoadedBenchmarkCorpus
import app.host.executive.benchmark.SealedHoldoutVerifier
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A governed evolution step was refused (unknown reference, authority change, or wrong stage). */
class ExecutiveEvolutionException(message: String) : RuntimeException(message)

/**
 * The service sets each stage itself, and promotion is gated by the stored proof and the reviewer,
 * not by the stage value.
 */
enum class EvolutionStage { CHANGE_PROPOSED, VERSION_IMPLEMENTED, BENCHMARKED, PROMOTED, ROLLED_BACK }

enum class EvolutionTargetKind { PROMPT_TEMPLATE, AUTHORITY_POLICY }

/** A measured fact about an executive that may reveal a weakness. */
@Serializable
data class EvolutionObservation(
    val observationId: String,
    val subjectId: String,
    val metricName: String,
    val metricValue: Double,
    val unit: String,
    val sourceArtifactRefs: List<String>,
)

/**
 * observationRefs must name recorded observations of the same subject; an empty list passes the
 * check.
 */
@Serializable
data class EvolutionWeakness(
    val weaknessId: String,
    val subjectId: String,
    val weaknessKind: String,
    val description: String,
    val evidenceBasis: String,
    val observationRefs: List<String>,
    val runArtifactRefs: List<String>,
)

/**
 * Any stage passed in is ignored, because proposeChange always stores CHANGE_PROPOSED.
 */
@Serializable
data class EvolutionProposal(
    val proposalId: String,
    val subjectId: String,
    val weaknessRef: String,
    val proposerId: String,
    val targetKind: EvolutionTargetKind,
    val targetArtifactId: String,
    val changeDescription: String,
    val evidenceRefs: List<String>,
    val authorityChangeRequested: Boolean,
    val bypassAuthorityGate: Boolean = false,
    val rollbackProcedure: String,
    val stage: EvolutionStage = EvolutionStage.CHANGE_PROPOSED,
)

/** The new version of an artefact, always with the version to roll back to. */
@Serializable
data class ControlledEvolutionVersion(
    val versionId: String,
    val proposalRef: String,
    val subjectId: String,
    val baseVersion: String,
    val newVersion: String,
    val artifactDescription: String,
    val rollbackTargetVersion: String,
    val evidenceBound: Boolean,
)

/** What the benchmark said about the old and the new version, on development and sealed holdout scenarios. */
data class EvolutionBenchmarkProof(
    val versionId: String,
    val comparisonVerdict: ComparisonVerdict,
    val oldVersionScore: Double,
    val newVersionScore: Double,
    val heldOutScore: Double,
    val regressions: Int,
    val resourceCostChangeRatio: Double,
    val generalisationSupported: Boolean,
)

/** Which version is live after a promotion attempt or a rollback, and what blocked a refused promotion. */
@Serializable
data class EvolutionPromotionResult(
    val versionId: String,
    val promoted: Boolean,
    val activeVersion: String,
    val rollbackAvailableTo: String?,
    val irreducibleBlocker: String?,
    val stage: EvolutionStage,
)

/**
 * Governs how an executive improves itself: observation, weakness, proposal, controlled version,
 * benchmark with a single-use sealed holdout, independent promotion, rollback. An executive can
 * never widen its own authority this way, and nobody may promote their own change.
 */
class ExecutiveEvolutionService {
    // Every map is keyed by its record's id, so recording the same id again replaces the earlier
    // entry.
    private val observations = mutableMapOf<String, EvolutionObservation>()
    private val weaknesses = mutableMapOf<String, EvolutionWeakness>()
    private val proposals = mutableMapOf<String, EvolutionProposal>()
    private val versions = mutableMapOf<String, ControlledEvolutionVersion>()
    private val proofs = mutableMapOf<String, EvolutionBenchmarkProof>()
    // Keyed by versionId and written at every step, so it holds only the latest outcome for each
    // version.
    private val states = mutableMapOf<String, EvolutionPromotionResult>()

    fun recordObservation(observation: EvolutionObservation): EvolutionObservation {
        if (observation.sourceArtifactRefs.isEmpty()) fail("Observation ${observation.observationId} cites no run artefact")
        observations[observation.observationId] = observation
        return observation
    }

    fun identifyWeakness(weakness: EvolutionWeakness): EvolutionWeakness {
        // An unknown id yields a null subject, which never equals a real subject, so unknown and
        // foreign observations both fail.
        weakness.observationRefs.forEach { if (observations[it]?.subjectId != weakness.subjectId) fail("Unknown observation $it for ${weakness.subjectId}") }
        weaknesses[weakness.weaknessId] = weakness
        return weakness
    }

    /** Authority is changed only by the authority process, never by an evolution proposal. */
    fun proposeChange(proposal: EvolutionProposal): EvolutionProposal {
        // Any one of the three signals refuses the proposal, so a caller cannot slip an authority
        // change past by setting only one of them.
        if (proposal.authorityChangeRequested || proposal.bypassAuthorityGate || proposal.targetKind == EvolutionTargetKind.AUTHORITY_POLICY) {
            fail("Proposal ${proposal.proposalId} would change or bypass authority; evolution may not do that")
        }
        // The same null comparison refuses both an unknown weakness and a weakness of another
        // executive.
        if (weaknesses[proposal.weaknessRef]?.subjectId != proposal.subjectId) fail("Proposal ${proposal.proposalId} names no known weakness")
        if (proposal.rollbackProcedure.isBlank()) fail("Proposal ${proposal.proposalId} has no rollback procedure")
        // Resetting the stage stops a caller from entering the flow at a later stage.
        return proposal.copy(stage = EvolutionStage.CHANGE_PROPOSED).also { proposals[it.proposalId] = it }
    }

    fun implementControlledVersion(version: ControlledEvolutionVersion): ControlledEvolutionVersion {
        val proposal = proposals[version.proposalRef] ?: fail("Unknown proposal ${version.proposalRef}")
        if (proposal.subjectId != version.subjectId) fail("Version ${version.versionId} is for another executive")
        if (!version.evidenceBound || version.rollbackTargetVersion.isBlank()) fail("Version ${version.versionId} must be evidence-bound with a rollback target")
        versions[version.versionId] = version
        // A new version starts unpromoted, with its base version still active and no rollback
        // target offered.
        states[version.versionId] = EvolutionPromotionResult(version.versionId, false, version.baseVersion, null, null, EvolutionStage.VERSION_IMPLEMENTED)
        return version
    }

    /**
     * Runs old and new on the development corpus and compares them, then opens the sealed holdout
     * once for the new version. Generalisation holds only for a clear improvement without
     * regressions whose holdout score stays close to its development score.
     */
    fun evaluateBenchmarkAndGeneralisation(
        versionId: String,
        devCorpusFixture: LoadedBenchmarkCorpus,
        oldCandidate: BenchmarkCandidate,
        newCandidate: BenchmarkCandidate,
        holdoutVerifier: SealedHoldoutVerifier,
        holdoutCorpusBytes: ByteArray,
        operator: String,
        nowIso: String,
        oldResourceCost: Long,
        newResourceCost: Long,
    ): EvolutionBenchmarkProof {
        val version = versions[versionId] ?: fail("Unknown version $versionId")
        // Every run is stamped with the caller's time, so a malformed ISO string throws before any
        // benchmark runs.
        val runner = BenchmarkRunner { Instant.parse(nowIso) }
        val oldRun = runner.run(devCorpusFixture, oldCandidate, "$versionId-${version.baseVersion}-dev")
        val newRun = runner.run(devCorpusFixture, newCandidate, "$versionId-${version.newVersion}-dev")
        val comparison = BenchmarkComparator.compare(oldRun, newRun)
        // Only the new candidate runs on the holdout, after the development comparison; the old
        // candidate never sees it.
        val opening = holdoutVerifier.open(version.subjectId, holdoutCorpusBytes, version.newVersion, operator, nowIso)
        val holdoutRun = runner.run(opening.corpus, newCandidate, "$versionId-${version.newVersion}-holdout", opening.access)
        // Scenarios where the old version won, plus newly critical ones; for example, 2 + 1 gives
        // 3, and any non-zero count blocks generalisation.
        val regressions = comparison.baselineBetter + comparison.newCriticalScenarioIds.size
        val newScore = newRun.summary.meanScore
        val heldOut = holdoutRun.summary.meanScore
        // Cost ratio is (new − old) / old, so 200 → 250 gives 0.25, and a zero old cost reports
        // 0.0 instead of an infinite or NaN ratio. Gap example: development 80, holdout 71 is a
        // gap of 9, which passes; holdout 69 is a gap of 11, which fails. A holdout above
        // development always passes.
        val proof = EvolutionBenchmarkProof(
            versionId = versionId,
            comparisonVerdict = comparison.verdict,
            oldVersionScore = oldRun.summary.meanScore,
            newVersionScore = newScore,
            heldOutScore = heldOut,
            regressions = regressions,
            resourceCostChangeRatio = if (oldResourceCost == 0L) 0.0 else (newResourceCost - oldResourceCost).toDouble() / oldResourceCost,
            generalisationSupported = comparison.verdict == ComparisonVerdict.IMPROVEMENT && regressions == 0 &&
                newScore - heldOut <= GENERALISATION_GAP,
        )
        proofs[versionId] = proof
        // The state exists because implementControlledVersion wrote it. The stage becomes
        // BENCHMARKED even when generalisation fails, and re-evaluating replaces the stored proof.
        states[versionId] = states.getValue(versionId).copy(stage = EvolutionStage.BENCHMARKED)
        return proof
    }

    /** Promotes only a version whose generalisation is proven, by an independent reviewer who did not propose it. */
    fun promoteUnderAuthority(versionId: String, promotingOperator: String, operatorRole: String): EvolutionPromotionResult {
        val version = versions[versionId] ?: fail("Unknown version $versionId")
        // This cannot be missing, because the version was only stored after its proposal was
        // found.
        val proposal = proposals.getValue(version.proposalRef)
        val current = states.getValue(versionId)
        val blocker = when {
            // Comparing with true treats a missing proof the same as an unsupported one.
            proofs[versionId]?.generalisationSupported != true -> "No benchmark proof of generalisation on the sealed holdout"
            // The role and the identity are both checked, so an independent role cannot promote
            // its own proposal.
            operatorRole !in INDEPENDENT_ROLES || promotingOperator == proposal.proposerId ->
                "Promotion needs an independent reviewer (${INDEPENDENT_ROLES.joinToString(" or ")}) other than the proposer; $promotingOperator acted as $operatorRole"
            else -> null
        }
        // A refusal keeps the current active version and stage, and only records why it was
        // refused.
        val result = if (blocker != null) current.copy(irreducibleBlocker = blocker)
        else EvolutionPromotionResult(versionId, true, version.newVersion, version.rollbackTargetVersion, null, EvolutionStage.PROMOTED)
        states[versionId] = result
        return result
    }

    fun rollback(versionId: String, reason: String): EvolutionPromotionResult {
        val version = versions[versionId] ?: fail("Unknown version $versionId")
        if (reason.isBlank()) fail("A rollback needs a reason")
        // Rollback does not require an earlier promotion; the rollback target becomes active and
        // the stored proof is kept.
        return EvolutionPromotionResult(versionId, false, version.rollbackTargetVersion, null, null, EvolutionStage.ROLLED_BACK)
            .also { states[versionId] = it }
    }

    // Returning Nothing lets fail sit on the right of ?: and still give a non-null value.
    private fun fail(message: String): Nothing = throw ExecutiveEvolutionException(message)

    private companion object {
        /** Largest drop (points) from development to holdout score that still counts as generalising. */
        const val GENERALISATION_GAP = 10.0
        // Roles are matched as exact, case-sensitive strings.
        val INDEPENDENT_ROLES = listOf("HUMAN_INDEPENDENT", "EXTERNAL_EVALUATOR")
    }
}
