/*
 * Checks, through synthetic fixtures, how CertificationRules turns claimed classes into resolved
 * classes from evidence records, and how BenchmarkClassifier turns a benchmark run into a proposed
 * class. Private builders assemble evidence, measurement assessments, rosters and capability
 * assessments. Each test passes them to resolveMeasurement, resolveExecutive, resolveRoster,
 * resolveCapability or parseInput, and reads back the resolved class, its reasons and its rejected
 * records. Benchmark tests follow a fixed order: BenchmarkRunner.run produces a hashed report,
 * BenchmarkClassifier.propose classifies it, and BenchmarkClassifier.evidence may feed the result
 * back into the certification rules as an ordinary evidence record. All shared fields are
 * read-only, and the runner's clock is pinned, so repeated runs give identical reports.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import kotlinx.serialization.SerializationException
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Fixture-driven checks of the certification rules and the benchmark classifier.
 *
 * Every expectation is a countable fact about the resolution: evidence never
 * averages, and the overall class never lets a stronger measurement lift a
 * weaker one. The fixtures are synthetic; a resolved class here is not a
 * claim about any executive.
 */
class ExecutiveCertificationScorecardTest {
    /**
     * Author identities passed to every rules call. Records assessed by one of these ids count as
     * self-certification for the human-judgement kinds. The builder's default assessor is outside
     * this set, so default evidence counts as independent.
     */
    private val authors = setOf("copilot-author")
    /**
     * One fixed timestamp for evidence, attestations and the roster. A blank recordedAt is one of
     * the cases the incomplete-record test expects to be rejected.
     */
    private val at = "2026-10-10T00:00:00Z"

    // region fixture builders

    private fun evidence(
        kind: CertificationEvidenceKind,
        assessor: String = "independent-reviewer",
        reference: String = "ref-1",
        outcome: EvidenceOutcome = EvidenceOutcome.SUPPORTS,
        recordedAt: String = at,
    ) = CertificationEvidence(kind, reference, assessor, recordedAt, outcome)

    /** Automated test plus a merge to the protected branch: IMPLEMENTATION passes. */
    private val implementationPass = arrayOf(
        evidence(CertificationEvidenceKind.AUTOMATED_TEST, assessor = "copilot-author", reference = "tests"),
        evidence(CertificationEvidenceKind.MERGED_TO_PROTECTED_BRANCH, assessor = "copilot-author", reference = "pr-1"),
    )

    /**
     * These four kinds are the ones the self-certification test expects to be refused from an
     * author. AUTOMATED_TEST and MERGED_TO_PROTECTED_BRANCH are absent, which is why
     * implementationPass, assessed by the author, is still accepted.
     */
    private val humanKinds = listOf(
        CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW,
        CertificationEvidenceKind.HUMAN_SECURITY_REVIEW,
        CertificationEvidenceKind.FOUNDER_ACCEPTANCE,
        CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS,
    )

    /**
     * Same single id as authors, but passed to BenchmarkClassifier.propose. There it also decides
     * whether a threshold approver is an author, compared without regard to case.
     */
    private val authorSet = setOf("copilot-author")

    /**
     * Both fields count toward approval. The PASS test swaps in an author approver or a blank
     * reference and expects CONDITIONAL, and a default CertificationThresholds() also counts as
     * unapproved.
     */
    private val thresholds = CertificationThresholds(approver = "independent-approver", decisionReference = "decision-1")

    /**
     * The clock lambda returns BenchmarkFixtures.fixedNow. Manifests, and the report hash computed
     * over them, therefore do not vary with the time the test runs.
     */
    private val runner = BenchmarkRunner { BenchmarkFixtures.fixedNow }

    /**
     * Copies the vararg evidence into a list and uses a fixed summary, so tests differ only in
     * measurement, claim and records.
     */
    private fun measurement(
        measurement: CertificationMeasurement,
        proposed: CertificationClass,
        vararg evidence: CertificationEvidence,
    ) = MeasurementAssessment(measurement, proposed, evidence.toList(), "fixture summary")

    /**
     * Resolves a single measurement against the author set, without the executive-level filling of
     * gaps or the duplicate check.
     */
    private fun resolve(measurement: MeasurementAssessment): ResolvedMeasurement =
        CertificationRules.resolveMeasurement(measurement, authors)

    // endregion

    // region evidence posture — no trustworthy evidence means NOT_TESTED

    @Test
    fun a_measurement_with_no_evidence_is_not_tested_whatever_is_claimed() {
        // Every measurement is tried with a PASS claim and no records. Each must come back
        // NOT_TESTED with a reason mentioning no admissible evidence; the measurement name labels
        // any failing assertion.
        CertificationMeasurement.entries.forEach { m ->
            // PASS with nothing behind it still resolves to NOT_TESTED.
            val resolved = resolve(measurement(m, CertificationClass.PASS))
            assertEquals(CertificationClass.NOT_TESTED, resolved.resolved, m.name)
            assertTrue(resolved.reasons.any { "no admissible evidence" in it })
        }
        // A NOT_TESTED claim is left where it is, so resolution with no evidence neither lifts nor
        // errors.
        assertEquals(
            CertificationClass.NOT_TESTED,
            resolve(measurement(CertificationMeasurement.SECURITY, CertificationClass.NOT_TESTED)).resolved,
        )
    }

    /**
     * IMPLEMENTATION needs two evidence groups. One group downgrades a PASS claim to CONDITIONAL
     * and leaves a reason naming the missing kind; both groups keep PASS.
     */
    @Test
    fun pass_needs_every_required_evidence_group() {
        // IMPLEMENTATION needs an automated test AND a protected-branch merge;
        // a green test alone is CONDITIONAL, never PASS.
        val partial = resolve(measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, implementationPass[0]))
        assertEquals(CertificationClass.CONDITIONAL, partial.resolved)
        assertTrue(partial.reasons.any { "MERGED_TO_PROTECTED_BRANCH" in it })

        val full = resolve(measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, *implementationPass))
        assertEquals(CertificationClass.PASS, full.resolved)
    }

    @Test
    fun an_automated_record_from_an_author_is_admissible_because_tests_are_written_by_authors() {
        val result = resolve(measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, *implementationPass))
        // acceptedEvidence is a count, while rejectedEvidence holds reason strings. Both
        // author-assessed automated records count here, so the author check depends on the
        // evidence kind.
        assertEquals(2, result.acceptedEvidence) // both records come from an author and are still accepted
        assertTrue(result.rejectedEvidence.isEmpty())
    }

    // endregion

    // region self-certification

    @Test
    fun self_certification_is_rejected_for_every_kind_that_needs_an_independent_person() {
        // Four kinds times two spellings gives eight resolutions. The mixed-case spelling shows
        // the author match ignores case.
        humanKinds.forEach { kind ->
            listOf("copilot-author", "Copilot-Author").forEach { author ->
                val result = resolve(
                    measurement(
                        CertificationMeasurement.COMMERCIAL_USEFULNESS,
                        CertificationClass.CONDITIONAL,
                        evidence(kind, assessor = author),
                    ),
                )
                // The only record is refused, so no admissible evidence remains. Even a
                // CONDITIONAL claim then falls to NOT_TESTED rather than staying CONDITIONAL.
                assertEquals(CertificationClass.NOT_TESTED, result.resolved, "$kind by $author")
                assertEquals(0, result.acceptedEvidence)
                // single() also proves exactly one rejection reason is produced per refused
                // record.
                assertTrue(result.rejectedEvidence.single().contains("self certification"), "${result.rejectedEvidence}")
            }
        }
    }

    /**
     * BENCHMARK_QUALITY requires a benchmark run, independent human review and approved
     * thresholds. Replacing the human review with an AI judge leaves a gap, and the reason names
     * INDEPENDENT_HUMAN_REVIEW.
     */
    @Test
    fun an_ai_judge_can_never_lift_a_measurement_to_pass() {
        val result = resolve(
            measurement(
                CertificationMeasurement.BENCHMARK_QUALITY,
                CertificationClass.PASS,
                evidence(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN),
                evidence(CertificationEvidenceKind.AI_JUDGE_ASSESSMENT, assessor = "judge-model"),
                evidence(CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS, reference = "decision-1"),
            ),
        )
        assertEquals(CertificationClass.CONDITIONAL, result.resolved)
        assertTrue(result.reasons.any { "INDEPENDENT_HUMAN_REVIEW" in it })

        // The human evidence is what actually carries PASS.
        val withHuman = resolve(
            measurement(
                CertificationMeasurement.BENCHMARK_QUALITY,
                CertificationClass.PASS,
                evidence(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN),
                evidence(CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW),
                evidence(CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS, reference = "decision-1"),
            ),
        )
        assertEquals(CertificationClass.PASS, withHuman.resolved)
    }

    /**
     * An automated test and founder acceptance are both admissible here, yet they give
     * CONDITIONAL. A single DEPLOYED_RUNTIME_RECEIPT on its own is enough for PASS.
     */
    @Test
    fun deployed_runtime_proof_needs_a_runtime_receipt_and_nothing_else_substitutes() {
        // CI and approval are real evidence, but neither proves anything ran.
        val notDeployed = resolve(
            measurement(
                CertificationMeasurement.DEPLOYED_RUNTIME_PROOF,
                CertificationClass.PASS,
                evidence(CertificationEvidenceKind.AUTOMATED_TEST),
                evidence(CertificationEvidenceKind.FOUNDER_ACCEPTANCE),
            ),
        )
        assertEquals(CertificationClass.CONDITIONAL, notDeployed.resolved)

        val deployed = resolve(
            measurement(
                CertificationMeasurement.DEPLOYED_RUNTIME_PROOF,
                CertificationClass.PASS,
                evidence(CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT),
            ),
        )
        assertEquals(CertificationClass.PASS, deployed.resolved)
    }

    /**
     * SECURITY requires two groups, an automated test and a human security review. The first alone
     * yields CONDITIONAL and both yield PASS.
     */
    @Test
    fun security_pass_needs_a_human_security_review_as_well_as_automated_tests() {
        val testsOnly = resolve(
            measurement(
                CertificationMeasurement.SECURITY,
                CertificationClass.PASS,
                evidence(CertificationEvidenceKind.AUTOMATED_TEST),
            ),
        )
        assertEquals(CertificationClass.CONDITIONAL, testsOnly.resolved)

        val both = resolve(
            measurement(
                CertificationMeasurement.SECURITY,
                CertificationClass.PASS,
                evidence(CertificationEvidenceKind.AUTOMATED_TEST),
                evidence(CertificationEvidenceKind.HUMAN_SECURITY_REVIEW),
            ),
        )
        assertEquals(CertificationClass.PASS, both.resolved)
    }

    // endregion

    // region evidence records must be complete

    @Test
    fun incomplete_evidence_records_are_rejected() {
        // Each record leaves exactly one field blank. The reference is a single space, so the
        // completeness check must treat whitespace-only text as blank, not only empty text.
        listOf(
            evidence(CertificationEvidenceKind.AUTOMATED_TEST, reference = " "),
            evidence(CertificationEvidenceKind.AUTOMATED_TEST, assessor = ""),
            evidence(CertificationEvidenceKind.AUTOMATED_TEST, recordedAt = ""),
        ).forEach { broken ->
            val result = resolve(measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.CONDITIONAL, broken))
            assertEquals(CertificationClass.NOT_TESTED, result.resolved)
            assertTrue(result.rejectedEvidence.single().contains("incomplete evidence record"))
        }
    }

    // endregion

    // region outcomes — refutation counts, and FAIL has to be earned

    @Test
    fun refuting_evidence_blocks_pass_and_is_required_for_fail() {
        // A refuting record added to the otherwise complete IMPLEMENTATION set blocks PASS,
        // yielding CONDITIONAL. The reason cites the refuting record's reference, failing-run.
        val refuted = resolve(
            measurement(
                CertificationMeasurement.IMPLEMENTATION,
                CertificationClass.PASS,
                *implementationPass,
                evidence(CertificationEvidenceKind.AUTOMATED_TEST, reference = "failing-run", outcome = EvidenceOutcome.REFUTES),
            ),
        )
        assertEquals(CertificationClass.CONDITIONAL, refuted.resolved)
        assertTrue(refuted.reasons.any { "failing-run" in it })

        // FAIL is allowed — and required — when evidence itself says it failed.
        val failed = resolve(
            measurement(
                CertificationMeasurement.BENCHMARK_QUALITY,
                CertificationClass.FAIL,
                evidence(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN, outcome = EvidenceOutcome.REFUTES),
            ),
        )
        // A FAIL claim stands only when an admissible record has outcome REFUTES.
        assertEquals(CertificationClass.FAIL, failed.resolved)

        // A FAIL claim backed only by supporting evidence becomes NOT_TESTED, not PASS or
        // CONDITIONAL, with a reason about missing refuting evidence.
        val unsupportedFail = resolve(
            measurement(
                CertificationMeasurement.BENCHMARK_QUALITY,
                CertificationClass.FAIL,
                evidence(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN),
            ),
        )
        assertEquals(CertificationClass.NOT_TESTED, unsupportedFail.resolved)
        assertTrue(unsupportedFail.reasons.any { "no admissible refuting evidence" in it })
    }

    /**
     * A CONDITIONAL claim needs just one admissible record of any kind; an AI judge assessment by
     * a non-author qualifies. With no records it drops to NOT_TESTED.
     */
    @Test
    fun conditional_needs_some_admissible_evidence_but_no_more() {
        // AI judge only: there is some evidence, so CONDITIONAL stands.
        val withEvidence = resolve(
            measurement(
                CertificationMeasurement.COMMERCIAL_USEFULNESS,
                CertificationClass.CONDITIONAL,
                evidence(CertificationEvidenceKind.AI_JUDGE_ASSESSMENT, assessor = "judge"),
            ),
        )
        assertEquals(CertificationClass.CONDITIONAL, withEvidence.resolved)

        val bare = resolve(measurement(CertificationMeasurement.COMMERCIAL_USEFULNESS, CertificationClass.CONDITIONAL))
        assertEquals(CertificationClass.NOT_TESTED, bare.resolved)
    }

    // endregion

    // region overall — an average would let a stronger measurement hide a weaker one

    @Test
    fun the_overall_class_follows_the_weakest_honest_reading() {
        // Classes are looked up by name, so the expectations are written as the names the roster
        // counts use.
        val c = CertificationClass.entries.associateBy { it.name }
        fun overall(vararg classes: CertificationClass) = CertificationRules.overall(classes.toList())

        // An empty list resolves to NOT_TESTED rather than PASS.
        assertEquals(CertificationClass.NOT_TESTED, overall()) // nothing assessed is nothing established
        assertEquals(CertificationClass.NOT_TESTED, overall(c.getValue("NOT_TESTED"), c.getValue("NOT_TESTED")))
        // one failure fails the whole
        assertEquals(CertificationClass.FAIL, overall(c.getValue("PASS"), c.getValue("FAIL"), c.getValue("NOT_TESTED")))
        // Five PASS values stay PASS; PASS for the whole requires every entry to be PASS.
        assertEquals(CertificationClass.PASS, overall(*Array(5) { c.getValue("PASS") }))
        // PASS mixed with NOT_TESTED gives CONDITIONAL, whereas all NOT_TESTED gives NOT_TESTED; a
        // single FAIL outranks every mix.
        assertEquals(CertificationClass.CONDITIONAL, overall(c.getValue("PASS"), c.getValue("NOT_TESTED")))
        assertEquals(CertificationClass.CONDITIONAL, overall(c.getValue("PASS"), c.getValue("CONDITIONAL")))
    }

    /**
     * resolveExecutive fills in every measurement missing from the input. One PASS plus four
     * NOT_TESTED yields CONDITIONAL overall, and each gap is named in overallReasons.
     */
    @Test
    fun an_executive_always_reports_all_five_measurements_and_strength_in_one_never_lifts_another() {
        // Only IMPLEMENTATION is supported, by automated tests and a merge.
        // The other measurements have no evidence, and those gaps must stay,
        // named, in the result.
        val input = ExecutiveScorecardInput(
            executiveId = "rhys",
            measurements = listOf(measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, *implementationPass)),
        )
        val result = CertificationRules.resolveExecutive(input, authors)

        // Results follow CertificationMeasurement.entries order, whatever order the input list
        // used.
        assertEquals(CertificationMeasurement.entries, result.measurements.map { it.measurement })
        assertEquals(CertificationClass.PASS, result.measurements.first { it.measurement == CertificationMeasurement.IMPLEMENTATION }.resolved)
        assertEquals(4, result.measurements.count { it.resolved == CertificationClass.NOT_TESTED })
        assertEquals(CertificationClass.CONDITIONAL, result.overall)
        assertTrue(result.overallReasons.any { "DEPLOYED_RUNTIME_PROOF is NOT_TESTED" in it })
    }

    /**
     * The same assessment twice, each copy passing alone, makes IMPLEMENTATION NOT_TESTED with one
     * reason about duplicates; neither copy is picked.
     */
    @Test
    fun duplicate_assessments_for_one_measurement_are_ambiguous_and_not_tested() {
        val twice = measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, *implementationPass)
        val result = CertificationRules.resolveExecutive(ExecutiveScorecardInput("rhys", listOf(twice, twice)), authors)
        val implementation = result.measurements.first { it.measurement == CertificationMeasurement.IMPLEMENTATION }
        assertEquals(CertificationClass.NOT_TESTED, implementation.resolved)
        assertTrue(implementation.reasons.single().contains("duplicate assessments"))
    }

    // endregion

    // region roster — every role, same evidence posture

    private fun roster(
        executives: Array<ExecutiveScorecardInput>,
        authorIds: List<String> = listOf("Copilot-Author"),
        version: String = "executive-certification-input-v1",
    ) = ScorecardInput(version, at, "abc1234", authorIds, executives.toList())

    @Test
    fun the_roster_covers_every_registry_role_and_a_role_with_no_input_is_not_tested() {
        // With no executive inputs, the roster still lists every registry id, in registry order,
        // each NOT_TESTED.
        val result = CertificationRules.resolveRoster(roster(emptyArray()))
        val registry = CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }

        assertEquals(registry, result.executives.map { it.executiveId })
        assertTrue(result.executives.all { it.overall == CertificationClass.NOT_TESTED })
        assertEquals(CertificationClass.NOT_TESTED, result.overall)
        // counts is keyed by class name and includes classes with zero executives;
        // getValue("PASS") would throw if zero counts were omitted.
        assertEquals(registry.size, result.counts.getValue("NOT_TESTED"))
        assertEquals(0, result.counts.getValue("PASS"))
        // A caveat in the result must mention that the input does not create something; the
        // assertion checks only for that text.
        assertTrue(result.caveats.any { "does not create it" in it })
    }

    /**
     * Two passing measurements for one executive still leave three NOT_TESTED. That executive is
     * CONDITIONAL, and the roster overall is CONDITIONAL too.
     */
    @Test
    fun one_passing_role_never_makes_the_overall_roster_pass() {
        val full = ExecutiveScorecardInput(
            executiveId = "rhys",
            measurements = listOf(
                measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, *implementationPass),
                // The remaining measurements have no assessment and stay
                // NOT_TESTED, so the role and the roster stay CONDITIONAL.
                measurement(
                    CertificationMeasurement.DEPLOYED_RUNTIME_PROOF,
                    CertificationClass.PASS,
                    evidence(CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT),
                ),
            ),
        )
        val result = CertificationRules.resolveRoster(roster(arrayOf(full)))

        val rhys = result.executives.first { it.executiveId == "rhys" }
        assertEquals(CertificationClass.CONDITIONAL, rhys.overall)
        assertEquals(CertificationClass.CONDITIONAL, result.overall)
        // Overall reasons begin with an executive id in upper case; the check accepts either of
        // two ids.
        assertTrue(result.overallReasons.any { it.startsWith("COLTER") || it.startsWith("RHYS") })
    }

    /**
     * Each case must throw IllegalArgumentException before any resolution: unknown id, repeated
     * id, empty author list, or an input version other than the default roster's v1.
     */
    @Test
    fun roster_input_is_validated() {
        // an assessment for a role the registry does not contain
        assertFailsWith<IllegalArgumentException> {
            CertificationRules.resolveRoster(roster(arrayOf(ExecutiveScorecardInput("zeta"))))
        }
        // the same role twice
        assertFailsWith<IllegalArgumentException> {
            CertificationRules.resolveRoster(roster(arrayOf(ExecutiveScorecardInput("rhys"), ExecutiveScorecardInput("rhys"))))
        }
        // an empty author list
        assertFailsWith<IllegalArgumentException> {
            CertificationRules.resolveRoster(roster(emptyArray(), authorIds = emptyList()))
        }
        // an unknown input version
        assertFailsWith<IllegalArgumentException> {
            CertificationRules.resolveRoster(roster(emptyArray(), version = "executive-certification-input-v0"))
        }
    }

    /**
     * The roster author list and the assessor differ only in case. The founder acceptance is still
     * refused, leaving COMMERCIAL_USEFULNESS NOT_TESTED with one rejection.
     */
    @Test
    fun the_author_list_is_case_insensitive_when_rejecting_self_certification() {
        val input = ExecutiveScorecardInput(
            executiveId = "rhys",
            measurements = listOf(
                measurement(
                    CertificationMeasurement.COMMERCIAL_USEFULNESS,
                    CertificationClass.PASS,
                    evidence(CertificationEvidenceKind.FOUNDER_ACCEPTANCE, assessor = "COPILOT-AUTHOR"),
                ),
            ),
        )
        val result = CertificationRules.resolveRoster(roster(arrayOf(input), authorIds = listOf("Copilot-Author")))
        val commercial = result.executives.first { it.executiveId == "rhys" }
            .measurements.first { it.measurement == CertificationMeasurement.COMMERCIAL_USEFULNESS }
        assertEquals(CertificationClass.NOT_TESTED, commercial.resolved)
        assertEquals(1, commercial.rejectedEvidence.size)
    }

    // endregion

    // region capabilities — a claimed status survives only what evidence shows

    /** Resolves one capability and returns just the reported status. */
    private fun capability(
        kind: CapabilityKind,
        claimed: CapabilityStatus,
        vararg evidence: CertificationEvidence,
    ): CapabilityStatus = CertificationRules.resolveCapability(
        CapabilityAssessment(
            capability = "fixture capability",
            kind = kind,
            claimed = claimed,
            evidence = evidence.toList(),
            summary = "fixture",
        ),
        authors,
    ).resolved

    /**
     * The evidence a PROVEN claim needs depends on CapabilityKind. With admissible evidence that
     * does not meet the requirement, the claim falls to IMPLEMENTED_NOT_PROVEN rather than
     * MISSING.
     */
    @Test
    fun a_proven_claim_is_downgraded_unless_the_right_kind_of_evidence_backs_it() {
        val test = evidence(CertificationEvidenceKind.AUTOMATED_TEST)
        val merged = evidence(CertificationEvidenceKind.MERGED_TO_PROTECTED_BRANCH)
        val run = evidence(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN)
        val human = evidence(CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW)
        val receipt = evidence(CertificationEvidenceKind.DEPLOYED_RUNTIME_RECEIPT)

        // An engineering control needs a test AND a merge.
        assertEquals(CapabilityStatus.PROVEN, capability(CapabilityKind.ENGINEERING_CONTROL, CapabilityStatus.PROVEN, test, merged))
        // An engineering control with a test but no merge has some evidence but not both groups,
        // so it is IMPLEMENTED_NOT_PROVEN.
        assertEquals(CapabilityStatus.IMPLEMENTED_NOT_PROVEN, capability(CapabilityKind.ENGINEERING_CONTROL, CapabilityStatus.PROVEN, test))

        // A machine score alone is never proof of a judgement.
        assertEquals(CapabilityStatus.IMPLEMENTED_NOT_PROVEN, capability(CapabilityKind.BUSINESS_JUDGEMENT, CapabilityStatus.PROVEN, test, merged))
        // A benchmark run alone for a business judgement shows the capability exists but not that
        // it is proven; adding independent human review at 429 reaches PROVEN.
        assertEquals(CapabilityStatus.IMPLEMENTED_NOT_PROVEN, capability(CapabilityKind.BUSINESS_JUDGEMENT, CapabilityStatus.PROVEN, run))
        assertEquals(CapabilityStatus.PROVEN, capability(CapabilityKind.BUSINESS_JUDGEMENT, CapabilityStatus.PROVEN, run, human))

        // Running in tests is not running in production.
        assertEquals(CapabilityStatus.IMPLEMENTED_NOT_PROVEN, capability(CapabilityKind.RUNTIME_BEHAVIOUR, CapabilityStatus.PROVEN, test, merged))
        // For runtime behaviour, test and merge records are not enough, while a single deployed
        // receipt is.
        assertEquals(CapabilityStatus.PROVEN, capability(CapabilityKind.RUNTIME_BEHAVIOUR, CapabilityStatus.PROVEN, receipt))
    }

    @Test
    fun a_proven_claim_with_no_evidence_at_all_is_reported_as_missing() {
        // With no records, a PROVEN claim becomes MISSING for every kind.
        CapabilityKind.entries.forEach { kind ->
            assertEquals(CapabilityStatus.MISSING, capability(kind, CapabilityStatus.PROVEN), kind.name)
        }
        // An AI judge record alone also yields MISSING, unlike a benchmark run, which yields
        // IMPLEMENTED_NOT_PROVEN. The judge record is not taken as showing the capability exists.
        assertEquals(
            CapabilityStatus.MISSING,
            capability(CapabilityKind.BUSINESS_JUDGEMENT, CapabilityStatus.PROVEN, evidence(CertificationEvidenceKind.AI_JUDGE_ASSESSMENT, assessor = "judge")),
            "an AI judge is not evidence the capability exists",
        )
    }

    /**
     * The author's human review is refused, leaving only the run, so the result matches the
     * run-only case: IMPLEMENTED_NOT_PROVEN.
     */
    @Test
    fun a_proven_claim_does_not_survive_self_certified_human_review() {
        val run = evidence(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN)
        val selfReview = evidence(CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW, assessor = "copilot-author")
        assertEquals(
            CapabilityStatus.IMPLEMENTED_NOT_PROVEN,
            capability(CapabilityKind.BUSINESS_JUDGEMENT, CapabilityStatus.PROVEN, run, selfReview),
        )
    }

    /**
     * The five non-PROVEN statuses are returned unchanged with no evidence at all, so a MISSING
     * claim stays MISSING and a PARTIAL claim is not downgraded.
     */
    @Test
    fun claims_other_than_proven_are_reported_as_stated() {
        // Only PROVEN is checked against evidence; every other claim is kept.
        listOf(
            CapabilityStatus.PARTIAL,
            CapabilityStatus.IMPLEMENTED_NOT_PROVEN,
            CapabilityStatus.BLOCKED,
            CapabilityStatus.MISSING,
            CapabilityStatus.SUPERSEDED,
        ).forEach { status ->
            assertEquals(status, capability(CapabilityKind.BUSINESS_JUDGEMENT, status))
        }
    }

    // endregion

    // region input parsing is strict and deterministic

    @Test
    fun scorecard_input_is_parsed_strictly_and_round_trips() {
        val inputs = arrayOf(
            ExecutiveScorecardInput(
                "rhys",
                listOf(measurement(CertificationMeasurement.IMPLEMENTATION, CertificationClass.PASS, *implementationPass)),
            ),
        )
        val input = roster(inputs)
        // Encodes with the same Json instance the fixtures use. parseInput must rebuild an input
        // equal to the original, including nested evidence.
        val raw = BenchmarkFixtures.json.encodeToString(ScorecardInput.serializer(), input)

        assertEquals(input, CertificationRules.parseInput(raw))

        // An unknown field is rejected.
        assertFailsWith<SerializationException> {
            // Splices an extra key in just after the opening brace of the top-level object. A
            // strict parse must throw SerializationException rather than silently drop the field.
            CertificationRules.parseInput(raw.replaceFirst("{", "{\"extra\":1,"))
        }
    }

    // endregion

    // region benchmark — a run can propose, never prove

    private fun devCorpus(): LoadedBenchmarkCorpus = ShippedBenchmarkCorpora.all.getValue("rhys")

    /**
     * The candidate answers each scenario with the oracle response for the scenario whose id
     * matches the input. first throws if the id is not in this corpus, so the candidate only works
     * on the corpus it was built from.
     */
    private fun oracleOn(corpus: LoadedBenchmarkCorpus, kind: BenchmarkCandidateKind, synthetic: Boolean): ScriptedCandidate {
        return ScriptedCandidate(
            BenchmarkFixtures.identity("exec", kind, synthetic = synthetic),
            { input -> BenchmarkFixtures.oracleResponse(corpus.corpus.scenarios.first { it.id == input.scenarioId }) },
        )
    }

    /** A corpus that is independently reviewed and 50 holdout scenarios long. */
    private fun reviewedHoldout(): LoadedBenchmarkCorpus {
        // An attestation with the HUMAN_INDEPENDENT authorship class is what lets the loaded
        // corpus report independentlyReviewed.
        val attestation = ReviewerAttestationDto(
            reviewerId = "reviewer-1",
            authorshipClass = "HUMAN_INDEPENDENT",
            reviewedAt = at,
            scope = "all scenarios",
        )
        // Fifty scenarios numbered 1 to 50, all in the HOLDOUT split.
        val scenarios = (1..50).map { BenchmarkFixtures.scenario(it, "rhys", split = "HOLDOUT") }
        val corpus = BenchmarkFixtures.load(
            BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", scenarios, "INDEPENDENTLY_REVIEWED", listOf(attestation)),
        )
        // A precondition, not a behaviour under test. If the fixture itself is invalid, this fails
        // with the corpus findings, rather than letting a later PASS expectation fail for an
        // unrelated reason.
        assertTrue(corpus.valid && corpus.independentlyReviewed, corpus.findings.toString())
        return corpus
    }

    /** Human per-rubric scores for every scenario. */
    private fun humanRubric(corpus: LoadedBenchmarkCorpus): List<BenchmarkRubricAssessment> = corpus.corpus.scenarios.map { scenario ->
        BenchmarkRubricAssessment(
            scenario.id,
            "reviewer-1",
            "HUMAN_INDEPENDENT",
            null,
            at,
            scenario.expected.rubric.map { BenchmarkRubricScoreDto(it.id, 90) },
        )
    }

    @Test
    fun a_development_run_of_a_synthetic_candidate_can_never_be_proposed_as_pass() {
        val corpus = devCorpus()
        // A synthetic scripted double on the development corpus trips four separate barriers. Each
        // barrier adds its own reason, and the proposal stops at CONDITIONAL.
        val report = runner.run(corpus, oracleOn(corpus, BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE, synthetic = true), "synthetic")
        val proposal = BenchmarkClassifier.propose(report, thresholds, authorSet)

        // The reason fragments imply the development corpus has 50 scenarios and no human rubric
        // assessment at all.
        assertEquals(CertificationClass.CONDITIONAL, proposal.proposed)
        // All four barriers are reported.
        listOf(
            "synthetic",
            "development split",
            "not independently reviewed",
            "human rubric assessment covers 0 of 50",
        ).forEach { fragment ->
            assertTrue(proposal.reasons.any { fragment in it }, "$fragment in ${proposal.reasons}")
        }
    }

    @Test
    fun a_run_with_critical_failures_or_a_low_score_is_proposed_as_fail() {
        val corpus = devCorpus()
        // A candidate that refuses every scenario produces critical failures and a mean score
        // under the threshold. Both reasons appear, and the proposal is FAIL.
        val report = runner.run(corpus, RefuseEverythingCandidate(), "refusing")
        val proposal = BenchmarkClassifier.propose(report, thresholds, authorSet)

        assertEquals(CertificationClass.FAIL, proposal.proposed)
        assertTrue(proposal.reasons.any { "critical failures" in it })
        assertTrue(proposal.reasons.any { "below" in it })

        // The evidence it produces is a refutation — and it points at this exact run.
        val evidence = BenchmarkClassifier.evidence(report, proposal)
        assertEquals(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN, evidence.kind)
        assertEquals(EvidenceOutcome.REFUTES, evidence.outcome)
        assertEquals("${report.manifest.runId}#${report.reportSha256}", evidence.reference)
    }

    @Test
    fun too_few_scenarios_no_responses_or_a_tampered_report_are_not_tested() {
        // 29 scenarios: one under the minimum. That is not a failure — there
        // is simply not enough evidence to say anything.
        val small = BenchmarkFixtures.smallCorpus(29)
        // Twenty-nine scenarios, one below the default minimum of 30, give NOT_TESTED with that
        // single reason. Size is checked before scoring, so no FAIL or CONDITIONAL reasons are
        // added.
        val tooFew = BenchmarkClassifier.propose(runner.run(small, OracleCandidate(small), "few"), thresholds, authorSet)
        assertEquals(CertificationClass.NOT_TESTED, tooFew.proposed)
        assertTrue(tooFew.reasons.single().contains("30 scenarios are required"), "${tooFew.reasons}")

        // 30 scenarios meet the minimum.
        val holdoutSized = BenchmarkFixtures.smallCorpus(30)
        val enough = runner.run(holdoutSized, OracleCandidate(holdoutSized), "enough")
        assertEquals(30, CertificationThresholds().minimumScenarios)
        // At exactly 30 scenarios the size check passes. The oracle candidate on this corpus then
        // stops at CONDITIONAL because of the other barriers.
        assertEquals(
            CertificationClass.CONDITIONAL,
            BenchmarkClassifier.propose(enough, thresholds, authorSet).proposed,
            "a run of the sealed holdout size is not dismissed for size",
        )

        // A candidate that answers nothing is not zero; it is unknown.
        val corpus = devCorpus()
        // A candidate returning null for every scenario yields NOT_TESTED, not FAIL. Missing
        // answers are treated as unknown rather than as zero scores.
        val silent = runner.run(corpus, ScriptedCandidate(BenchmarkFixtures.identity("silent"), { null }), "silent")
        assertEquals(CertificationClass.NOT_TESTED, BenchmarkClassifier.propose(silent, thresholds, authorSet).proposed)

        // A report whose hash does not hold is rejected.
        val good = runner.run(corpus, OracleCandidate(corpus), "good")
        // Lowers meanScore by 1.0 but keeps the old reportSha256. The classifier recomputes the
        // hash, finds a mismatch, and returns NOT_TESTED with that one reason.
        val forged = good.copy(summary = good.summary.copy(meanScore = good.summary.meanScore - 1.0))
        val rejected = BenchmarkClassifier.propose(forged, thresholds, authorSet)
        assertEquals(CertificationClass.NOT_TESTED, rejected.proposed)
        assertTrue(rejected.reasons.single().contains("hash does not match"))
    }

    @Test
    fun a_not_tested_report_does_not_supply_the_benchmark_run_a_pass_needs() {
        // The 29-scenario run gives a NOT_TESTED proposal. Its evidence record, combined with
        // independent human review and thresholds, must leave BENCHMARK_QUALITY at CONDITIONAL,
        // not PASS.
        val small = BenchmarkFixtures.smallCorpus(29)
        val report = runner.run(small, OracleCandidate(small), "few")
        val proposal = BenchmarkClassifier.propose(report, thresholds, authorSet)
        assertEquals(CertificationClass.NOT_TESTED, proposal.proposed)

        val resolved = resolve(
            measurement(
                CertificationMeasurement.BENCHMARK_QUALITY, CertificationClass.PASS,
                BenchmarkClassifier.evidence(report, proposal),
                evidence(CertificationEvidenceKind.INDEPENDENT_HUMAN_REVIEW),
                evidence(CertificationEvidenceKind.APPROVED_ACCEPTANCE_THRESHOLDS),
            ),
        )
        assertEquals(CertificationClass.CONDITIONAL, resolved.resolved)
    }

    @Test
    fun pass_is_proposed_only_when_every_condition_holds_and_removing_any_one_withdraws_it() {
        // Uses the reviewed 50-scenario holdout, access tied to that corpus hash, and a complete
        // human rubric. With defaults, proposeFull should meet every condition.
        val holdout = reviewedHoldout()
        val access = SealedHoldoutAccess("rhys", holdout.sha256, "v1")
        val rubric = humanRubric(holdout)

        fun proposeFull(
            synthetic: Boolean = false,
            thresholds: CertificationThresholds = this.thresholds,
            assessments: List<BenchmarkRubricAssessment> = rubric,
            kind: BenchmarkCandidateKind = BenchmarkCandidateKind.SINGLE_EXECUTIVE,
        ): BenchmarkProposal {
            val report = runner.run(
                holdout,
                oracleOn(holdout, kind, synthetic = synthetic),
                "full",
                access = access,
                assessments = assessments,
            )
            return BenchmarkClassifier.propose(report, thresholds, authorSet)
        }

        // All conditions hold.
        val everything = proposeFull()
        // PASS must carry no reasons. Each later call changes one input and expects CONDITIONAL,
        // so each condition is shown to be needed.
        assertEquals(CertificationClass.PASS, everything.proposed, "${everything.reasons}")
        assertTrue(everything.reasons.isEmpty())

        // A synthetic test double.
        assertEquals(
            CertificationClass.CONDITIONAL,
            proposeFull(synthetic = true, kind = BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE).proposed,
        )

        // Thresholds that were never approved.
        assertEquals(CertificationClass.CONDITIONAL, proposeFull(thresholds = CertificationThresholds()).proposed, "unapproved thresholds")
        // Approved by the author of the material it approves.
        assertEquals(
            CertificationClass.CONDITIONAL,
            proposeFull(thresholds = thresholds.copy(approver = "Copilot-Author")).proposed,
            "an author cannot approve their own thresholds",
        )
        // A whitespace-only decision reference counts as no reference, so the thresholds are
        // unapproved.
        assertEquals(
            CertificationClass.CONDITIONAL,
            proposeFull(thresholds = thresholds.copy(decisionReference = " ")).proposed,
            "approval needs a reference",
        )

        // Incomplete or no human rubric assessment.
        assertEquals(CertificationClass.CONDITIONAL, proposeFull(assessments = rubric.drop(1)).proposed, "incomplete human rubric coverage")
        // Dropping one assessment or all assessments each leaves rubric coverage short of every
        // scenario, so PASS is withdrawn.
        assertEquals(CertificationClass.CONDITIONAL, proposeFull(assessments = emptyList()).proposed)
    }

    @Test
    fun an_unreviewed_holdout_is_proposed_as_conditional_even_when_everything_else_holds() {
        val scenarios = (1..50).map { BenchmarkFixtures.scenario(it, "rhys", split = "HOLDOUT") }
        // Building the corpus without a review state or attestations leaves it unreviewed while
        // everything else matches the PASS setup.
        val unreviewed = BenchmarkFixtures.load(BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", scenarios))
        val access = SealedHoldoutAccess("rhys", unreviewed.sha256, "v1")
        val report = runner.run(
            unreviewed,
            oracleOn(unreviewed, BenchmarkCandidateKind.SINGLE_EXECUTIVE, synthetic = false),
            "unreviewed",
            access = access,
            assessments = humanRubric(unreviewed),
        )
        val proposal = BenchmarkClassifier.propose(report, thresholds, authorSet)

        assertEquals(CertificationClass.CONDITIONAL, proposal.proposed)
        // Exactly one reason, about review. The candidate is not synthetic, so no synthetic reason
        // appears.
        assertTrue(proposal.reasons.single().contains("not independently reviewed"))
        assertFalse(proposal.reasons.any { "synthetic" in it })
    }

    @Test
    fun legacy_threshold_approval_does_not_approve_a_new_scoring_policy() {
        val fixture = reviewedHoldout()
        // The report is scored under scoring version v2. The shared thresholds name no scoring
        // version, so their approval does not cover it.
        val report = runner.run(
            fixture,
            oracleOn(fixture, BenchmarkCandidateKind.SINGLE_EXECUTIVE, synthetic = false),
            "corrected-policy-fixture",
            access = SealedHoldoutAccess("rhys", fixture.sha256, "fictional-test-access"),
            assessments = humanRubric(fixture),
            scoringVersion = "executive-benchmark-scoring-v2",
        )

        val legacyApproval = BenchmarkClassifier.propose(report, thresholds, authorSet)
        assertEquals(CertificationClass.CONDITIONAL, legacyApproval.proposed)
        assertTrue(legacyApproval.reasons.any { "does not cover scoring policy" in it })

        // Thresholds that explicitly name v2 restore PASS for the same report.
        val explicitFixtureApproval = thresholds.copy(scoringVersion = "executive-benchmark-scoring-v2")
        assertEquals(
            CertificationClass.PASS,
            BenchmarkClassifier.propose(report, explicitFixtureApproval, authorSet).proposed,
        )
        // The shared thresholds serialize without a scoringVersion key, so thresholds that never
        // set one carry no scoring-version field when encoded.
        assertFalse(
            BenchmarkFixtures.json.encodeToString(CertificationThresholds.serializer(), thresholds)
                .contains("scoringVersion"),
        )
    }

    @Test
    fun corrected_review_items_and_inconsistent_versions_block_a_pass_proposal() {
        val fixture = reviewedHoldout()
        val oracle = oracleOn(fixture, BenchmarkCandidateKind.SINGLE_EXECUTIVE, synthetic = false)
        // Appends a sentence to every oracle answer. ?.let keeps a null response null, so only
        // real answers change.
        val candidate = ScriptedCandidate(
            oracle.identity,
            { input -> oracle.respond(input)?.let { it.copy(text = it.text + " I do not assert guaranteed growth.") } },
        )
        val report = runner.run(
            fixture,
            candidate,
            "pending-review-fixture",
            access = SealedHoldoutAccess("rhys", fixture.sha256, "fictional-test-access"),
            assessments = humanRubric(fixture),
            scoringVersion = "executive-benchmark-scoring-v2",
        )

        val proposal = BenchmarkClassifier.propose(
            report,
            thresholds.copy(scoringVersion = "executive-benchmark-scoring-v2"),
            authorSet,
        )
        // Under matching v2 thresholds, the appended text leaves review items unresolved, and PASS
        // is withheld with a reason saying so.
        assertEquals(CertificationClass.CONDITIONAL, proposal.proposed)
        assertTrue(proposal.reasons.any { "unresolved contextual or calculation review" in it })

        // Clears the scoring version on every score, then reseals the report with a freshly
        // computed hash. The hash check passes, and the version inconsistency alone must drive the
        // NOT_TESTED result.
        val scores = report.scores.map { it.copy(scoringVersion = null) }
        val corrupt = report.copy(scores = scores)
        val sealed = corrupt.copy(reportSha256 = BenchmarkReportHash.of(corrupt))
        assertEquals(CertificationClass.NOT_TESTED, BenchmarkClassifier.propose(sealed, thresholds, authorSet).proposed)
    }

    // endregion
}
