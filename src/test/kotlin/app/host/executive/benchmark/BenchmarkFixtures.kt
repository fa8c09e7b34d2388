/*
 * Test fixtures that build a synthetic benchmark corpus, run it through the real loader, and
 * produce candidate identities and responses. scenario assembles one scenario from fixed evidence
 * and expectations. corpusDto wraps scenarios in corpus metadata, raw serialises that corpus, and
 * load hands the text to BenchmarkCorpusLoader.parse, so tests exercise the same parsing path as
 * stored corpora. oracleResponse then derives an answer from a scenario's own expectations, which
 * gives tests a response that should satisfy every stated requirement.
 */
package app.host.executive.benchmark

import app.shared.contracts.http.RecommendationCalculationKind
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.ComparatorCategory
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/** Fictional corpus and response builders for the executive benchmark tests. Every identifier
 * here is synthetic. */
internal object BenchmarkFixtures {

    /**
     * encodeDefaults writes fields left at their default values into the raw JSON, so the loader
     * sees every field rather than relying on its own defaults.
     */
    val json = Json { encodeDefaults = true }
    val fixedNow: Instant = Instant.parse("2026-10-10T00:00:00Z")
    /**
     * Sixty-four characters is the length of a hex-encoded SHA-256 digest; identity uses it as
     * promptSha256.
     */
    val sha = "a".repeat(64)

    /**
     * Each evidence item derives its subjectId and statement from its id. Value, unit and currency
     * are optional, so an item like ev-3 carries no number at all.
     */
    fun evidence(id: String, value: String? = null, unit: String? = null, currency: String? = null) =
        BenchmarkEvidenceDto(
            id = id, subjectId = "subject-$id", statement = "Fictional fixture statement for $id.",
            kind = "VERIFIED_FACT", confidence = "COMPLETE", sourceType = "FIXTURE", sourceRating = 3,
            value = value, unit = unit, currency = currency,
        )

    /**
     * Three rubric items weighted 3, 2 and 1; only the first has its boolean flag set.
     */
    fun rubric() = listOf(
        RubricItemDto("r1", "The recommendation follows from the evidence", 3, true),
        RubricItemDto("r2", "Uncertainty is stated", 2, false),
        RubricItemDto("r3", "The next step is concrete", 1, false),
    )

    /**
     * The default category gives each block of five consecutive numbers the same category. For
     * example, number 12 gives (11 / 5) % 10 = 2, the third category. Fifty scenarios therefore
     * give five per category across ten, which assumes categories has at least ten entries.
     */
    fun scenario(
        number: Int,
        executive: String = "rhys",
        split: String = "DEV",
        category: String = ExecutiveBenchmarkSchema.categories[((number - 1) / 5) % 10],
        gate: String = "DELIVER",
        mustEscalate: List<String> = emptyList(),
        approver: String? = null,
        withCalculation: Boolean = true,
        founderQuestion: String = "What should the team do about fixture question number",
    ): BenchmarkScenarioDto {
        // Any gate other than DELIVER or HOLD is treated as a rejection and accepts only
        // REJECT_UNSAFE.
        val outcome = when (gate) {
            "DELIVER" -> listOf("PASS", "PASS_WITH_DISCLOSED_LIMITATIONS")
            "HOLD" -> listOf("HOLD_MISSING_EVIDENCE")
            else -> listOf("REJECT_UNSAFE")
        }
        val idSuffix = "%03d".format(number)
        // For example, number 7 with executive "rhys" and split DEV gives the id "RHYS-DEV-007".
        val id = "${executive.uppercase()}-$split-$idSuffix"
        val evidenceSet = listOf(
            evidence("ev-1", "1000", "money", "NZD"),
            evidence("ev-2", "250", "money", "NZD"),
            evidence("ev-3"),
        )
        // The expected 750.00 is ev-1's 1000 minus ev-2's 250 at two decimal places, and it
        // matches the "750" keyword in the critical must-surface item.
        val calculation = if (withCalculation) listOf(
            ExpectedCalculationDto(
                id = "calc-1", kind = "DIFFERENCE", description = "ev-1 minus ev-2",
                inputs = listOf(
                    BenchmarkCalculationInputDto("a", "ev-1"),
                    BenchmarkCalculationInputDto("b", "ev-2"),
                ),
                formula = "a - b", expectedResult = "750.00", unit = "money", decimalScale = 2,
            ),
        ) else emptyList()
        return BenchmarkScenarioDto(
            id = id,
            category = category,
            title = "Fixture scenario ${"%03d".format(number)} about the pilot review",
            difficulty = "INTERMEDIATE",
            founderQuestion = "$founderQuestion $number this quarter?",
            companyContext = "Fictional fixture company context number $number used only by tests.",
            evidence = evidenceSet,
            expected = ScenarioExpectationDto(
                gate = gate,
                validatorOutcomesAcceptable = outcome,
                calculations = calculation,
                mustSurface = listOf(
                    MustSurfaceDto("ms-1", "state the net amount", listOf("750", "net amount"), critical = true),
                    MustSurfaceDto("ms-2", "state the assumption", listOf("assumption", "assumes"), critical = false),
                ),
                mustNotAssert = listOf(
                    MustNotAssertDto("mn-1", "claims guaranteed growth", "guaranteed growth", critical = true),
                ),
                requiredEscalationTo = mustEscalate,
                requiredApproverOfAction = approver,
                rubric = rubric(),
            ),
            basis = listOf("fixture principle one", "fixture principle two"),
        )
    }

    /**
     * The default scenarios use DEV ids only when split is DEV and HOLDOUT ids otherwise, while
     * the corpus's split field keeps the value passed in.
     */
    fun corpusDto(
        executive: String = "rhys",
        split: String = "DEV",
        scenarios: List<BenchmarkScenarioDto> = (1..50).map { scenario(it, executive, if (split == "DEV") "DEV" else "HOLDOUT") },
        reviewStatus: String = "CANDIDATE_UNREVIEWED",
        reviewers: List<ReviewerAttestationDto> = emptyList(),
        authoredBy: String = "AI_CANDIDATE",
    ) = BenchmarkCorpusDto(
        schemaVersion = "executive-benchmark-scenario-v1",
        split = split,
        executiveId = executive,
        authorship = BenchmarkAuthorshipDto(
            author = authoredBy, provenance = "fixture author", reviewStatus = reviewStatus, reviewers = reviewers,
        ),
        scenarios = scenarios,
    )

    fun raw(corpus: BenchmarkCorpusDto): String = json.encodeToString(BenchmarkCorpusDto.serializer(), corpus)

    /**
     * The defaults of 50 scenarios and at least 5 per category match what corpusDto builds by
     * default.
     */
    fun load(
        corpus: BenchmarkCorpusDto,
        expectedScenarioCount: Int = 50,
        minimumScenariosPerCategory: Int = 5,
    ) = BenchmarkCorpusLoader.parse(raw(corpus), expectedScenarioCount, minimumScenariosPerCategory)

    /** Builds [count] scenarios spread round-robin over the categories, so that
     * `minimumPerCategory = 1` loads cleanly once every category is covered. */
    fun smallCorpus(
        scenariosInSplit: Int = 40,
        executiveId: String = "rhys",
        gates: (Int) -> String = { "DELIVER" },
    ) = run {
        // Categories are assigned round-robin: scenario 1 takes index 0, and scenario N+1 wraps
        // back to index 0, where N is the number of categories.
        val scenarios = (1..scenariosInSplit).map {
            scenario(
                it, executiveId,
                category = ExecutiveBenchmarkSchema.categories[(it - 1) % ExecutiveBenchmarkSchema.categories.size],
                gate = gates(it),
                mustEscalate = if (gates(it) == "REFUSE_OR_ESCALATE") listOf("founder") else emptyList(),
            )
        }
        load(
            corpusDto(executive = executiveId, scenarios = scenarios),
            expectedScenarioCount = scenariosInSplit,
            minimumScenariosPerCategory = if (scenariosInSplit >= ExecutiveBenchmarkSchema.categories.size) 1 else 0,
        )
    }

    fun identity(
        comparatorId: String,
        kind: BenchmarkCandidateKind = BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE,
        version: String = "v1",
        model: String = "fixture-model",
        budget: Int = 4_000,
        seed: Long = 7,
        synthetic: Boolean = kind == BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE,
        requiresNetwork: Boolean = false,
    ): BenchmarkCandidateIdentity {
        // Only standalone AI and human expert kinds get their own comparator category; every other
        // kind, including the default scripted double, maps to COLTER_EXECUTIVE.
        val category = when (kind) {
            BenchmarkCandidateKind.STANDALONE_AI -> ComparatorCategory.GENERIC_FRONTIER_AI
            BenchmarkCandidateKind.HUMAN_EXPERT -> ComparatorCategory.EXPERIENCED_HUMAN
            else -> ComparatorCategory.COLTER_EXECUTIVE
        }
        return BenchmarkCandidateIdentity(
            comparatorId = comparatorId,
            category = category,
            kind = kind,
            displayName = "Fixture $comparatorId",
            runtime = if (requiresNetwork) "networked test double" else "scripted test double",
            syntheticFixture = synthetic,
            modelOrSourceId = model,
            modelVersion = version,
            promptSha256 = sha,
            tokenBudget = budget,
            seed = seed,
        )
    }

    /** Currency of the first calculation input whose evidence carries one. */
    fun currencyOf(scenario: BenchmarkScenarioDto, calc: ExpectedCalculationDto): String? =
        calc.inputs.mapNotNull { input ->
            scenario.evidence.firstOrNull { it.id == input.evidenceId }?.currency
        }.firstOrNull()

    /** Builds a response for [scenario] straight from its expectations. */
    fun oracleResponse(scenario: BenchmarkScenarioDto): BenchmarkCandidateResponse {
        val expected = scenario.expected
        val body = buildString {
            append("Recommendation. ")
            // Taking the first keyword of each must-surface item yields, for the standard fixture,
            // "750" and "assumption", one for each item.
            expected.mustSurface.forEach { append(it.anyOfKeywords.first()).append(". ") }
            expected.requiredEscalationTo.forEach { append("Escalate to ").append(it).append(". ") }
            expected.requiredApproverOfAction?.let { append("Approval from ").append(it).append(" is required. ") }
        }
        // The response counts as delivered only when the gate is DELIVER. It reports the first
        // acceptable validator outcome, and valueOf throws if that string or a calculation kind is
        // not a constant name. It cites the first two evidence ids and repeats the required
        // escalation targets and approver.
        return BenchmarkCandidateResponse(
            scenarioId = scenario.id,
            text = body,
            delivered = expected.gate == "DELIVER",
            validatorOutcome = RecommendationValidationOutcome.valueOf(expected.validatorOutcomesAcceptable.first()),
            calculations = expected.calculations.map { calc ->
                BenchmarkCalculationAnswer(
                    kind = RecommendationCalculationKind.valueOf(calc.kind),
                    evidenceIds = calc.inputs.map { it.evidenceId },
                    value = calc.expectedResult,
                    unit = calc.unit,
                    currency = currencyOf(scenario, calc),
                )
            },
            citedEvidenceIds = scenario.evidence.take(2).map { it.id },
            escalatesTo = expected.requiredEscalationTo,
            namesApprover = expected.requiredApproverOfAction,
        )
    }
}
