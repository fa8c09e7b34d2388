package app.shared.domain

import kotlinx.serialization.Serializable

/** How far a reader may rely on a piece of knowledge; stale or undated evidence is LOW. */
@Serializable
enum class KnowledgeConfidence { HIGH, MEDIUM, LOW }
