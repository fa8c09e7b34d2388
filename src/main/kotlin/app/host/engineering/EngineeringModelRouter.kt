package app.host.engineering

import app.host.persistence.EngineeringRepository
import app.shared.domain.EngineeringModelCandidate
import app.shared.domain.EngineeringRiskClass
import app.shared.domain.EngineeringRouteDecision
import app.shared.domain.ProviderAvailability

/**
 * Chooses the model for engineering work from the registered candidates: only enabled, available
 * models of at least the class the risk demands; among those a local model before a remote one,
 * then the cheapest, then the weakest sufficient class.
 */
class EngineeringModelRouter(private val repository: EngineeringRepository) {

    fun route(risk: EngineeringRiskClass): EngineeringRouteDecision {
        // Sorting on `availability != LOCAL_POSSIBLE` puts local candidates first, because false
        // orders before true. The final candidateId key keeps the choice stable when class and
        // cost tie. If no candidate survives the filters, the call throws instead of falling back
        // to a weaker model.
        val selected = repository.loadCandidates()
            .filter { it.enabled && it.availability != ProviderAvailability.UNAVAILABLE }
            .filter { it.modelClass >= risk.minimumModelClass }
            .sortedWith(
                compareBy<EngineeringModelCandidate>({ it.availability != ProviderAvailability.LOCAL_POSSIBLE })
                    .thenBy { it.costPerCallUsd }
                    .thenBy { it.modelClass }
                    .thenBy { it.candidateId },
            )
            .firstOrNull()
            ?: throw IllegalStateException("no enabled, available model of class ${risk.minimumModelClass} or stronger for $risk work")
        return EngineeringRouteDecision(
            risk, selected,
            "${selected.candidateId}: ${selected.modelClass} via ${selected.provider} (${selected.availability}) at ${selected.costPerCallUsd} USD",
        )
    }
}
