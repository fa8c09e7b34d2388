package app.host.model

import app.host.executive.AdapterCapabilities
import app.host.executive.AdapterExecutionRequest
import app.host.executive.AdapterExecutionResult
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.domain.ModelProvider

/**
 * A model the agent runtime can ask directly. [stream] blocks its thread while the model writes
 * and hands over each piece as it arrives; the runtime runs it where an interrupt can stop it.
 */
interface ModelAdapter {
    /**
     * These read [capabilities], so overriding that one value keeps them all consistent.
     */
    val provider: ModelProvider get() = capabilities.provider
    val isLocal: Boolean get() = capabilities.local
    val supportsVision: Boolean get() = capabilities.vision
    /**
     * Both names fall back to [name], and so to the class name when nothing is overridden.
     */
    val modelName: String get() = name
    val modelId: String get() = name

    /**
     * The adapter's own name and what it can do, for adapters written in the execution form
     * ([execute]); an adapter that names itself in no form is known by its class, and one that
     * declares no capabilities is taken as remote and text-only.
     */
    val name: String get() = javaClass.name
    val capabilities: AdapterCapabilities get() = AdapterCapabilities.UNDECLARED

    /**
     * The pinned identity of the model that answers, when the adapter knows it (definition,
     * provider, model and digest). Executive validation records it with each output; null means
     * only the adapter's own names are known.
     */
    val executionIdentity: ExecutiveModelIdentity? get() = null

    /*
     * An adapter writes one of three forms and the other two serve through it: [generate],
     * [generateForTenant] (the answer with the names of the model that gave it) or [execute]
     * (the request with its id and target). Each form's default goes to the next, so an adapter
     * that writes none of them cannot be called.
     */
    fun generate(prompt: String): String = generateForTenant("", ModelRequest(prompt)).text

    /** Answers [request] for [tenantId] ("" when the caller has no tenant). */
    fun generateForTenant(tenantId: String, request: ModelRequest): ModelResponse {
        val result = execute(AdapterExecutionRequest(request, modelId))
        // provider.name is the enum constant's name. The token counts are whatever [execute]
        // reported; by default they are estimates.
        return ModelResponse(result.output, provider.name, modelId, result.requestId, result.estimatedInputTokens, result.estimatedOutputTokens)
    }

    fun execute(request: AdapterExecutionRequest): AdapterExecutionResult {
        val output = generate(request.prompt)
        // The counts are character-based estimates (estimateTokens), not the model's own figures.
        return AdapterExecutionResult(request.request.id, output, request.executionTarget, estimateTokens(request.prompt), estimateTokens(output))
    }

    /**
     * By default the whole answer arrives as one chunk, and only after generate returns.
     */
    fun stream(prompt: String, onChunk: (String) -> Unit) = onChunk(generate(prompt))

    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        throw UnsupportedOperationException("$modelName does not read images")

    /** How a stream ended when the model reports the outcome instead of throwing. */
    sealed interface StreamResult {
        /** The model finished; [toolCalls] are the tool requests it made, if any. */
        data class Success(val toolCalls: List<String>) : StreamResult
        data class Error(val message: String) : StreamResult
    }
}

/**
 * The development model: answers at once on this machine with a reply built from the prompt,
 * so the host can be run and tried with no model server.
 */
class DevModelAdapter : ModelAdapter {
    /**
     * These override the derived properties directly. [capabilities] keeps its default, so code
     * reading it does not see these values.
     */
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = false
    override val modelName = "Development model"
    override val modelId = "dev-local"

    override fun generate(prompt: String): String =
        "[dev] I read your request (${prompt.length} characters): ${prompt.lineSequence().lastOrNull { it.isNotBlank() && !it.endsWith(":") }?.take(200).orEmpty()}"

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // Every word after the first carries its leading space, so the chunks join back to exactly
        // the generate text, even where there are repeated spaces.
        generate(prompt).split(" ").forEachIndexed { i, word -> onChunk(if (i == 0) word else " $word") }
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String =
        throw UnsupportedOperationException("The development model does not read images")
}

/** One request to a model; [id] names the call in the answer and the run's records. */
data class ModelRequest(val prompt: String, val id: String = java.util.UUID.randomUUID().toString())

/** A model's answer with the provider and model that gave it and its token counts. */
data class ModelResponse(
    val text: String,
    val provider: String,
    val model: String,
    val requestId: String,
    val inputTokens: Int,
    val outputTokens: Int,
)

/** A rough token count (about four characters a token) where the model reports none. */
internal fun estimateTokens(text: String): Int = (text.length + 3) / 4
