/*
 * Builds one Markdown scorecard as a string from a roster scorecard, the benchmark reports that
 * were checked, and the proposed thresholds. render appends sections to a fresh StringBuilder in a
 * fixed order: header and reading notes, overall roster result, a table of resolved classes per
 * Executive, the evidence and reasons behind each measurement, the checked reports and their
 * references, the thresholds, the PASS requirements from CertificationRules, and the scorecard's
 * caveats. Two private extensions supply display titles and percentage text. No state is kept
 * between calls.
 */
package app.host.executive.benchmark

import java.util.Locale

/**
 * A person can open one file and know exactly where the Executive stands: the class
 * for each measurement, the evidence behind it, and what is still missing. The text
 * never claims more than the classes say, and it states the outstanding gaps rather
 * than burying them.
 */
object ScorecardMarkdown {

    fun render(
        scorecard: RosterScorecard,
        built: ScorecardRunner.Built,
        thresholds: CertificationThresholds,
    ): String {
        val out = StringBuilder()
        out.appendLine("# Executive certification scorecard")
        out.appendLine()
        out.appendLine("Generated ${scorecard.generatedAt} for commit ${scorecard.subjectCommit ?: "not recorded"}.")
        out.appendLine()
        out.appendLine("## Read this first")
        out.appendLine("- This scorecard records evidence. It does not create evidence and it does not replace independent approval.")
        // Executive ids are uppercased with Locale.ROOT so the output does not change with the
        // machine's default locale; the same applies to every uppercased id below.
        val passing = scorecard.executives.filter { it.overall == CertificationClass.PASS }
            .map { it.executiveId.uppercase(Locale.ROOT) }
        if (passing.isEmpty()) {
            out.appendLine(
                "- No Executive has an overall PASS. A PASS needs evidence the build team cannot supply for itself: " +
                    "an independent human review of the benchmark, a human security review, a deployed runtime receipt " +
                    "and acceptance by the Founder or an independent reviewer.",
            )
        } else {
            out.appendLine("- Overall PASS: ${passing.joinToString(", ")}. Every other Executive is below PASS.")
        }
        out.appendLine("- Five measurements are kept apart. A strong result on one never lifts another.")
        out.appendLine("- NOT_TESTED means nobody has produced valid evidence. It is not a good result and it is not a bad result.")
        // This note appears when at least one checked report's split is anything other than the
        // exact text "HOLDOUT"; the comparison is case-sensitive.
        if (built.checked.any { it.split != "HOLDOUT" }) {
            out.appendLine(
                "- Some benchmark reports come from development scenarios (split DEV). Those can show a failure but " +
                    "can never support a PASS, and they describe only the candidate and model named in the report.",
            )
        }
        out.appendLine()
        out.appendLine("## Result")
        // Counts render as "KEY value" pairs in the map's iteration order, so a map of PASS to 1
        // and NOT_TESTED to 4 gives "(PASS 1, NOT_TESTED 4)".
        out.appendLine(
            "Overall roster: **${scorecard.overall}** (${scorecard.counts.entries.joinToString(", ") { "${it.key} ${it.value}" }}).",
        )
        out.appendLine()

        out.appendLine(
            "| Executive | Overall | " +
                CertificationMeasurement.entries.joinToString(" | ") { it.title() } + " |",
        )
        // The separator row has two fixed columns plus one per measurement entry, matching the
        // header built from the same entries.
        out.appendLine("|---|---|" + CertificationMeasurement.entries.joinToString("|") { "---" } + "|")
        for (executive in scorecard.executives) {
            // Cells follow CertificationMeasurement.entries order rather than the Executive's own
            // list order. single throws if an Executive has zero or several records for a
            // measurement, so each Executive must carry exactly one record per measurement.
            val cells = CertificationMeasurement.entries.map { measurement ->
                executive.measurements.single { it.measurement == measurement }.resolved.name
            }
            out.appendLine(
                "| ${executive.executiveId.uppercase(Locale.ROOT)} | **${executive.overall}** | ${cells.joinToString(" | ")} |",
            )
        }
        out.appendLine()

        out.appendLine("## What each classification rests on")
        for (executive in scorecard.executives) {
            out.appendLine()
            out.appendLine("### ${executive.executiveId.uppercase(Locale.ROOT)}: ${executive.overall}")
            // Unlike the table, this section lists measurements in the order the Executive stores
            // them.
            for (measurement in executive.measurements) {
                // The plural suffix is dropped only for exactly one record: 1 gives "record",
                // while 0 or 2 give "records".
                out.appendLine(
                    "- **${measurement.measurement.title()}: ${measurement.resolved}** " +
                        "(${measurement.acceptedEvidence} accepted evidence record" +
                        (if (measurement.acceptedEvidence == 1) "" else "s") + "). ${measurement.summary}",
                )
                for (reason in measurement.reasons) {
                    out.appendLine("  - $reason")
                }
            }
        }
        out.appendLine()

        out.appendLine("## Benchmark reports opened and checked")
        if (built.checked.isEmpty()) {
            out.appendLine("No benchmark report file was supplied.")
        } else {
            out.appendLine(
                "Each report hash was verified and the class was derived again from the report. " +
                    "The input file could not overstate it.",
            )
            out.appendLine()
            out.appendLine(
                "| Executive | Candidate | Model | Split | Scenarios | Mean score | Scenarios with a critical failure | " +
                    "Numeric accuracy | Derived class |",
            )
            out.appendLine("|---|---|---|---|---|---|---|---|---|")
            for (report in built.checked) {
                out.appendLine(
                    "| ${report.executiveId.uppercase(Locale.ROOT)} | ${report.candidateLabel} | ${report.modelId} | ${report.split} | " +
                        "${report.scenarios} | ${"%.2f".format(Locale.ROOT, report.meanScore)} | " +
                        "${report.scenariosWithCritical} | ${report.numericAccuracy.percent()} | " +
                        "${report.proposal.proposed} |",
                )
            }
            out.appendLine()
            out.appendLine("Evidence references (run id and report hash):")
            for (report in built.checked) {
                out.appendLine("- ${report.executiveId.uppercase(Locale.ROOT)}: `${report.reference}`")
            }
        }
        out.appendLine()
        // minimumMeanScore is printed through its default string form rather than the two-decimal
        // format used in the report table.
        out.appendLine(
            "Proposed thresholds, not approved by anyone independent: at least ${thresholds.minimumScenarios} " +
                "scenarios, at most ${thresholds.maximumCriticalFailures} critical failures, mean score at least " +
                "${thresholds.minimumMeanScore}, numeric accuracy at least ${thresholds.minimumNumericAccuracy.percent()}.",
        )
        out.appendLine()

        out.appendLine("## What a PASS needs")
        out.appendLine(
            "Every line below must be satisfied. Where two kinds are joined by \"or\", either one is enough. " +
                "Human kinds do not count when the assessor is one of the authors.",
        )
        // Each measurement's requirements are joined with "; " on one bullet line, ending in a
        // full stop.
        for (measurement in CertificationMeasurement.entries) {
            out.appendLine(
                "- ${measurement.title()}: " +
                    CertificationRules.requirementsForPass(measurement).joinToString("; ") + ".",
            )
        }
        out.appendLine()

        out.appendLine("## Caveats")
        for (caveat in scorecard.caveats) {
            out.appendLine("- $caveat")
        }
        return out.toString()
    }

    /**
     * The when is an expression over the enum, so adding a measurement without a title here fails
     * to compile.
     */
    private fun CertificationMeasurement.title(): String = when (this) {
        CertificationMeasurement.IMPLEMENTATION       -> "Implementation"
        CertificationMeasurement.BENCHMARK_QUALITY    -> "Benchmark quality"
        CertificationMeasurement.SECURITY             -> "Security"
        CertificationMeasurement.DEPLOYED_RUNTIME_PROOF -> "Deployed runtime proof"
        CertificationMeasurement.COMMERCIAL_USEFULNESS -> "Commercial usefulness"
    }

    /**
     * A null fraction prints "n/a"; otherwise the fraction is multiplied by 100 and rounded to a
     * whole number, so 0.953 gives "95%". The doubled percent sign is the literal percent
     * character in the format string.
     */
    private fun Double?.percent(): String =
        if (this == null) "n/a" else "%.0f%%".format(Locale.ROOT, this * 100)
}
