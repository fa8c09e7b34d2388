package app.shared.domain

import kotlinx.serialization.Serializable

/** The kind of server a model adapter talks to. */
@Serializable
enum class ModelProvider { OLLAMA, OPENAI_COMPATIBLE }
