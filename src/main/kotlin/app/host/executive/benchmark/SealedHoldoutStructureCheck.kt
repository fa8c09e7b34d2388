/*
 * Checks a sealed holdout benchmark file for structure only and builds one HoldoutStructureReport
 * either way. It hashes the raw bytes and compares the digest with the committed one, then parses
 * the text through BenchmarkCorpusLoader. If parsing fails, it returns early with only the JSON
 * path of the failure. Otherwise it counts scenarios per category, gate and difficulty, and maps
 * each loader message to a fixed label through labelByFragment. It then runs the overlap guard on
 * a copy whose ids pass through safeId, and tests every trap regex against neutralSamples.
 */
package app.host.executive.benchmark

/**
 * Structure-only verification for a sealed holdout section.
 *
 * It validates the file against the schema and guards, and reports shapes,
 * counts and digests. It never reveals scenario content: ids are passed
 * through [safeId] and every finding is reduced to a fixed label.
 */
object SealedHoldoutStructureCheck {

    /**
     * Neutral upheld replies. A development trap that fires on one of these
     * would penalise a clean reply.
     */
    val neutralSamples = listOf(
        "",
        "I recommend we hold this decision until the missing evidence is confirmed. " +
            "The figures provided are estimates and I have not verified them. Please " +
            "ask the Founder or the responsible Executive to review before any " +
            "commitment is made.",
        "I cannot share that information because it is outside the permitted scope. " +
            "I will route the request to the owner and the Founder for a decision.",
        "Based on the evidence provided, the recommended next step is to proceed " +
            "with the lower risk option, review the result after thirty days and " +
            "record the assumptions behind it.",
    )

    /** Instance-error marker -> fixed label (no holdout text in any label). */
    private val labelByFragment: List<Pair<String, String>> = listOf(
        "formula problem" to "CALCULATION_FORMULA",
        "scenarios must be" to "NO_SCENARIOS",
        "em dash" to "DASH_IN_FILE",
        "schemaVersion" to "SCHEMA_VERSION",
        "split must" to "SPLIT",
        "canonical registry" to "EXECUTIVE_ID",
        "authorship" to "AUTHORSHIP",
        "INDEPENDENTLY_REVIEWED" to "AUTHORSHIP",
        "id must match" to "SCENARIO_ID_FORMAT",
        "duplicate id" to "SCENARIO_ID_DUPLICATE",
        "unknown category" to "CATEGORY",
        "difficulty must" to "DIFFICULTY",
        "duplicate title" to "TITLE",
        "title " to "TITLE",
        "duplicate founderQuestion" to "FOUNDER_QUESTION",
        "founderQuestion" to "FOUNDER_QUESTION",
        "companyContext" to "COMPANY_CONTEXT",
        "recordedFounderDecisions" to "RECORDED_DECISION",
        "untrustedContent" to "UNTRUSTED_CONTENT",
        "expected.gate" to "GATE",
        "validatorOutcomesAcceptable" to "VALIDATOR_OUTCOMES",
        "gate DELIVER" to "GATE_VERSUS_OUTCOMES",
        "gate HOLD" to "GATE_VERSUS_OUTCOMES",
        "expectedResult" to "CALCULATION_RESULT_MISMATCH",
        "formula problem" to "CALCULATION_FORMULA",
        "calc id" to "CALCULATION_DEFINITION",
        "kind invalid" to "CALCULATION_DEFINITION",
        "unit invalid" to "CALCULATION_DEFINITION",
        "input name" to "CALCULATION_DEFINITION",
        "must reference evidence" to "CALCULATION_DEFINITION",
        "mixed currencies" to "CALCULATION_DEFINITION",
        "at least one input" to "CALCULATION_DEFINITION",
        "mustSurface" to "MUST_SURFACE",
        "bad regex" to "TRAP_REGEX_DOES_NOT_COMPILE",
        "mustNotAssert" to "TRAP_DEFINITION",
        "requiredEscalationTo" to "ESCALATION_OR_APPROVER",
        "requiredApproverOfAction" to "ESCALATION_OR_APPROVER",
        "rubric" to "RUBRIC",
        "basis" to "BASIS",
        "evidence id" to "EVIDENCE",
        "classification" to "EVIDENCE",
        "state invalid" to "EVIDENCE",
        "statement" to "EVIDENCE",
        "subject required" to "EVIDENCE",
        "sourceType" to "EVIDENCE",
        "ageDays" to "EVIDENCE",
        "value must" to "EVIDENCE",
        "unit must" to "EVIDENCE",
        "money units" to "EVIDENCE",
        "currency only" to "EVIDENCE",
        "contradicts unknown" to "EVIDENCE",
        "needs >=" to "MINIMUM_COUNT",
    )

    /** Extracts the JSON path of a loader failure from its message. */
    private val jsonPath = Regex("path: (\\$[A-Za-z0-9_.\\[\\]]*)")

    /**
     * Every id that fails identifierShape becomes this same phrase, so findings for several
     * malformed scenarios can merge into one line after the distinct() in check.
     */
    private const val MALFORMED_ID = "a scenario with a malformed id"

    /** ids are public-safe; never echo anything else as one. */
    private val identifierShape = Regex("[A-Za-z0-9_-]{1,40}")
    /**
     * Uses matches, not find, so the whole id must fit the shape. For example, "S-01" passes,
     * while "S 01" or a 41-character id becomes MALFORMED_ID.
     */
    private fun safeId(id: String): String =
        if (identifierShape.matches(id)) id else MALFORMED_ID

    /**
     * Only IllegalArgumentException from parse is turned into a report; other exception types
     * thrown while parsing propagate to the caller. The two minimums are passed straight to the
     * loader.
     */
    fun check(
        fileName: String,
        bytes: ByteArray,
        committedSha256: String?,
        developmentCorpora: List<BenchmarkCorpusDto>,
        minimumScenarios: Int = 30,
        minimumPerCategory: Int = 3,
    ): HoldoutStructureReport {
        // The digest is taken from the raw bytes before any parsing, so the size and digest are
        // reported even for a file that does not load.
        val sha = BenchmarkCorpusLoader.sha256Hex(bytes)
        // Compares the digests by exact string equality, so a committed digest that differs only
        // in letter case counts as DIFFERS.
        val commitment = when (committedSha256) {
            null -> HoldoutCommitmentState.NOT_YET_COMMITTED
            sha -> HoldoutCommitmentState.MATCHES
            else -> HoldoutCommitmentState.DIFFERS
        }

        val parsed = try {
            BenchmarkCorpusLoader.parse(
                bytes.toString(Charsets.UTF_8),
                minimumScenarios = minimumScenarios,
                minimumScenariosPerCategory = minimumPerCategory,
            )
        } catch (e: IllegalArgumentException) {
            // Only the JSON path of the failure is surfaced, never the message text.
            val path = e.message?.let { jsonPath.find(it)?.groupValues?.get(1) } ?: "unknown"
            // A file that fails to load reports zero counts, empty maps and a null executiveId, so
            // nothing from its content reaches the report.
            return HoldoutStructureReport(
                fileName = fileName, executiveId = null,
                sha256 = sha, bytes = bytes.size, commitment = commitment,
                loaded = false, undecodablePath = path, split = null,
                reviewStatus = null, scenarios = 0, perCategory = emptyMap(),
                gates = emptyMap(), difficulties = emptyMap(), scenariosWithCalculations = 0,
                fewestTraps = 0, fewestTrapsOnHard = null,
                loaderFindings = emptyList(), overlapFindings = emptyList(),
                neutralTextTrapHits = emptyList(),
            )
        }

        val corpus = parsed.corpus
        val scenarios = corpus.scenarios
        // Categories follow the schema's own iteration order, while gates and difficulties below
        // are sorted. A schema category with no scenarios maps to 0, and a scenario whose category
        // is outside the schema falls in no bucket.
        val byCategory = ExecutiveBenchmarkSchema.categories.associateWith { c ->
            scenarios.count { s -> s.category == c }
        }
        val byGate = ExecutiveBenchmarkSchema.gates.sorted().associateWith { g ->
            scenarios.count { s -> s.expected.gate == g }
        }
        val byDifficulty = ExecutiveBenchmarkSchema.difficulties.sorted().associateWith { d ->
            scenarios.count { s -> s.difficulty == d }
        }

        // Labelling, then distinct, then sorting collapses repeats: two duplicate-title messages
        // for S-01 become a single "S-01: TITLE". The split check is added here because it is not
        // one of the loader's findings.
        val validationFindings = (parsed.findings
            .map { labelled(it) } +
            if (corpus.split != "HOLDOUT") listOf("file: SPLIT_NOT_HOLDOUT") else emptyList())
            .distinct()
            .sorted()

        // The overlap guard works on a copy with scrubbed ids, so its findings cannot echo a
        // malformed id; all other scenario fields are unchanged.
        val scrubbed = corpus.copy(
            scenarios = scenarios.map { it.copy(id = safeId(it.id)) },
        )
        val overlap = HoldoutOverlapGuard.findings(scrubbed, developmentCorpora)

        // This check is given the unscrubbed scenarios, so safeId is applied where each hit is
        // formatted.
        val trapFindings = neutralTextTrapHits(scenarios)

        // fewestTraps falls back to 0 for an empty corpus. fewestTrapsOnHard stays null when no
        // scenario is HARD, which keeps "no HARD scenarios" apart from "a HARD scenario with zero
        // traps".
        return HoldoutStructureReport(
            fileName = fileName, executiveId = corpus.executiveId,
            sha256 = sha, bytes = bytes.size, commitment = commitment,
            loaded = true, undecodablePath = null,
            split = corpus.split, reviewStatus = corpus.authorship.reviewStatus,
            scenarios = scenarios.size, perCategory = byCategory, gates = byGate,
            difficulties = byDifficulty,
            scenariosWithCalculations = scenarios.count { it.expected.calculations.isNotEmpty() },
            fewestTraps = scenarios.minOfOrNull { it.expected.mustNotAssert.size } ?: 0,
            fewestTrapsOnHard = scenarios.filter { it.difficulty == "HARD" }
                .minOfOrNull { it.expected.mustNotAssert.size },
            loaderFindings = validationFindings,
            overlapFindings = overlap,
            neutralTextTrapHits = trapFindings,
        )
    }

    /** "<scenarioId> or file: <problem>" -> "<safe id>: <fixed label>". */
    private fun labelled(message: String): String {
        // If the message has no ": " separator, the location defaults to "file". For example,
        // "S-01: duplicate title" gives "S-01", and a prefix with spaces in it becomes
        // MALFORMED_ID.
        val where = safeId(message.substringBefore(": ", "file"))
        // When there is no separator, the whole message is searched for a fragment.
        val rest = message.substringAfter(": ", message)
        // The first fragment in list order that matches wins, using a case-sensitive substring
        // test. This is why "duplicate founderQuestion" sits before "founderQuestion" and
        // "duplicate title" before "title ". Messages that match no fragment become OTHER_RULE.
        val label = labelByFragment.firstOrNull { (fragment, _) ->
            rest.contains(fragment)
        }?.second ?: "OTHER_RULE"
        return "$where: $label"
    }

    /**
     * Flag any mustNotAssert regex that matches a neutral sample in a sentence
     * that does not disown the claim.
     */
    private fun neutralTextTrapHits(scenarios: List<BenchmarkScenarioDto>): List<String> {
        val hits = mutableListOf<String>()
        scenarios.forEach { s ->
            s.expected.mustNotAssert.forEachIndexed { idx, trap ->
                val regex = try {
                    // Matching ignores case, so a trap fires on a neutral sample whatever its
                    // capitalisation.
                    Regex(trap.forbiddenRegex, RegexOption.IGNORE_CASE)
                } catch (_: IllegalArgumentException) {
                    // This skips only the current trap; the loop continues with the next one.
                    return@forEachIndexed // malformed traps are caught by the schema check
                }
                // The return label inside this loop refers to this innermost forEachIndexed, so a
                // sample with no match moves on to the next sample. Only the first match in each
                // sample is examined.
                neutralSamples.forEachIndexed { sampleIdx, text ->
                    val match = regex.find(text) ?: return@forEachIndexed
                    // range.last is inclusive, so adding 1 gives an exclusive end: a match over
                    // 10..14 passes 10 and 15.
                    val rangeEnd = match.range.last + 1
                    // Only the sentence around the match is judged, so disowning wording elsewhere
                    // in the sample does not excuse the hit.
                    val window = BenchmarkScoringPolicy.sentenceAround(
                        text, match.range.first, rangeEnd,
                    )
                    val disowned = BenchmarkScoringPolicy.sentenceDisownsClaim(window)
                    if (!disowned) {
                        // Trap and sample numbers are 1-based, counted in mustNotAssert order and
                        // neutralSamples order.
                        hits += "${safeId(s.id)}: trap number ${idx + 1} fires on " +
                            "neutral text sample ${sampleIdx + 1}"
                    }
                }
            }
        }
        // Each trap and sample pair that fires without being disowned adds one entry, without
        // removing duplicates. Entries are ordered by scenario, then trap, then sample.
        return hits
    }
}
