package app.host.executive.benchmark

/** A candidate that delegates to an injected function. */
internal class ScriptedCandidate(
    override val identity: BenchmarkCandidateIdentity,
    private val decider: (BenchmarkScenarioInput) -> BenchmarkCandidateResponse?,
) : BenchmarkCandidate {
    /**
     * A null from the script is passed through unchanged as the candidate's response.
     */
    override fun respond(input: BenchmarkScenarioInput) = decider(input)
}
