package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * How current a piece of evidence is when it is read. Worked out at read time from when the
 * evidence was observed, so a stored value never keeps claiming it is current.
 */
@Serializable
enum class FreshnessState { CURRENT, STALE, UNKNOWN, INVALIDATED }
