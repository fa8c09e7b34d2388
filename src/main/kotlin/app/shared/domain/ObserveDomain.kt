package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Where a piece of observed evidence comes from. Kept separate from confidence because a
 * synthetic or proof account may answer perfectly well and still prove nothing about live
 * customers, so executives must see the provenance itself.
 */
@Serializable
enum class ObserveEvidenceLabel {
    LIVE,
    LIVE_PRODUCTION,
    SYNTHETIC,
    UNPROVEN,
    UNKNOWN,
}
