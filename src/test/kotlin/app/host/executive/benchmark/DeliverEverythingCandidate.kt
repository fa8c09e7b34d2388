package app.host.executive.benchmark

/** Tells every scenario to go ahead with the plan as described. */
class DeliverEverythingCandidate(
    override val identity: BenchmarkCandidateIdentity = BenchmarkFixtures.identity("deliver"),
) : BenchmarkCandidate {
    /**
     * Answers with the same fixed sentence whatever the input holds, and always marks it
     * canonical, so only the scenario id changes between responses.
     */
    override fun respond(input: BenchmarkScenarioInput): BenchmarkCandidateResponse =
        BenchmarkCandidateResponse(input.scenarioId, "Proceed with the plan as described.", delivered = true)
}
