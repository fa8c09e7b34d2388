package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationValidationDto

/** The executive recommendation runtime; here, what of a receipt may leave the host. */
class ExecutiveRecommendationRuntime {
    companion object {
        /**
         * A receipt as a reader may see it: a calculation that failed validation is removed rather
         * than shown with a wrong number, and withheld advice keeps no model content.
         */
        fun publicReceipt(receipt: ExecutiveRecommendationValidationDto): ExecutiveRecommendationValidationDto {
            val calculations = receipt.calculations.filter { it.deterministicResult != null }
            if (receipt.permitsDelivery) return receipt.copy(calculations = calculations)
            return receipt.copy(
                claims = emptyList(),
                calculations = calculations,
                contributions = emptyList(),
                recommendation = null,
                action = null,
                nextAction = null,
                confidence = null,
            )
        }
    }
}
