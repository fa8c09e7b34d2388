package app.shared.domain

import kotlinx.serialization.Serializable

/** The strength of an engineering model; a stronger class may take any weaker class's work. */
@Serializable
enum class EngineeringModelClass { ENGINEERING_FAST, ENGINEERING_STRONG }

/** How risky a piece of engineering work is; the router maps it to the weakest model class allowed. */
@Serializable
enum class EngineeringRiskClass(val minimumModelClass: EngineeringModelClass) {
    /**
     * Low-risk work names the fast class as its minimum; a strong model also qualifies, because a
     * stronger class may take any weaker class's work.
     */
    LOW(EngineeringModelClass.ENGINEERING_FAST),
    /**
     * High-risk work names the strong class as its minimum, so a fast model falls below it.
     */
    HIGH(EngineeringModelClass.ENGINEERING_STRONG),
}

/** Where a model can run: on this machine, at a configured remote provider, or not at all. */
@Serializable
enum class ProviderAvailability { LOCAL_POSSIBLE, REMOTE_CONFIGURED, UNAVAILABLE }

/** A model the engineering router may choose, with its cost per call in USD. */
@Serializable
data class EngineeringModelCandidate(
    val candidateId: String,
    val modelClass: EngineeringModelClass,
    val provider: String,
    val model: String,
    val availability: ProviderAvailability,
    val costPerCallUsd: Double,
    val enabled: Boolean,
)

/** The router's choice for one risk class and why. */
@Serializable
data class EngineeringRouteDecision(
    val riskClass: EngineeringRiskClass,
    val selected: EngineeringModelCandidate,
    val reason: String,
)
