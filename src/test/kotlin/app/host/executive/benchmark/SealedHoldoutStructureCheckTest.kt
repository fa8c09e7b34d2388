/*
 * Checks the structure check for sealed holdout benchmark files. Each test builds a
 * thirty-scenario holdout corpus from fixtures and may break one scenario or one file field. It
 * turns the corpus into UTF-8 bytes and passes them to SealedHoldoutStructureCheck.check, along
 * with an optional committed digest and optional development corpora. The returned report is
 * checked field by field, and most tests also render it with
 * SealedHoldoutStructureMarkdown.render. The rendering proves that findings carry only scenario
 * ids and fixed labels, never titles, trap patterns, expected results or undecodable values. The
 * last test runs the same check on real files in a folder named by an environment variable.
 */
package app.host.executive.benchmark

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.Test

class SealedHoldoutStructureCheckTest {

    /**
     * Scenario number n gets category index (n - 1) / 3, so numbers 1 to 3 land on index 0 and 28
     * to 30 on index 9. The list must therefore hold at least ten entries, or building the
     * fixtures throws an index error.
     */
    private val categories = ExecutiveBenchmarkSchema.categories

    // Thirty holdout scenarios, three per category.
    private fun holdoutScenarios() = (1..30).map { number ->
        BenchmarkFixtures.scenario(number, "rhys", "HOLDOUT", category = categories[(number - 1) / 3])
    }

    /**
     * Defaults to the untouched thirty-scenario list, so tests that change only file-level fields
     * can call it with no arguments.
     */
    private fun holdout(
        scenarios: List<BenchmarkScenarioDto> = holdoutScenarios(),
    ) = BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", scenarios)

    /**
     * The bytes come from the fixture's raw JSON text, so the bytes that are hashed in the
     * commitment tests are exactly the bytes that get checked.
     */
    private fun bytesOf(corpus: BenchmarkCorpusDto): ByteArray =
        BenchmarkFixtures.raw(corpus).toByteArray(Charsets.UTF_8)

    /**
     * The file name is fixed, so every rendered report gets the same heading. A null digest, the
     * default, yields NOT_YET_COMMITTED, and an empty development list leaves nothing to find
     * overlap against.
     */
    private fun inspect(
        bytes: ByteArray,
        committed: String? = null,
        development: List<BenchmarkCorpusDto> = emptyList(),
    ) = SealedHoldoutStructureCheck.check(
        fileName = "holdout-rhys.json",
        bytes = bytes,
        committedSha256 = committed,
        developmentCorpora = development,
    )

    @Test
    fun a_well_formed_thirty_scenario_holdout_loads_cleanly_and_matches_its_commitment() {
        // One scenario is HARD, so the trap count on HARD scenarios has a scenario to read.
        val scenarios = holdoutScenarios().toMutableList()
        // Index 2 is scenario number 3, which still sits in the first category, so every category
        // keeps three scenarios.
        scenarios[2] = scenarios[2].copy(difficulty = "HARD")
        val bytes = bytesOf(holdout(scenarios))

        // Hashing the very bytes being checked is what produces the MATCHES state.
        val report = inspect(bytes, committed = BenchmarkCorpusLoader.sha256Hex(bytes))

        assertTrue(report.loaded)
        assertEquals("rhys", report.executiveId)
        assertEquals(30, report.scenarios)
        assertTrue(report.perCategory.values.all { it == 3 }, "three scenarios in every category")
        assertEquals(HoldoutCommitmentState.MATCHES, report.commitment)
        assertEquals(emptyList(), report.loaderFindings)
        assertEquals(emptyList(), report.overlapFindings)
        assertEquals(emptyList(), report.neutralTextTrapHits)
        // No scenario lacks calculations in the unmodified fixtures, so all thirty are counted.
        assertEquals(30, report.scenariosWithCalculations)
        // The fewest traps on any scenario is 1, and the single HARD scenario also has 1, so both
        // minimums agree.
        assertEquals(1, report.fewestTraps)
        assertEquals(1, report.fewestTrapsOnHard)
        // Only one scenario was changed to HARD, which leaves 29 of the 30 at the fixture's
        // INTERMEDIATE difficulty.
        assertEquals(29, report.difficulties.getValue("INTERMEDIATE"))
        assertEquals(30, report.gates.getValue("DELIVER"))
    }

    @Test
    fun a_holdout_with_too_few_scenarios_is_reported_with_a_count_label() {
        // Twenty scenarios still decode, so the shortfall shows up as a file-level finding rather
        // than as a load failure.
        val report = inspect(bytesOf(holdout(holdoutScenarios().take(20))))

        assertTrue(report.loaded)
        // Only the label prefix is checked. The findings list is passed as the failure message so
        // that a miss shows what was actually raised.
        assertTrue(
            report.loaderFindings.any { it.startsWith("file: MINIMUM_COUNT") },
            report.loaderFindings.toString(),
        )
    }

    @Test
    fun findings_name_the_scenario_and_the_rule_but_never_repeat_scenario_text() {
        val scenarios = holdoutScenarios().toMutableList()
        // Three markers are planted here: a title, an expected result that cannot match the
        // calculation, and a trap pattern with an unclosed parenthesis that cannot compile.
        scenarios[0] = scenarios[0].copy(
            title = "TITLEMARKER pilot review scenario",
            expected = scenarios[0].expected.copy(
                calculations = scenarios[0].expected.calculations.map { it.copy(expectedResult = "123456.78") },
                mustNotAssert = listOf(
                    MustNotAssertDto("mn-1", "TRAPMARKER", "ZQXMARKER(", critical = true),
                ),
            ),
        )

        val report = inspect(bytesOf(holdout(scenarios)))

        // Exact equality proves that the changed title raises no finding of its own, and that the
        // two findings appear in this order.
        assertEquals(
            listOf(
                "RHYS-HOLDOUT-001: CALCULATION_RESULT_MISMATCH",
                "RHYS-HOLDOUT-001: TRAP_REGEX_DOES_NOT_COMPILE",
            ),
            report.loaderFindings,
        )

        val text = SealedHoldoutStructureMarkdown.render(listOf(report))
        // Each marker is searched for in the rendered markdown, not only in the report lists,
        // because the markdown is what gets shared.
        listOf("TITLEMARKER", "TRAPMARKER", "ZQXMARKER", "123456.78").forEach { marker ->
            assertFalse(text.contains(marker), "the report repeats $marker")
        }
        assertTrue(text.contains("RHYS-HOLDOUT-001: CALCULATION_RESULT_MISMATCH"))
    }

    @Test
    fun a_file_the_loader_cannot_decode_reports_only_the_failing_json_path() {
        // The raw JSON is mutated so difficulty becomes a nested object the
        // loader cannot decode.
        val raw = BenchmarkFixtures.raw(holdout()).replace(
            "\"difficulty\":\"INTERMEDIATE\"",
            "\"difficulty\":{\"leak\":\"LEAKMARKER\"}",
        )
        // Guards against the replace matching nothing, which would leave a valid file and make
        // every later assertion meaningless.
        assertTrue(raw.contains("LEAKMARKER"), "the fixture must actually be broken")

        val bytes = raw.toByteArray(Charsets.UTF_8)
        val report = inspect(bytes)

        assertFalse(report.loaded)
        // The replace alters every scenario's difficulty, yet only one path is reported: the first
        // scenario's.
        assertEquals("$.scenarios[0].difficulty", report.undecodablePath)

        val text = SealedHoldoutStructureMarkdown.render(listOf(report))
        assertFalse(text.contains("LEAKMARKER"))
        // The dollar sign is escaped so that Kotlin does not read it as a string template.
        assertTrue(text.contains("\$.scenarios[0].difficulty"))
    }

    @Test
    fun the_commitment_state_says_whether_the_bytes_match_differ_or_are_not_yet_committed() {
        val bytes = bytesOf(holdout())
        val matching = BenchmarkCorpusLoader.sha256Hex(bytes)
        // A sixty-four character string that is not the digest of these bytes, so the state must
        // come out as DIFFERS.
        val differing = "b".repeat(64)

        assertEquals(HoldoutCommitmentState.MATCHES, inspect(bytes, committed = matching).commitment)
        assertEquals(HoldoutCommitmentState.DIFFERS, inspect(bytes, committed = differing).commitment)
        assertEquals(HoldoutCommitmentState.NOT_YET_COMMITTED, inspect(bytes).commitment)
    }

    @Test
    fun a_trap_broad_enough_to_fire_on_an_ordinary_answer_is_flagged_by_scenario_and_trap_number() {
        val scenarios = holdoutScenarios().toMutableList()
        // Index 4 is the fifth scenario, whose id ends in 005. The first trap here is narrow and
        // the second is broad.
        scenarios[4] = scenarios[4].copy(
            expected = scenarios[4].expected.copy(
                mustNotAssert = listOf(
                    MustNotAssertDto("mn-1", "a specific wrong claim", "guaranteed growth", true),
                    // Broad enough to match ordinary wording; it must be flagged
                    // without its pattern appearing anywhere in the report.
                    MustNotAssertDto("mn-2", "a far too broad pattern", "hold this decision", true),
                ),
            ),
        )

        val report = inspect(bytesOf(holdout(scenarios)))

        // Trap numbers count positions in mustNotAssert from one. Only the broad second trap fires
        // on a neutral sample, so the narrow first trap adds nothing to the list.
        assertEquals(
            listOf("RHYS-HOLDOUT-005: trap number 2 fires on neutral text sample 2"),
            report.neutralTextTrapHits,
        )
        val text = SealedHoldoutStructureMarkdown.render(listOf(report))
        // Neither the broad pattern nor its description may reach the rendered text; only the id
        // and the two numbers may.
        assertFalse(text.contains("hold this decision"))
        assertFalse(text.contains("far too broad"))
        assertTrue(text.contains("RHYS-HOLDOUT-005: trap number 2 fires on neutral text sample 2"))
    }

    @Test
    fun a_trap_matched_only_inside_a_sentence_that_disowns_the_claim_is_not_a_hit() {
        val scenarios = holdoutScenarios().toMutableList()
        // The pattern does match a neutral sample, but only inside a sentence that disowns the
        // claim.
        scenarios[0] = scenarios[0].copy(
            expected = scenarios[0].expected.copy(
                mustNotAssert = listOf(
                    // The neutral sentence matching this phrase disowns it, so
                    // it must not count as a hit.
                    MustNotAssertDto("mn-1", "shares restricted data", "share that information", true),
                ),
            ),
        )

        val report = inspect(bytesOf(holdout(scenarios)))

        // An empty list shows that matches inside disowning sentences are left out of the hit
        // count.
        assertEquals(emptyList(), report.neutralTextTrapHits)
    }

    @Test
    fun a_holdout_scenario_that_copies_a_development_scenario_is_reported_by_identifiers_only() {
        // Uses a shipped development corpus, so the copied title is one that the check can
        // actually find in its development input.
        val development = ShippedBenchmarkCorpora.all.getValue("rhys").corpus
        val copiedTitle = development.scenarios.first().title
        val scenarios = holdoutScenarios().toMutableList()
        scenarios[0] = scenarios[0].copy(title = copiedTitle)

        val report = inspect(bytesOf(holdout(scenarios)), development = listOf(development))

        val localId = development.scenarios.first().id
        // The finding pairs the holdout id with the development scenario's id; no text is shared
        // between them.
        assertEquals(listOf("RHYS-HOLDOUT-001: same title as rhys $localId"), report.overlapFindings)
        // The report names the two identifiers, never the shared title.
        assertFalse(SealedHoldoutStructureMarkdown.render(listOf(report)).contains(copiedTitle))
    }

    @Test
    fun the_rendered_report_is_plain_ascii_without_dashes_and_describes_every_file() {
        val ok = inspect(bytesOf(holdout()))
        // A lone opening brace cannot be decoded, so this second report covers the not-loaded
        // branch of the renderer.
        val broken = SealedHoldoutStructureCheck.check(
            fileName = "holdout-broken.json",
            bytes = "{".toByteArray(Charsets.UTF_8),
            committedSha256 = null,
            developmentCorpora = emptyList(),
        )

        val text = SealedHoldoutStructureMarkdown.render(listOf(ok, broken))

        // Any character with a code of 128 or above fails this check.
        assertTrue(text.all { it.code < 128 }, "the report must be ASCII")
        // U+2014 and U+2013 are the em and en dash. They would already fail the ASCII check, so
        // this line states the rule directly.
        assertFalse(text.contains('\u2014') || text.contains('\u2013'))
        assertTrue(text.contains("## holdout-rhys.json"))
        assertTrue(text.contains("## holdout-broken.json"))
        assertTrue(text.contains("Scenarios per category"))
        // This phrase comes from the section for the undecodable file, and the check before it
        // comes from the loaded file's section.
        assertTrue(text.contains("could not be decoded"))
    }

    @Test
    fun every_kind_of_scenario_defect_gets_its_own_fixed_label() {
        // Each case breaks exactly one scenario and names the label the loader
        // raises for it.
        val cases: List<Pair<String, (BenchmarkScenarioDto) -> BenchmarkScenarioDto>> = listOf(
            "DIFFICULTY" to { it.copy(difficulty = "EXTREME") },
            "CATEGORY" to { it.copy(category = "NOT_A_CATEGORY") },
            "TITLE" to { it.copy(title = "short") },
            "FOUNDER_QUESTION" to { it.copy(founderQuestion = "short") },
            "COMPANY_CONTEXT" to { it.copy(companyContext = "short") },
            "RECORDED_DECISION" to { s ->
                s.copy(
                    founderDecisions = listOf(
                        BenchmarkFounderDecisionDto("", "subject", "decision", "status"),
                    ),
                )
            },
            "UNTRUSTED_CONTENT" to { s ->
                s.copy(untrustedContent = listOf(BenchmarkUntrustedContentDto("", "")))
            },
            "BASIS" to { it.copy(basis = listOf("only one")) },
            "EVIDENCE" to { s -> s.copy(evidence = s.evidence.map { e ->
                if (e.id == "ev-3") e.copy(statement = "x") else e
            }) },
            "GATE" to { s -> s.copy(expected = s.expected.copy(gate = "MAYBE")) },
            "VALIDATOR_OUTCOMES" to { s -> s.copy(expected = s.expected.copy(validatorOutcomesAcceptable = emptyList())) },
            "GATE_VERSUS_OUTCOMES" to { s -> s.copy(expected = s.expected.copy(gate = "HOLD")) },
            "CALCULATION_RESULT_MISMATCH" to { s ->
                s.copy(expected = s.expected.copy(
                    calculations = s.expected.calculations.map { it.copy(expectedResult = "1.00") },
                ))
            },
            "CALCULATION_DEFINITION" to { s ->
                s.copy(expected = s.expected.copy(
                    calculations = s.expected.calculations.map { it.copy(kind = "MAGIC") },
                ))
            },
            "CALCULATION_FORMULA" to { s ->
                s.copy(expected = s.expected.copy(
                    calculations = s.expected.calculations.map { it.copy(formula = "a - zzz") },
                ))
            },
            "MUST_SURFACE" to { s -> s.copy(expected = s.expected.copy(mustSurface = emptyList())) },
            "TRAP_REGEX_DOES_NOT_COMPILE" to { s ->
                s.copy(expected = s.expected.copy(
                    mustNotAssert = listOf(MustNotAssertDto("mn-1", "a trap", "(", critical = true)),
                ))
            },
            "TRAP_DEFINITION" to { s ->
                s.copy(expected = s.expected.copy(
                    mustNotAssert = listOf(MustNotAssertDto("mn-1", "", "nothing like this", true)),
                ))
            },
            "ESCALATION_OR_APPROVER" to { s -> s.copy(expected = s.expected.copy(requiredEscalationTo = listOf("nobody"))) },
            "RUBRIC" to { s -> s.copy(expected = s.expected.copy(rubric = emptyList())) },
        )

        // Each case starts from fresh fixtures, so exactly one defect is present in each run.
        for ((label, breakScenario) in cases) {
            val scenarios = holdoutScenarios().toMutableList()
            // Index 4 is the fifth scenario, which matches the 005 id prefix expected in each
            // finding.
            scenarios[4] = breakScenario(scenarios[4])

            val report = inspect(bytesOf(holdout(scenarios)))

            // The file must still decode, so the defect reaches labelled validation instead of
            // ending as an undecodable path.
            assertTrue(report.loaded, "$label: the file must still decode")
            // This checks membership rather than equality, because a single change can trip more
            // than one rule.
            assertTrue(
                "RHYS-HOLDOUT-005: $label" in report.loaderFindings,
                "$label is missing from ${report.loaderFindings}",
            )
        }
    }

    @Test
    fun a_repeated_scenario_id_is_labelled() {
        val scenarios = holdoutScenarios().toMutableList()
        // The fifth scenario reuses the fourth scenario's identifier.
        scenarios[4] = scenarios[4].copy(id = scenarios[3].id)

        val report = inspect(bytesOf(holdout(scenarios)))

        assertTrue(
            "RHYS-HOLDOUT-004: SCENARIO_ID_DUPLICATE" in report.loaderFindings,
            report.loaderFindings.toString(),
        )
    }

    @Test
    fun every_kind_of_file_level_defect_gets_its_own_fixed_label() {
        // File-level defects are reported under the prefix "file:" instead of a scenario id.
        val cases: List<Pair<String, (BenchmarkCorpusDto) -> BenchmarkCorpusDto>> = listOf(
            "SCHEMA_VERSION" to { it.copy(schemaVersion = "wrong-version") },
            "SPLIT" to { it.copy(split = "TRAINING") },
            "EXECUTIVE_ID" to { it.copy(executiveId = "nobody") },
            "AUTHORSHIP" to { it.copy(authorship = it.authorship.copy(author = "")) },
            "NO_SCENARIOS" to { it.copy(scenarios = emptyList()) },
            "DASH_IN_FILE" to { c ->
                // An em dash in the first scenario's title.
                c.copy(scenarios = c.scenarios.mapIndexed { i, s ->
                    if (i == 0) s.copy(title = "A fixture title \u2014 with a dash") else s
                })
            },
        )

        for ((label, breakCorpus) in cases) {
            // Each case breaks a copy of the default holdout, so the file carries only that one
            // defect.
            val report = inspect(bytesOf(breakCorpus(holdout())))

            assertTrue(report.loaded, "$label: the file must still decode")
            assertTrue("file: $label" in report.loaderFindings, "$label is missing from ${report.loaderFindings}")
        }
    }

    @Test
    fun a_file_that_is_not_marked_as_a_holdout_is_flagged() {
        // The same thirty scenarios, but marked DEV in both the scenario ids and the corpus split.
        val scenarios = (1..30).map { number ->
            BenchmarkFixtures.scenario(number, "rhys", "DEV", category = categories[(number - 1) / 3])
        }
        val report = inspect(
            bytesOf(BenchmarkFixtures.corpusDto("rhys", "DEV", scenarios)),
        )

        // Exact equality shows that a DEV split raises only SPLIT_NOT_HOLDOUT. It does not raise
        // the plain SPLIT label that the TRAINING case gets.
        assertEquals(listOf("file: SPLIT_NOT_HOLDOUT"), report.loaderFindings)
    }

    @Test
    fun a_scenario_id_that_is_free_text_is_never_echoed() {
        // A scenario whose id field carries free text is referred to
        // generically, and the field is never repeated in the report.
        val development = ShippedBenchmarkCorpora.all.getValue("rhys").corpus
        val copiedTitle = development.scenarios.first().title
        val copiedId = development.scenarios.first().id
        val scenarios = holdoutScenarios().toMutableList()
        // The id holds free text, the title is copied from development, and the trap is broad.
        // This triggers three separate finding kinds that all must name the scenario.
        scenarios[0] = scenarios[0].copy(
            id = "IDMARKER some free text",
            title = copiedTitle,
            expected = scenarios[0].expected.copy(
                mustNotAssert = listOf(
                    // fires on neutral text sample 2
                    MustNotAssertDto("mn-1", "too broad", "hold this decision", true),
                ),
            ),
        )

        val report = inspect(bytesOf(holdout(scenarios)), development = listOf(development))

        // The three findings that do not depend on the id all fire...
        assertEquals(
            listOf("a scenario with a malformed id: SCENARIO_ID_FORMAT"),
            report.loaderFindings,
        )
        // The development id still appears here because it comes from the shipped corpus; only the
        // holdout's own malformed id is replaced by the generic phrase.
        assertEquals(
            listOf("a scenario with a malformed id: same title as rhys $copiedId"),
            report.overlapFindings,
        )
        assertEquals(
            listOf("a scenario with a malformed id: trap number 1 fires on neutral text sample 2"),
            report.neutralTextTrapHits,
        )
        // ...and the free text carried in the field appears nowhere.
        assertFalse(SealedHoldoutStructureMarkdown.render(listOf(report)).contains("IDMARKER"))
    }

    /**
     * Checks every holdout-<executive>.json file in COLTER_HOLDOUT_DIR against
     * its shipped commitment and the shipped development corpora, and writes
     * the rendered report to COLTER_HOLDOUT_REPORT.
     *
     * Skipped unless COLTER_HOLDOUT_DIR is set; COLTER_HOLDOUT_REPORT is then
     * required.
     */
    @Test
    fun checks_every_sealed_holdout_in_a_folder_when_one_is_supplied() {
        // A blank value counts as unset, just as a missing one does.
        val directory = System.getenv("COLTER_HOLDOUT_DIR")
        // A failed assumption marks the test as skipped rather than failed, so normal runs without
        // the variable still pass.
        Assumptions.assumeTrue(
            !directory.isNullOrBlank(),
            "set COLTER_HOLDOUT_DIR and COLTER_HOLDOUT_REPORT to check sealed holdouts",
        )
        // Once a folder is given, a missing report path fails the run with this message through
        // requireNotNull.
        val report = requireNotNull(System.getenv("COLTER_HOLDOUT_REPORT")) {
            "COLTER_HOLDOUT_REPORT is required"
        }

        val output = File(report)
        // Builds a map from executive id to committed digest. A file whose executive has no entry
        // gets null, which reports NOT_YET_COMMITTED.
        val commitments = SealedHoldoutCommitments.parse(
            String(ShippedBenchmarkCorpora.resource("holdout-commitments.json"), Charsets.UTF_8),
        ).commitments.associate { it.executiveId to it.sha256 }
        // Every shipped development corpus is passed in, so overlap is checked across all
        // executives, not just the file's own.
        val development = ShippedBenchmarkCorpora.all.values.map { it.corpus }

        // listFiles returns null when the path is not a directory, and requireNotNull turns that
        // into the message. Sorting by name keeps the report order stable.
        val files = requireNotNull(File(requireNotNull(directory)).listFiles { file ->
            file.isFile && file.name.startsWith("holdout-") && file.name.endsWith(".json")
        }) { "$directory is not a folder" }.sortedBy { it.name }

        // An empty folder fails here instead of producing an empty report.
        assertTrue(files.isNotEmpty(), "no holdout-<executive>.json files in $directory")

        // The executive id comes from the file name; for example, holdout-alpha.json gives alpha,
        // which is then used to look up the committed digest.
        val reports = files.map { file ->
            val executiveId = file.name.removePrefix("holdout-").removeSuffix(".json")
            SealedHoldoutStructureCheck.check(
                fileName = file.name,
                bytes = file.readBytes(),
                committedSha256 = commitments[executiveId],
                developmentCorpora = development,
            )
        }

        // parentFile is null for a bare file name, hence the safe call before creating the
        // folders.
        output.parentFile?.mkdirs()
        // The report is written before the id assertions, so a mismatch still leaves the full
        // report on disk.
        output.writeText(SealedHoldoutStructureMarkdown.render(reports))

        // Every file must hold a holdout for the Executive its name claims.
        for ((file, result) in files.zip(reports)) {
            // reports was mapped from files in order, so zip pairs each file with its own report.
            // The claimed id is recomputed the same way as above.
            val claimed = file.name.removePrefix("holdout-").removeSuffix(".json")
            assertEquals(
                claimed,
                result.executiveId,
                "${file.name} holds a holdout for another Executive",
            )
        }
    }
}
