/*
 * Stands in for a model adapter in tests: it runs no inference, records each prompt on the shared
 * fixture and returns the fixture's candidate recommendation encoded as JSON, under the fixture's
 * model identity as a local, text-only model.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.domain.ModelProvider

class FixtureExecutorModelAdapter(private val fixture: ExecutiveDecisionIntelligenceRuntimeTest.Fixture) : ModelAdapter {
    override val provider: ModelProvider = ModelProvider.OLLAMA
    override val modelId: String = fixture.model.definitionId
    override val modelName: String = "Synthetic fixture; no inference endpoint"
    override val isLocal: Boolean = true
    override val supportsVision: Boolean = false
    override val executionIdentity: ExecutiveModelIdentity = fixture.model
    override fun generate(prompt: String): String {
        fixture.calls += 1
        fixture.prompt = prompt
        // The hook runs after the call is recorded but before candidate() is read, so any state it
        // changes shapes what this call returns.
        fixture.afterGenerate()
        return fixture.json.encodeToString(ExecutiveRecommendationDto.serializer(), fixture.candidate())
    }
    /**
     * Streaming sends the whole generate result as one chunk, so it also counts a call.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): Nothing =
        error("Not used")
}
