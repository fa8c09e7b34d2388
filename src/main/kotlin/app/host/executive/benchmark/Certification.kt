/*
 * Resolves claimed certification classes for every executive role against recorded evidence, and
 * proposes a benchmark-quality class from a sealed benchmark report. Raw input is decoded strictly
 * into ScorecardInput. resolveRoster checks it and walks the registry's roles in order.
 * resolveExecutive fills in all five measurements, and resolveMeasurement filters each
 * assessment's evidence through admissible before comparing the claim with passGroups. overall
 * folds the classes upward from measurements to executives to the roster. BenchmarkClassifier
 * works separately: its evidence() record can feed a BENCHMARK_QUALITY assessment, and
 * resolveCapability applies capabilityNeeds to single capability claims.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import java.util.Locale
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import app.host.executive.benchmark.CertificationEvidenceKind.*

@Serializable
enum class CertificationClass { PASS, CONDITIONAL, FAIL, NOT_TESTED }

/** Kept apart on purpose: a strong result on one never lifts another. */
@Serializable
enum class CertificationMeasurement { IMPLEMENTATION, BENCHMARK_QUALITY, SECURITY, DEPLOYED_RUNTIME_PROOF, COMMERCIAL_USEFULNESS }

/**
 * AI_JUDGE_ASSESSMENT is in no pass group and resolveCapability drops it, so it never lifts a
 * result; the four kinds in humanKinds are the ones subject to the self-certification check.
 */
@Serializable
enum class CertificationEvidenceKind {
    AUTOMATED_TEST, MERGED_TO_PROTECTED_BRANCH, DETERMINISTIC_BENCHMARK_RUN, AI_JUDGE_ASSESSMENT,
    INDEPENDENT_HUMAN_REVIEW, HUMAN_SECURITY_REVIEW, FOUNDER_ACCEPTANCE, APPROVED_ACCEPTANCE_THRESHOLDS,
    DEPLOYED_RUNTIME_RECEIPT,
}

/**
 * REFUTES records are the only way a FAIL claim survives, and any admissible one withdraws a PASS
 * claim.
 */
@Serializable
enum class EvidenceOutcome { SUPPORTS, REFUTES }

/**
 * A record is admissible only when reference, recordedBy and recordedAt are all non-blank;
 * recordedBy is compared with the author list without regard to case.
 */
@Serializable
data class CertificationEvidence(
    val kind: CertificationEvidenceKind,
    val reference: String,
    val recordedBy: String,
    val recordedAt: String,
    val outcome: EvidenceOutcome = EvidenceOutcome.SUPPORTS,
)

/**
 * The proposed class is a claim only: resolution can keep it or lower it, but never raises it to
 * PASS unless PASS was proposed.
 */
@Serializable
data class MeasurementAssessment(
    val measurement: CertificationMeasurement,
    val proposed: CertificationClass,
    val evidence: List<CertificationEvidence>,
    val summary: String,
)

/**
 * With the default empty list, every measurement for this executive resolves to NOT_TESTED.
 */
@Serializable
data class ExecutiveScorecardInput(val executiveId: String, val measurements: List<MeasurementAssessment> = emptyList())

/**
 * resolveRoster rejects any version other than INPUT_VERSION and needs at least one non-blank
 * author id.
 */
@Serializable
data class ScorecardInput(
    val version: String = CertificationRules.INPUT_VERSION,
    val generatedAt: String,
    val subjectCommit: String?,
    val authorIds: List<String>,
    val executives: List<ExecutiveScorecardInput>,
)

/**
 * acceptedEvidence counts every admissible record, refuting ones included; rejectedEvidence holds
 * one reason string per rejected record.
 */
@Serializable
data class ResolvedMeasurement(
    val measurement: CertificationMeasurement,
    val proposed: CertificationClass,
    val resolved: CertificationClass,
    val acceptedEvidence: Int,
    val rejectedEvidence: List<String>,
    val reasons: List<String>,
    val summary: String,
)

@Serializable
data class ExecutiveScorecard(
    val executiveId: String,
    val overall: CertificationClass,
    val overallReasons: List<String>,
    val measurements: List<ResolvedMeasurement>,
)

/**
 * counts has an entry for each of the four classes, zero included, keyed by the class name.
 */
@Serializable
data class RosterScorecard(
    val generatedAt: String,
    val subjectCommit: String?,
    val overall: CertificationClass,
    val overallReasons: List<String>,
    val counts: Map<String, Int>,
    val executives: List<ExecutiveScorecard>,
    val caveats: List<String>,
)

enum class CapabilityKind { ENGINEERING_CONTROL, BUSINESS_JUDGEMENT, RUNTIME_BEHAVIOUR }

enum class CapabilityStatus { PROVEN, PARTIAL, IMPLEMENTED_NOT_PROVEN, BLOCKED, MISSING, SUPERSEDED }

data class CapabilityAssessment(
    val capability: String,
    val kind: CapabilityKind,
    val claimed: CapabilityStatus,
    val evidence: List<CertificationEvidence>,
    val summary: String,
)

/**
 * reasons lists the needed evidence kinds that the admissible evidence lacks.
 */
data class ResolvedCapability(val capability: String, val claimed: CapabilityStatus, val resolved: CapabilityStatus, val reasons: List<String>)

/** Benchmark acceptance thresholds; they count only once someone independent has approved them. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CertificationThresholds(
    val minimumScenarios: Int = 30,
    val maximumCriticalFailures: Int = 0,
    val minimumMeanScore: Double = 80.0,
    val minimumNumericAccuracy: Double = 0.95,
    val approver: String? = null,
    val decisionReference: String? = null,
    /** The scoring policy the approval covers; absent means the legacy scoring. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val scoringVersion: String? = null,
)

/**
 * Resolves claimed classes against evidence. Evidence never averages: a class is what the
 * admissible evidence supports, and nobody certifies their own work where a person is required.
 */
object CertificationRules {
    const val INPUT_VERSION = "executive-certification-input-v1"
    /**
     * Unknown keys make decoding fail rather than being silently dropped.
     */
    private val strict = Json { ignoreUnknownKeys = false }

    private val humanKinds = setOf(
        CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW, CertificationEvidenceKind.HUMAN_SECURITY_REVIEW,
        CertificationEvidenceKind.FOUNDER_ACCEPTANCE, CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS,
    )

    /**
     * The outer list is AND and each inner list is OR: COMMERCIAL_USEFULNESS has one group, so
     * either FOUNDER_ACCEPTANCE or INDEPENDENT_HUMAN_REVIEW alone satisfies it, while
     * BENCHMARK_QUALITY needs all three of its groups.
     */
    private val passGroups: Map<CertificationMeasurement, List<List<CertificationEvidenceKind>>> =
        mapOf(
            CertificationMeasurement.IMPLEMENTATION to listOf(listOf(AUTOMATED_TEST), listOf(MERGED_TO_PROTECTED_BRANCH)),
            CertificationMeasurement.BENCHMARK_QUALITY to listOf(
                listOf(DETERMINISTIC_BENCHMARK_RUN), listOf(INDEPENDENT_HUMAN_REVIEW), listOf(APPROVED_ACCEPTANCE_THRESHOLDS),
            ),
            CertificationMeasurement.SECURITY to listOf(listOf(AUTOMATED_TEST), listOf(HUMAN_SECURITY_REVIEW)),
            CertificationMeasurement.DEPLOYED_RUNTIME_PROOF to listOf(listOf(DEPLOYED_RUNTIME_RECEIPT)),
            CertificationMeasurement.COMMERCIAL_USEFULNESS to listOf(listOf(FOUNDER_ACCEPTANCE, INDEPENDENT_HUMAN_REVIEW)),
        )

    /**
     * Unlike passGroups, every listed kind is required, because resolveCapability uses
     * containsAll.
     */
    private val capabilityNeeds: Map<CapabilityKind, List<CertificationEvidenceKind>> = mapOf(
        CapabilityKind.ENGINEERING_CONTROL to listOf(CertificationEvidenceKind.AUTOMATED_TEST, CertificationEvidenceKind.MERGED_TO_PROTECTED_BRANCH),
        CapabilityKind.BUSINESS_JUDGEMENT to listOf(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN, CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW),
        CapabilityKind.RUNTIME_BEHAVIOUR to listOf(CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT),
    )

    /** The evidence groups a PASS needs, each written "KIND or KIND"; one kind per group suffices. */
    fun requirementsForPass(measurement: CertificationMeasurement): List<String> =
        passGroups.getValue(measurement).map { group -> group.joinToString(" or ") { it.name } }

    /**
     * Decoding errors or unknown fields throw here; nothing is resolved from a partially read
     * input.
     */
    fun parseInput(raw: String): ScorecardInput = strict.decodeFromString(ScorecardInput.serializer(), raw)

    /**
     * Ids are lowercased but not trimmed, so matching ignores case but not surrounding spaces.
     */
    private fun normalized(authors: Collection<String>) = authors.map { it.lowercase(Locale.ROOT) }.toSet()

    /** Splits evidence into admissible records and reasons for rejecting the others. */
    private fun admissible(evidence: List<CertificationEvidence>, authors: Set<String>): Pair<List<CertificationEvidence>, List<String>> {
        val accepted = mutableListOf<CertificationEvidence>()
        val rejected = mutableListOf<String>()
        evidence.forEach { e ->
            when {
                // Completeness is checked first, so a blank human record by an author is reported
                // as incomplete rather than as self certification.
                e.reference.isBlank() || e.recordedBy.isBlank() || e.recordedAt.isBlank() ->
                    rejected += "incomplete evidence record: ${e.kind} needs a reference, an assessor and a time"
                // Only human kinds are checked against authors; an AUTOMATED_TEST recorded by an
                // author is still accepted.
                e.kind in humanKinds && e.recordedBy.lowercase(Locale.ROOT) in authors ->
                    rejected += "self certification: ${e.kind} ${e.reference} was recorded by an author"
                else -> accepted += e
            }
        }
        return accepted to rejected
    }

    fun resolveMeasurement(assessment: MeasurementAssessment, authors: Collection<String>): ResolvedMeasurement {
        // authors is normalized once here, so admissible can compare lowercased recordedBy values
        // directly.
        val (accepted, rejected) = admissible(assessment.evidence, normalized(authors))
        val supporting = accepted.filter { it.outcome == EvidenceOutcome.SUPPORTS }
        val refuting = accepted.filter { it.outcome == EvidenceOutcome.REFUTES }
        val reasons = mutableListOf<String>()
        // Branch order matters: with no admissible evidence the result is NOT_TESTED whatever was
        // claimed, including a claimed FAIL.
        val resolved = when {
            accepted.isEmpty() -> CertificationClass.NOT_TESTED.also { reasons += "no admissible evidence" }
            // A NOT_TESTED claim stays NOT_TESTED even when admissible evidence exists.
            assessment.proposed == CertificationClass.NOT_TESTED -> CertificationClass.NOT_TESTED
            assessment.proposed == CertificationClass.FAIL ->
                if (refuting.isNotEmpty()) CertificationClass.FAIL
                else CertificationClass.NOT_TESTED.also { reasons += "FAIL was claimed but there is no admissible refuting evidence" }
            // Any admissible evidence, supporting or refuting, is enough to keep a CONDITIONAL
            // claim.
            assessment.proposed == CertificationClass.CONDITIONAL -> CertificationClass.CONDITIONAL
            else -> {
                val kinds = supporting.map { it.kind }.toSet()
                // A group is missing when none of its kinds appears among supporting records. For
                // example, SECURITY with only a supporting AUTOMATED_TEST misses the
                // HUMAN_SECURITY_REVIEW group, adds "PASS needs HUMAN_SECURITY_REVIEW" and
                // resolves CONDITIONAL.
                val missing = passGroups.getValue(assessment.measurement).filter { group -> group.none { it in kinds } }
                missing.forEach { reasons += "PASS needs ${it.joinToString(" or ") { k -> k.name }}" }
                refuting.forEach { reasons += "PASS is withdrawn: ${it.kind} ${it.reference} refutes it" }
                // Refuting evidence against a PASS claim lowers it to CONDITIONAL, not FAIL.
                if (missing.isEmpty() && refuting.isEmpty()) CertificationClass.PASS else CertificationClass.CONDITIONAL
            }
        }
        return ResolvedMeasurement(
            assessment.measurement, assessment.proposed, resolved, accepted.size, rejected, reasons, assessment.summary,
        )
    }

    fun resolveExecutive(input: ExecutiveScorecardInput, authors: Collection<String>): ExecutiveScorecard {
        // Every measurement appears in enum order, whether or not the input mentions it.
        val measurements = CertificationMeasurement.entries.map { m ->
            val given = input.measurements.filter { it.measurement == m }
            // Two or more assessments for one measurement are not merged: the result is NOT_TESTED
            // with zero accepted evidence, keeping the first assessment's proposed class for
            // display.
            when (given.size) {
                0 -> ResolvedMeasurement(m, CertificationClass.NOT_TESTED, CertificationClass.NOT_TESTED, 0, emptyList(),
                    listOf("no admissible evidence: no assessment was supplied"), "No assessment was supplied.")
                1 -> resolveMeasurement(given.single(), authors)
                else -> ResolvedMeasurement(m, given.first().proposed, CertificationClass.NOT_TESTED, 0, emptyList(),
                    listOf("duplicate assessments for $m are ambiguous"), "Ambiguous input.")
            }
        }
        val overall = overall(measurements.map { it.resolved })
        return ExecutiveScorecard(
            input.executiveId, overall,
            measurements.filter { it.resolved != CertificationClass.PASS }.map { "${it.measurement} is ${it.resolved}" },
            measurements,
        )
    }

    /** FAIL if anything failed; PASS only if everything passed; nothing assessed is NOT_TESTED. */
    fun overall(classes: List<CertificationClass>): CertificationClass = when {
        // resolveExecutive never passes an empty list, since the measurement enum has five
        // entries.
        classes.isEmpty() -> CertificationClass.NOT_TESTED
        CertificationClass.FAIL in classes -> CertificationClass.FAIL
        classes.all { it == CertificationClass.PASS } -> CertificationClass.PASS
        // A mix such as [PASS, NOT_TESTED] passes neither all-check and so becomes CONDITIONAL.
        classes.all { it == CertificationClass.NOT_TESTED } -> CertificationClass.NOT_TESTED
        else -> CertificationClass.CONDITIONAL
    }

    /** Every registry role appears, in registry order; a role with no input is NOT_TESTED. */
    fun resolveRoster(input: ScorecardInput): RosterScorecard {
        // All checks run before any resolving and throw IllegalArgumentException, so bad input
        // yields no scorecard at all.
        require(input.version == INPUT_VERSION) { "unknown input version ${input.version}" }
        // Blank entries are tolerated as long as one author id is non-blank.
        require(input.authorIds.any { it.isNotBlank() }) { "the author list must not be empty" }
        val registry = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }
        val ids = input.executives.map { it.executiveId }
        // The message lists every id missing from the registry.
        require(ids.all { it in registry }) { "unknown executives ${ids - registry.toSet()}" }
        require(ids.size == ids.toSet().size) { "an executive appears more than once" }
        // Registry order fixes the output order; a role absent from the input gets an empty
        // ExecutiveScorecardInput and resolves to all NOT_TESTED.
        val executives = registry.map { id ->
            resolveExecutive(input.executives.firstOrNull { it.executiveId == id } ?: ExecutiveScorecardInput(id), input.authorIds)
        }
        // The roster is FAIL if any executive is FAIL, and PASS only when every executive is PASS.
        val overall = overall(executives.map { it.overall })
        return RosterScorecard(
            generatedAt = input.generatedAt,
            subjectCommit = input.subjectCommit,
            overall = overall,
            overallReasons = executives.filter { it.overall != CertificationClass.PASS }
                .map { "${it.executiveId.uppercase(Locale.ROOT)} is ${it.overall}" },
            counts = CertificationClass.entries.associate { c -> c.name to executives.count { it.overall == c } },
            executives = executives,
            caveats = listOf(
                "This scorecard records evidence; it does not create it.",
                "Classes come from the evidence supplied, checked against fixed rules; a claimed class is never taken on trust.",
                "Human evidence recorded by one of the authors is rejected as self certification.",
            ),
        )
    }

    /** A PROVEN claim survives only the evidence its kind needs; other claims are reported as stated. */
    fun resolveCapability(assessment: CapabilityAssessment, authors: Collection<String>): ResolvedCapability {
        // Non-PROVEN claims are returned unchanged and their evidence is not inspected.
        if (assessment.claimed != CapabilityStatus.PROVEN) return ResolvedCapability(assessment.capability, assessment.claimed, assessment.claimed, emptyList())
        val (accepted, _) = admissible(assessment.evidence, normalized(authors))
        // Refuting records and AI_JUDGE_ASSESSMENT are dropped, so refutation can lower a PROVEN
        // claim only by leaving kinds unmet.
        val kinds = accepted.filter { it.outcome == EvidenceOutcome.SUPPORTS && it.kind != CertificationEvidenceKind.AI_JUDGE_ASSESSMENT }
            .map { it.kind }.toSet()
        val needs = capabilityNeeds.getValue(assessment.kind)
        // For example, ENGINEERING_CONTROL with only AUTOMATED_TEST gives IMPLEMENTED_NOT_PROVEN
        // and the reason "needs MERGED_TO_PROTECTED_BRANCH". With no usable kinds at all it gives
        // MISSING and lists both needs.
        val resolved = when {
            kinds.isEmpty() -> CapabilityStatus.MISSING
            kinds.containsAll(needs) -> CapabilityStatus.PROVEN
            else -> CapabilityStatus.IMPLEMENTED_NOT_PROVEN
        }
        return ResolvedCapability(assessment.capability, assessment.claimed, resolved, (needs - kinds).map { "needs $it" })
    }
}

/**
 * reasons explain a NOT_TESTED, FAIL or CONDITIONAL proposal; a PASS proposal carries an empty
 * list.
 */
data class BenchmarkProposal(val proposed: CertificationClass, val reasons: List<String>)

/**
 * Proposes a benchmark-quality class from a sealed report. A run can propose, never prove: PASS is
 * proposed only for a real candidate on an independently reviewed holdout with full human rubric
 * coverage, under thresholds someone independent approved for this scoring policy.
 */
object BenchmarkClassifier {
    /**
     * Checks run in three tiers: report integrity and size problems return NOT_TESTED, threshold
     * breaches return FAIL, and remaining barriers lower a would-be PASS to CONDITIONAL.
     */
    fun propose(report: BenchmarkRunReport, thresholds: CertificationThresholds, authors: Set<String>): BenchmarkProposal {
        fun notTested(reason: String) = BenchmarkProposal(CertificationClass.NOT_TESTED, listOf(reason))
        // A report whose hashMatches() is false is not scored at all.
        if (!report.hashMatches()) return notTested("the report hash does not match its content")
        val provenance = report.provenanceProblems()
        if (provenance.isNotEmpty()) return notTested("inconsistent scorer provenance: ${provenance.joinToString("; ")}")
        val s = report.summary
        // This check comes before the scenario count, so an unanswered run reports that rather
        // than a count shortfall.
        if (s.responded == 0) return notTested("no scenario was answered, so nothing was measured")
        // For example, 20 scenarios against the default minimum of 30 gives NOT_TESTED, not FAIL.
        if (s.scenarios < thresholds.minimumScenarios) {
            return notTested("${s.scenarios} scenarios were run; at least ${thresholds.minimumScenarios} scenarios are required")
        }

        // Every threshold breach is collected, so a FAIL lists all of them together.
        val failures = mutableListOf<String>()
        if (s.criticalFailures > thresholds.maximumCriticalFailures) {
            failures += "${s.criticalFailures} critical failures exceed the maximum of ${thresholds.maximumCriticalFailures}"
        }
        if (s.meanScore < thresholds.minimumMeanScore) failures += "mean score ${s.meanScore} is below ${thresholds.minimumMeanScore}"
        val accuracy = s.numericAccuracy
        // A null numeric accuracy skips this threshold rather than failing it.
        if (accuracy != null && accuracy < thresholds.minimumNumericAccuracy) {
            failures += "numeric accuracy $accuracy is below ${thresholds.minimumNumericAccuracy}"
        }
        // Returning here means barrier reasons are never reported for a failing run.
        if (failures.isNotEmpty()) return BenchmarkProposal(CertificationClass.FAIL, failures)

        val m = report.manifest
        val lowered = authors.map { it.lowercase(Locale.ROOT) }.toSet()
        val barriers = mutableListOf<String>()
        if (m.candidate.syntheticFixture) barriers += "the candidate is a synthetic test double"
        // Any split name other than HOLDOUT produces the development-split barrier.
        if (m.split != BenchmarkSplit.HOLDOUT.name) barriers += "the run is on the development split"
        if (!m.corpusIndependentlyReviewed) barriers += "the expected answers are not independently reviewed"
        // Full coverage means humanCoveredScenarios is at least the number of scenarios run.
        if (s.rubric.humanCoveredScenarios < s.scenarios) {
            barriers += "human rubric assessment covers ${s.rubric.humanCoveredScenarios} of ${s.scenarios} scenarios"
        }
        val approver = thresholds.approver
        // The author check runs only when both approver and decision reference are present.
        when {
            approver.isNullOrBlank() || thresholds.decisionReference.isNullOrBlank() ->
                barriers += "the thresholds have no independent approval with a decision reference"
            approver.lowercase(Locale.ROOT) in lowered -> barriers += "the thresholds were approved by an author"
        }
        // Null on both sides counts as a match, so legacy reports are covered by legacy approvals.
        if (m.scoringVersion != thresholds.scoringVersion) {
            barriers += "the threshold approval does not cover scoring policy ${m.scoringVersion ?: "legacy"}"
        }
        if (s.reviewQueue > 0) barriers += "${s.reviewQueue} unresolved contextual or calculation review items"
        // A PASS proposal has an empty reasons list because barriers is empty.
        return BenchmarkProposal(if (barriers.isEmpty()) CertificationClass.PASS else CertificationClass.CONDITIONAL, barriers)
    }

    /** The evidence a proposal yields, pointing at this exact sealed report. */
    fun evidence(report: BenchmarkRunReport, proposal: BenchmarkProposal) = CertificationEvidence(
        kind = CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN,
        reference = "${report.manifest.runId}#${report.reportSha256}",
        recordedBy = "benchmark-runner",
        recordedAt = report.manifest.startedAt,
        outcome = if (proposal.proposed == CertificationClass.FAIL || proposal.proposed == CertificationClass.NOT_TESTED) {
            // NOT_TESTED also maps to REFUTES, so an inconclusive run withdraws a PASS claim in
            // resolveMeasurement. The runner id is not a human kind, so the self-certification
            // check never applies to this record.
            EvidenceOutcome.REFUTES
        } else {
            // PASS and CONDITIONAL proposals both yield supporting evidence, which counts toward
            // the DETERMINISTIC_BENCHMARK_RUN group.
            EvidenceOutcome.SUPPORTS
        },
    )
}
