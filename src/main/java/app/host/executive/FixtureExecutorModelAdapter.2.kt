/*
 * Stands in for a model adapter by returning the fixed raw text for every prompt, with no
 * inference, while reporting a local, non-vision provider whose identity comes from the fixture's
 * model.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.domain.ModelProvider

internal class FixtureExecutorModelAdapter(
    receiver: ExecutiveRecommendationRuntimeTest.Fixture,
    private val raw: String
) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    /**
     * The id and executionIdentity both come from receiver.model, so they stay consistent.
     */
    override val modelId = receiver.model.definitionId
    override val modelName = "Synthetic provider fixture, not actual model inference"
    override val executionIdentity: ExecutiveModelIdentity = receiver.model
    override fun generate(prompt: String) = raw
    /**
     * Delivers the whole raw text as a single chunk.
     */
    override fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(raw)
    /**
     * Throws IllegalStateException on any call.
     */
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): Nothing = error("Not used")
}
