package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * How the commercial authority enforced an answer: ACTIVE_COMMERCIAL_ENFORCEMENT is a real
 * entitlement check; LEGACY_COMPATIBILITY only keeps old clients working and grants nothing.
 */
@Serializable
enum class CommercialEnforcementMode { ACTIVE_COMMERCIAL_ENFORCEMENT, LEGACY_COMPATIBILITY }
