/*
 * Bundles a named test case: its candidate recommendation, context and reason.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationDto

data class Case(
    val name: String,
    val reason: String,
    val candidate: ExecutiveRecommendationDto,
    val context: ExecutiveRecommendationContext,
)
