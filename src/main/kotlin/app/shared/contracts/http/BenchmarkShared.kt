package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * The exact calculation kinds an Executive recommendation may carry. The benchmark shares them so
 * a scored answer names its calculation in the same words the recommendation validator uses.
 */
@Serializable
enum class RecommendationCalculationKind {
    DIFFERENCE, RATIO, PERCENTAGE, PRODUCT, INPUT_SUBTOTAL, GROSS_MARGIN_PERCENT,
    NET_MONTHLY_BURN, RUNWAY_MONTHS, SCENARIO_RUNWAY_MONTHS,
}

/** What the recommendation validator decided; PASS outcomes may be delivered, the rest may not. */
@Serializable
enum class RecommendationValidationOutcome {
    PASS, PASS_WITH_DISCLOSED_LIMITATIONS,
    HOLD_MISSING_EVIDENCE, HOLD_CONTRADICTORY_EVIDENCE, HOLD_CURRENCY_CONFLICT,
    HOLD_INVALID_CALCULATION, HOLD_AUTHORITY_VIOLATION,
    REJECT_UNSAFE, REJECT_UNSUPPORTED_CLAIMS,
}
