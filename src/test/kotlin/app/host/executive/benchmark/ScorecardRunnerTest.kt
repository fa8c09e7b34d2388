/*
 * Exercises the step that turns benchmark report files into certification evidence, and the
 * Markdown rendering of the result. Each test builds a ScorecardInput with the input helper, then
 * passes it to ScorecardRunner.checkReports along with a readReport lambda that stands in for file
 * access. Most tests then resolve the rewritten input with CertificationRules.resolveRoster and
 * render it with ScorecardMarkdown.render, always in that order. One report, produced by
 * refusingReport from the shipped rhys corpus, is shared by the report tests. The final test runs
 * only when environment variables are set, and writes real output files.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScorecardRunnerTest {
    /**
     * Used as generatedAt and recordedAt in every fixture, so inputs built twice carry the same
     * timestamp text.
     */
    private val at = "2026-10-10T00:00:00Z"
    /**
     * Author set given to resolveMeasurement. The fixture evidence in assessmentWith is recorded
     * by "independent-reviewer", which is not in this set.
     */
    private val authors = setOf("copilot-author")
    /**
     * Default thresholds. The same instance goes to checkReports and to render, so both judge the
     * report by the same limits.
     */
    private val thresholds = CertificationThresholds()
    /**
     * The clock is pinned to BenchmarkFixtures.fixedNow, so each refusingReport call produces a
     * report stamped with the same time.
     */
    private val runner = BenchmarkRunner { BenchmarkFixtures.fixedNow }

    /**
     * Used only by the file-writing test for scorecard.json. encodeDefaults also writes properties
     * that still hold their default values.
     */
    private val prettyJson =
        Json {
            prettyPrint = true
            encodeDefaults = true
        }

    /** A real report file (Rhys scored by the refusing candidate) and its serialized form. */
    private fun refusingReport(): Pair<BenchmarkRunReport, String> {
        // getValue throws if the shipped corpora have no "rhys" entry. The tests below rely on
        // this refusing candidate's report supporting FAIL.
        val report =
            runner.run(
                corpus = ShippedBenchmarkCorpora.all.getValue("rhys"),
                candidate = RefuseEverythingCandidate(),
                runId = "refusing",
            )
        // The raw text is encoded with BenchmarkFixtures.json, the same form readReport hands back
        // to checkReports. The tamper test edits this text directly.
        return report to BenchmarkFixtures.json.encodeToString(BenchmarkRunReport.serializer(), report)
    }

    /**
     * Builds evidence that points at a report file. The text after the "report-file:" prefix is
     * the path that checkReports passes to readReport, as the first test asserts.
     */
    private fun reportEvidence(path: String) =
        CertificationEvidence(
            kind = CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN,
            reference = "report-file:$path",
            recordedBy = "copilot-author",
            recordedAt = at,
            outcome = EvidenceOutcome.REFUTES,
        )

    /**
     * Builds a single-executive, single-measurement input. The vararg evidence becomes that
     * measurement's evidence list, so each test varies only the executive, measurement, proposed
     * class and evidence.
     */
    private fun input(
        executiveId: String,
        measurement: CertificationMeasurement,
        proposed: CertificationClass,
        vararg evidence: CertificationEvidence,
    ) = ScorecardInput(
        generatedAt = at,
        subjectCommit = "abc123",
        authorIds = listOf("Copilot-Author"),
        executives =
            listOf(
                ExecutiveScorecardInput(
                    executiveId = executiveId,
                    measurements =
                        listOf(
                            MeasurementAssessment(
                                measurement = measurement,
                                proposed = proposed,
                                evidence = evidence.toList(),
                                summary = "fixture summary",
                            ),
                        ),
                ),
            ),
    )

    @Test
    fun `a report file reference is replaced by evidence derived from the report`() {
        val (report, raw) = refusingReport()

        // The readReport lambda asserts that the path is taken from after the prefix and returns
        // the pre-encoded report text.
        val built =
            ScorecardRunner.checkReports(
                input =
                    input(
                        executiveId = "rhys",
                        measurement = CertificationMeasurement.BENCHMARK_QUALITY,
                        proposed = CertificationClass.FAIL,
                        reportEvidence("/runs/a.json"),
                    ),
                thresholds = thresholds,
                readReport = { path ->
                    assertEquals("/runs/a.json", path)
                    raw
                },
            )

        // The report-file entry is replaced in place. single() also proves that no extra evidence
        // was added next to it.
        val derived = built.input.executives.single().measurements.single().evidence.single()
        // The derived reference is the run id and the report hash joined by '#', for example
        // "refusing#<sha>".
        assertEquals("${report.manifest.runId}#${report.reportSha256}", derived.reference)
        assertEquals(EvidenceOutcome.REFUTES, derived.outcome)
        assertEquals(CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN, derived.kind)
        // One checked entry for the one report-file reference. Its proposal keeps the FAIL that
        // was stated in the input.
        assertEquals(1, built.checked.size)
        assertEquals(CertificationClass.FAIL, built.checked.single().proposal.proposed)

        // The rewritten input resolves through the pass rules.
        val rhys = CertificationRules.resolveRoster(built.input).executives.single { it.executiveId == "rhys" }
        assertEquals(CertificationClass.FAIL, rhys.measurements.single { it.measurement == CertificationMeasurement.BENCHMARK_QUALITY }.resolved)
        assertEquals(CertificationClass.FAIL, rhys.overall)
    }

    @Test
    fun `a stated class the report does not support stops the run`() {
        // Same report as above. Only the stated class changes, to one above what the report
        // supports.
        val (_, raw) = refusingReport()

        val failure =
            assertFailsWith<IllegalArgumentException> {
                ScorecardRunner.checkReports(
                    input =
                        input(
                            executiveId = "rhys",
                            measurement = CertificationMeasurement.BENCHMARK_QUALITY,
                            // The report is a FAIL; claiming CONDITIONAL overstates it.
                            proposed = CertificationClass.CONDITIONAL,
                            reportEvidence("/runs/a.json"),
                        ),
                    thresholds = thresholds,
                    readReport = { raw },
                )
            }

        // The failure message is expected to name the class that the report does support.
        assertTrue((failure.message ?: "").contains("supports FAIL"), failure.message)
    }

    @Test
    fun `a tampered report is refused because its hash no longer matches`() {
        val (report, raw) = refusingReport()
        // Guards the test: if the hash were absent from the raw text, replace would change nothing
        // and the tamper would go unchecked.
        assertTrue(raw.contains(report.reportSha256))
        // Every copy of the hash is swapped for a string of the same length, so only the content
        // differs and the stored hash no longer matches the report.
        val tampered = raw.replace(report.reportSha256, "0".repeat(64))

        val failure =
            assertFailsWith<IllegalArgumentException> {
                ScorecardRunner.checkReports(
                    input =
                        input(
                            executiveId = "rhys",
                            measurement = CertificationMeasurement.BENCHMARK_QUALITY,
                            proposed = CertificationClass.FAIL,
                            reportEvidence("/runs/a.json"),
                        ),
                    thresholds = thresholds,
                    readReport = { tampered },
                )
            }

        // A report whose hash does not match is treated as giving no result, so the message is
        // expected to mention NOT_TESTED.
        assertTrue((failure.message ?: "").contains("NOT_TESTED"), failure.message)
    }

    @Test
    fun `a report for another executive is refused`() {
        // The report itself is valid. Only the executive it is filed under is wrong.
        val (_, raw) = refusingReport()

        val failure =
            assertFailsWith<IllegalArgumentException> {
                ScorecardRunner.checkReports(
                    // The roster is Axiom's, but the report is Rhys's.
                    input =
                        input(
                            executiveId = "axiom",
                            measurement = CertificationMeasurement.BENCHMARK_QUALITY,
                            proposed = CertificationClass.FAIL,
                            reportEvidence("/runs/a.json"),
                        ),
                    thresholds = thresholds,
                    readReport = { raw },
                )
            }

        // The message is expected to name the executive the report actually belongs to.
        assertTrue((failure.message ?: "").contains("belongs to rhys"), failure.message)
    }

    @Test
    fun `a report file is only accepted as benchmark quality evidence`() {
        // A valid report attached to a measurement other than BENCHMARK_QUALITY.
        val (_, raw) = refusingReport()

        val failure =
            assertFailsWith<IllegalArgumentException> {
                ScorecardRunner.checkReports(
                    input =
                        input(
                            executiveId = "rhys",
                            measurement = CertificationMeasurement.IMPLEMENTATION,
                            proposed = CertificationClass.CONDITIONAL,
                            reportEvidence("/runs/a.json"),
                        ),
                    thresholds = thresholds,
                    readReport = { raw },
                )
            }

        assertTrue((failure.message ?: "").contains("benchmark quality"), failure.message)
    }

    @Test
    fun `an input with no report file passes through untouched`() {
        // Evidence of a non-report kind, built positionally as kind, reference, recordedBy,
        // recordedAt.
        val plain =
            input(
                executiveId = "rhys",
                measurement = CertificationMeasurement.SECURITY,
                proposed = CertificationClass.CONDITIONAL,
                CertificationEvidence(CertificationEvidenceKind.AUTOMATED_TEST, "tests", "copilot-author", at),
            )

        // readReport throws if called, so the test also proves that no file read happens when no
        // reference uses the report-file form.
        val built =
            ScorecardRunner.checkReports(
                input = plain,
                thresholds = thresholds,
                readReport = { error("no file should be read") },
            )

        // The whole input is compared with assertEquals, and no checked entries are recorded.
        assertEquals(plain, built.input)
        assertTrue(built.checked.isEmpty())
    }

    @Test
    fun `the markdown names every registry role quotes the pass rules and stays plain ascii`() {
        // Builds the same FAIL roster as the first test, so the render sees one checked report.
        val (_, raw) = refusingReport()
        val built =
            ScorecardRunner.checkReports(
                input =
                    input(
                        executiveId = "rhys",
                        measurement = CertificationMeasurement.BENCHMARK_QUALITY,
                        proposed = CertificationClass.FAIL,
                        reportEvidence("/runs/a.json"),
                    ),
                thresholds = thresholds,
                readReport = { raw },
            )
        val roster = CertificationRules.resolveRoster(built.input)

        val markdown = ScorecardMarkdown.render(roster, built, thresholds)

        // Every Executive in the registry appears by role, so a role can never
        // be silently omitted from the Scorecard.
        CanonicalExecutiveRuntimeRegistry.definitions.forEach { role ->
            assertTrue(
                markdown.contains(role.manifest.id.uppercase()),
                "${role.manifest.id} is missing",
            )
        }
        assertTrue(markdown.contains("Overall roster: **FAIL**"))
        // With only rhys at FAIL and nothing else supplied, no executive passes. The renderer is
        // expected to say so in words.
        assertTrue(markdown.contains("No Executive has an overall PASS"))
        assertTrue(markdown.contains("split DEV"))
        // Every proposal that fed the roster is visible by its reference.
        assertTrue(markdown.contains(built.checked.single().reference))

        // The rules are quoted as written.
        CertificationMeasurement.entries.forEach { measurement ->
            CertificationRules.requirementsForPass(measurement).forEach { group ->
                assertTrue(markdown.contains(group), "$measurement rule $group is not quoted")
            }
        }

        // Plain ASCII: no em or en dashes.
        assertFalse(
            markdown.any { it == '\u2014' || it == '\u2013' },
            "no em or en dashes",
        )
        // This check already excludes the two dashes. The separate check above gives a clearer
        // failure message for them.
        assertTrue(markdown.all { it.code < 128 }, "ASCII only")
    }

    @Test
    fun `a roster with no evidence is rendered as not tested and never as a pass`() {
        // No executives and no subject commit: the smallest input checkReports accepts here.
        val empty =
            ScorecardInput(
                generatedAt = at,
                subjectCommit = null,
                authorIds = listOf("Copilot-Author"),
                executives = emptyList(),
            )
        val built =
            ScorecardRunner.checkReports(
                input = empty,
                thresholds = thresholds,
                readReport = { error("no file should be read") },
            )
        val roster = CertificationRules.resolveRoster(built.input)

        val markdown = ScorecardMarkdown.render(roster, built, thresholds)

        // With no evidence at all, the roster resolves to NOT_TESTED, and the Markdown must not
        // show a bolded PASS anywhere.
        assertEquals(CertificationClass.NOT_TESTED, roster.overall)
        assertTrue(markdown.contains("Overall roster: **NOT_TESTED**"))
        assertTrue(markdown.contains("No benchmark report file was supplied."))
        assertFalse(markdown.contains("**PASS**"))
    }

    /**
     * Each pass group is a string of kind names joined by " or ". Taking the first name gives one
     * kind per group, each with its own "ref-<index>" reference. valueOf throws if a quoted name
     * is not a CertificationEvidenceKind.
     */
    @Test
    fun `the markdown names a passing role instead of claiming that none pass`() {
        // A roster where every measurement carries the first kind of each PASS group.
        val measurements =
            CertificationMeasurement.entries.map { measurement ->
                MeasurementAssessment(
                    measurement = measurement,
                    proposed = CertificationClass.PASS,
                    evidence =
                        CertificationRules
                            .requirementsForPass(measurement)
                            .map { group -> CertificationEvidenceKind.valueOf(group.split(" or ").first()) }
                            .mapIndexed { index, kind ->
                                CertificationEvidence(kind, "ref-$index", "independent-reviewer", at)
                            },
                    summary = "fixture summary",
                )
            }
        // rhys is the only executive, and every measurement proposes PASS with satisfying
        // evidence.
        val passing =
            ScorecardInput(
                generatedAt = at,
                subjectCommit = "abc123",
                authorIds = listOf("Copilot-Author"),
                executives =
                    listOf(
                        ExecutiveScorecardInput(executiveId = "rhys", measurements = measurements),
                    ),
            )
        // readReport is passed as a trailing lambda. It throws because no evidence here uses the
        // report-file form.
        val built = ScorecardRunner.checkReports(passing, thresholds) { error("no file should be read") }
        val roster = CertificationRules.resolveRoster(built.input)

        val markdown = ScorecardMarkdown.render(roster, built, thresholds)

        assertEquals(CertificationClass.PASS, roster.executives.single { it.executiveId == "rhys" }.overall)
        // The renderer is expected to list the passing role by its upper-case id instead of the
        // "none pass" sentence.
        assertTrue(markdown.contains("Overall PASS: RHYS"))
        assertFalse(markdown.contains("No Executive has an overall PASS"))
    }

    /**
     * The quoted groups are parsed back into kinds, so this test also fails if a quote is not an
     * exact list of enum names.
     */
    @Test
    fun `the pass requirements quoted in reports match what the resolver enforces`() {
        // The renderer quotes requirementsForPass verbatim; this checks those
        // quotes against the resolver. Build minimal evidence straight from the
        // quoted groups and check both directions.
        CertificationMeasurement.entries.forEach { measurement ->
            val groups = CertificationRules.requirementsForPass(measurement)
                .map { group -> group.split(" or ").map { CertificationEvidenceKind.valueOf(it) } }

            // Exactly one kind from every group is enough to earn PASS.
            val satisfying = groups.map { it.first() }
            // For example, groups ["A or B", "C"] give satisfying = [A, C], which must resolve to
            // PASS.
            assertEquals(
                CertificationClass.PASS,
                CertificationRules.resolveMeasurement(assessmentWith(measurement, satisfying), authors).resolved,
                "$measurement with one kind from every group",
            )

            // Each kind of group index takes that slot in turn. Continuing the example, [B, C]
            // must also be PASS.
            groups.forEachIndexed { index, group ->
                // Any alternative in a group is accepted...
                group.forEach { kind ->
                    val alternative = satisfying.toMutableList().also { it[index] = kind }
                    assertEquals(
                        CertificationClass.PASS,
                        CertificationRules.resolveMeasurement(assessmentWith(measurement, alternative), authors).resolved,
                        "$measurement with $kind in group $index",
                    )
                }
                // ...dropping a group loses PASS, and a kind outside the group never stands in for it.
                val withoutGroup = satisfying.filterIndexed { i, _ -> i != index }
                // Removing one slot leaves the other groups' evidence. With the example, dropping
                // index 0 leaves [C], which must be CONDITIONAL. A single-group measurement is
                // left with no evidence, which must be NOT_TESTED.
                assertEquals(
                    if (withoutGroup.isEmpty()) CertificationClass.NOT_TESTED else CertificationClass.CONDITIONAL,
                    CertificationRules.resolveMeasurement(assessmentWith(measurement, withoutGroup), authors).resolved,
                    "$measurement missing group $index",
                )
                // Every kind outside the group is tried in that slot, including kinds from other
                // groups, which then appear twice. None of these may reach PASS.
                CertificationEvidenceKind.entries.filterNot { it in group }.forEach { bogus ->
                    val wrongGroup = satisfying.toMutableList().also { it[index] = bogus }
                    assertTrue(
                        CertificationRules.resolveMeasurement(assessmentWith(measurement, wrongGroup), authors).resolved !=
                            CertificationClass.PASS,
                        "$measurement must not accept $bogus for group $index",
                    )
                }
            }
        }
    }

    /**
     * Every proposal here is PASS. The recorder is outside authors, and each evidence item gets a
     * distinct "ref-<index>" reference.
     */
    private fun assessmentWith(
        measurement: CertificationMeasurement,
        kinds: List<CertificationEvidenceKind>,
    ) = MeasurementAssessment(
        measurement = measurement,
        proposed = CertificationClass.PASS,
        evidence =
            kinds.mapIndexed { index, kind ->
                CertificationEvidence(
                    kind = kind,
                    reference = "ref-$index",
                    recordedBy = "independent-reviewer",
                    recordedAt = at,
                )
            },
        summary = "fixture summary",
    )

    /**
     * Turns the recorded input and the report files it references into
     * `SCORECARD.md` and `scorecard.json`. Without an input file the test is
     * skipped; to build the populated scorecard, point COLTER_SCORECARD_INPUT
     * at a JSON file shaped like [ScorecardInput] and COLTER_SCORECARD_OUT at
     * a directory.
     */
    @Test
    fun `builds the populated scorecard when an input file is supplied`() {
        // When the variable is unset or blank, assumeTrue skips the test instead of failing it.
        val inputPath = System.getenv("COLTER_SCORECARD_INPUT")
        Assumptions.assumeTrue(
            !inputPath.isNullOrBlank(),
            "set COLTER_SCORECARD_INPUT and COLTER_SCORECARD_OUT to build the populated scorecard",
        )
        // The output directory is required only once the input is present. requireNotNull throws
        // IllegalArgumentException with this message if it is missing.
        val out = File(requireNotNull(System.getenv("COLTER_SCORECARD_OUT")) { "COLTER_SCORECARD_OUT is required" })

        // Here readReport reads the real file at each referenced path, so a missing file or a
        // report check failure stops the build before anything is written.
        val built =
            ScorecardRunner.checkReports(
                input = CertificationRules.parseInput(requireNotNull(inputPath).let { File(it) }.readText()),
                thresholds = thresholds,
                readReport = { path -> File(path).readText() },
            )
        val roster = CertificationRules.resolveRoster(built.input)

        // Creates the output directory before either file is written.
        out.mkdirs()
        // The JSON holds the resolved roster, pretty-printed, with a trailing newline.
        File(out, "scorecard.json").writeText(
            prettyJson.encodeToString(RosterScorecard.serializer(), roster) + "\n",
        )
        // The Markdown is rendered from the same roster and checked reports that produced the
        // JSON.
        File(out, "SCORECARD.md").writeText(ScorecardMarkdown.render(roster, built, thresholds))
    }
}
