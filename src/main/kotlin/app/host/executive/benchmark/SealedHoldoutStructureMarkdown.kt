/*
 * Builds a Markdown report from a list of holdout structure reports: a fixed preamble, a summary
 * table with one row per report, then one section per report. Findings appear as counts in the
 * table and as joined lists in the sections.
 */
package app.host.executive.benchmark

/** Renders the blind structure report. Aggregate counts and fixed labels, no scenario text at all. */
object SealedHoldoutStructureMarkdown {
    fun render(reports: List<HoldoutStructureReport>): String = buildString {
        appendLine("# Sealed holdout structure check (content blind)")
        appendLine()
        appendLine("## Read this first")
        appendLine("- Each sealed holdout was loaded through the production corpus loader and validator. This report lists identifiers, counts and fixed rule labels only. It never prints scenario text.")
        appendLine("- It shows that a file is well formed and unchanged since it was committed. It does not show that the expected answers are right: they were written by an AI and no independent person has reviewed them.")
        // The sample count is read from SealedHoldoutStructureCheck.neutralSamples each time
        // render runs.
        appendLine("- Trap patterns were also tried against ${SealedHoldoutStructureCheck.neutralSamples.size} ordinary answers that carry no scenario content. A hit means a pattern is broad enough to fire on an ordinary answer. It is a lead for the independent reviewer, not a verdict.")
        appendLine()
        appendLine("## Summary")
        // The column order here must match the cells appended for each row below; the hash column
        // shows only the first 16 characters of sha256.
        appendLine("| File | Executive | Bytes | SHA-256 (first 16) | Commitment | Loaded | Scenarios | Loader findings | Overlap with development | Neutral text trap hits |")
        appendLine("|---|---|---|---|---|---|---|---|---|---|")
        reports.forEach { r ->
            appendLine(
                "| ${r.fileName} | ${r.executiveId ?: "unknown"} | ${r.bytes} | ${r.sha256.take(16)} " +
                    "| ${r.commitment} | ${if (r.loaded) "yes" else "no"} | ${r.scenarios} " +
                    "| ${r.loaderFindings.size} | ${r.overlapFindings.size} | ${r.neutralTextTrapHits.size} |",
            )
        }
        // A second pass runs after the table so that all table rows stay contiguous; each section
        // starts with a blank line.
        reports.forEach { r ->
            appendLine()
            appendLine("## ${r.fileName}")
            if (!r.loaded) {
                appendLine("- The file could not be decoded. Failing JSON path: ${r.undecodablePath}.")
                // return@forEach moves on to the next report rather than leaving render, so a file
                // that could not be decoded gets only its heading and failing path.
                return@forEach
            }
            appendLine("- Split ${r.split}. Review status ${r.reviewStatus}.")
            // Entries print in the map's own iteration order as "key value" pairs, e.g. "A 3, B
            // 2".
            appendLine("- Scenarios per category: ${r.perCategory.entries.joinToString(", ") { "${it.key} ${it.value}" }}.")
            appendLine("- Gates: ${r.gates.entries.joinToString(", ") { "${it.key} ${it.value}" }}.")
            appendLine("- Difficulty: ${r.difficulties.entries.joinToString(", ") { "${it.key} ${it.value}" }}.")
            // A null fewestTrapsOnHard prints the fixed text "no HARD scenario".
            appendLine(
                "- Scenarios with exact calculations: ${r.scenariosWithCalculations}. Fewest traps in any scenario: ${r.fewestTraps}. Fewest traps in a HARD scenario: ${r.fewestTrapsOnHard ?: "no HARD scenario"}.",
            )
            appendLine("- Loader findings (rule labels only): ${listOrNone(r.loaderFindings)}")
            appendLine("- Overlap with development scenarios: ${listOrNone(r.overlapFindings)}")
            appendLine("- Traps that fire on ordinary answers: ${listOrNone(r.neutralTextTrapHits)}")
        }
    }

    /**
     * An empty list gives "none."; ["x", "y"] gives "x; y.".
     */
    private fun listOrNone(items: List<String>): String =
        if (items.isEmpty()) "none." else items.joinToString("; ") + "."
}
