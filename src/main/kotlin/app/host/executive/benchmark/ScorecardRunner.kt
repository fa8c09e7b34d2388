package app.host.executive.benchmark

import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Checks the benchmark reports referenced by a scorecard and binds their evidence to the input.
 *
 * A scorecard input may replace an opaque evidence reference with `report-file:<path>`. The runner
 * reads the report, recomputes the proposal, and replaces the reference with the evidence derived
 * from that report.
 *
 * The stated proposal must equal the recomputed one: a mismatch is a contradiction and invalidates the
 * whole scorecard.
 */
object ScorecardRunner {

    const val REPORT_FILE_PREFIX = "report-file:"

    /** A report that was checked and bound. */
    data class CheckedReport(
        val executiveId: String,
        val reference: String,
        val proposal: BenchmarkProposal,
        val candidateLabel: String,
        val modelId: String,
        val split: String,
        val scenarios: Int,
        val meanScore: Double,
        val scenariosWithCritical: Int,
        val numericAccuracy: Double?,
    )

    data class Built(val input: ScorecardInput, val checked: List<CheckedReport>)

    /** An unknown field is refused, not dropped. */
    private val reportJson: Json = Json { ignoreUnknownKeys = false }

    /**
     * Checks each `report-file:` evidence against [thresholds] and replaces it with the evidence
     * derived from the report.
     */
    fun checkReports(
        input: ScorecardInput,
        thresholds: CertificationThresholds,
        readReport: (String) -> String,
    ): Built {
        // Author ids are lowercased with the root locale so that matching does not depend on the
        // default locale; the classifier receives this normalized set.
        val monitored = input.authorIds.map { it.lowercase(Locale.ROOT) }.toSet()
        val checked = mutableListOf<CheckedReport>()

        val executives = input.executives.map executive@{ executive ->
            val measurements = executive.measurements.map { assessment ->
                val files = assessment.evidence.filter { it.reference.startsWith(REPORT_FILE_PREFIX) }
                // An assessment with no report-file evidence is kept unchanged, with its opaque
                // references left as they are.
                if (files.isEmpty()) return@map assessment
                val who = executive.executiveId
                require(assessment.measurement == CertificationMeasurement.BENCHMARK_QUALITY) {
                    "$who: a report file is only valid as benchmark quality evidence"
                }
                // Two report files on one assessment are refused rather than merged, so each
                // assessment binds at most one report.
                require(files.size == 1) { "$who: exactly one report file is expected" }
                val path = files.single().reference.removePrefix(REPORT_FILE_PREFIX)
                val report = reportJson.decodeFromString(BenchmarkRunReport.serializer(), readReport(path))
                // A report whose manifest names another executive is refused, so one executive's
                // report cannot stand as another's evidence.
                require(report.manifest.executiveId == who) {
                    "$who: the report at $path belongs to ${report.manifest.executiveId}"
                }

                val proposal = BenchmarkClassifier.propose(report, thresholds, monitored)
                // A stated proposal that differs from the recomputed one throws, which aborts the
                // whole run rather than dropping this assessment.
                require(proposal.proposed == assessment.proposed) {
                    "$who: the input states ${assessment.proposed} but the report supports ${proposal.proposed}: " +
                        proposal.reasons
                }

                val derived = BenchmarkClassifier.evidence(report, proposal)
                checked.add(
                    CheckedReport(
                        executiveId = who,
                        reference = derived.reference,
                        proposal = proposal,
                        candidateLabel = report.manifest.candidate.displayName,
                        modelId = report.manifest.candidate.modelOrSourceId,
                        split = report.manifest.split,
                        scenarios = report.summary.scenarios,
                        meanScore = report.summary.meanScore,
                        scenariosWithCritical = report.summary.scenariosWithCritical,
                        numericAccuracy = report.summary.numericAccuracy,
                    )
                )
                // The file reference is removed by identity, not equality, so only that entry is
                // replaced; the derived evidence is appended at the end of the list.
                assessment.copy(evidence = assessment.evidence.filterNot { it === files.single() } + derived)
            }
            executive.copy(measurements = measurements)
        }
        // Checked reports are listed in executive order, then measurement order.
        return Built(input.copy(executives = executives), checked)
    }
}

/**
 * Builds `SCORECARD.md` and `scorecard.json` from the recorded input at COLTER_SCORECARD_INPUT
 * (a JSON [ScorecardInput]) and the report files it references, into the folder
 * COLTER_SCORECARD_OUT. Run with `mvn -q compile exec:java -Dexec.mainClass=...ScorecardRunnerMain`.
 */
object ScorecardRunnerMain {
    private val prettyJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val inputPath = System.getenv("COLTER_SCORECARD_INPUT")
        require(!inputPath.isNullOrBlank()) { "set COLTER_SCORECARD_INPUT to a scorecard input JSON file" }
        val out = File(requireNotNull(System.getenv("COLTER_SCORECARD_OUT")) { "COLTER_SCORECARD_OUT is required" })
        val thresholds = CertificationThresholds()
        val built = ScorecardRunner.checkReports(
            input = CertificationRules.parseInput(File(inputPath).readText()),
            thresholds = thresholds,
            readReport = { path -> File(path).readText() },
        )
        val roster = CertificationRules.resolveRoster(built.input)
        out.mkdirs()
        File(out, "scorecard.json").writeText(prettyJson.encodeToString(RosterScorecard.serializer(), roster) + "\n")
        File(out, "SCORECARD.md").writeText(ScorecardMarkdown.render(roster, built, thresholds))
        println("Scorecard written to ${out.absolutePath}: overall ${roster.overall}, ${built.checked.size} report(s) checked")
    }
}
