package app.shared.domain

import kotlinx.serialization.Serializable

/** Whether something read back still speaks for the present, has aged out, or can no longer be trusted at all. */
@Serializable
enum class FreshnessState { CURRENT, STALE, INVALIDATED, UNKNOWN }
