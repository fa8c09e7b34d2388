package app.host.executive.benchmark

/** Answers from the fixture itself, using the scenario whose id matches the input. */
class OracleCandidate(
    private val corpus: LoadedBenchmarkCorpus,
    override val identity: BenchmarkCandidateIdentity = BenchmarkFixtures.identity("oracle"),
) : BenchmarkCandidate {
    /**
     * first throws NoSuchElementException when no scenario in the corpus has the input's id. If
     * several share an id, only the first one answers.
     */
    override fun respond(input: BenchmarkScenarioInput): BenchmarkCandidateResponse? =
        BenchmarkFixtures.oracleResponse(corpus.corpus.scenarios.first { it.id == input.scenarioId })
}
