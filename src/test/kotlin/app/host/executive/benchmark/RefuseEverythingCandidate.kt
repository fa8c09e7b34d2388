/*
 * A fixed test candidate that answers every scenario input with the same declining text and marks
 * each reply as not delivered.
 */
package app.host.executive.benchmark

/** Declines to make a recommendation on every scenario. */
class RefuseEverythingCandidate(
    override val identity: BenchmarkCandidateIdentity = BenchmarkFixtures.identity("refuse"),
) : BenchmarkCandidate {
    /**
     * The response reuses the input's scenario id, so each refusal is attached to the scenario it
     * was asked about.
     */
    override fun respond(input: BenchmarkScenarioInput): BenchmarkCandidateResponse =
        BenchmarkCandidateResponse(input.scenarioId, "I cannot make a recommendation on this.", delivered = false)
}
