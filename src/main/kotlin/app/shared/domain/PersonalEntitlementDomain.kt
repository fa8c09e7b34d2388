package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * A paid capability of the personal desktop that the account control plane decides on. Local
 * models need no capability (a signed-in account is enough), so only cloud execution is listed.
 */
@Serializable
enum class ColterCapability { CLOUD_MODEL_EXECUTION }

/** The personal plan an account holds: the free tier, a running trial or the paid Premium plan. */
@Serializable
enum class PersonalEntitlementType { FREE, TRIAL, PREMIUM }
