package app.host.reliability

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider

private class PerfFastAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true; override val supportsVision = false; override val modelId = "model-local"; override val modelName = "local-dev"
    /**
     * Echoes at most 40 prompt characters, keeping the reply short whatever the prompt length.
     */
    override fun generate(prompt: String) = "[perf] ok ${prompt.take(40)}"
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Chunks keep their separating space, so concatenating every chunk rebuilds
        // generate(prompt) exactly.
        generate(prompt).split(" ").forEachIndexed { i, t -> onChunk(if (i == 0) t else " $t") }
    }
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String) = ""
}
