package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.AcquisitionProspect
import app.shared.domain.FactClassification
import app.shared.domain.IndependenceClassification
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/**
 * The registry of prospective design partners. A prospect needs at least one public source and the
 * date it was observed; its web domain identifies it, so it is on record once. Each registration
 * lands in the commercial audit trail with the prospect.
 */
class ProspectRegistryService(
    private val repository: AcquisitionRepository,
    private val commercial: CommercialRepository,
) {
    fun registerProspect(
        name: String,
        domain: String,
        country: String,
        sector: String,
        classification: FactClassification,
        sources: List<String>,
        observedOn: String,
        independence: IndependenceClassification,
    ): AcquisitionProspect {
        // Domains are compared trimmed and lowercased, so " Example.COM" and "example.com" are one
        // prospect, and the stored domain is this key.
        val key = domain.trim().lowercase()
        require(name.isNotBlank() && key.isNotBlank()) { "a prospect needs a name and a web domain" }
        // Blank entries may sit in the list as stored; only one non-blank source is required.
        require(sources.any { it.isNotBlank() }) { "a prospect needs at least one public source" }
        // The date is only checked to parse as an ISO calendar date; the string is stored
        // unchanged.
        require(runCatching { LocalDate.parse(observedOn) }.isSuccess) { "observedOn must be an ISO date, not '$observedOn'" }
        val prospect = AcquisitionProspect(
            "prospect-${UUID.randomUUID()}", name.trim(), key, country, sector, classification, sources, observedOn, independence,
            Clock.System.now(),
        )
        commercial.transaction {
            // The duplicate check shares the transaction with the insert and the audit entry, so a
            // duplicate throws before either is written.
            require(repository.loadProspectByDomain(key) == null) { "prospect $key is already registered" }
            repository.insertProspect(prospect)
            commercial.appendCommercialAudit(AUDIT_SCOPE, "prospect", prospect.prospectId, "PROSPECT_REGISTERED:$key:$independence")
        }
        return prospect
    }

    fun prospects(): List<AcquisitionProspect> = repository.loadProspects()

    private companion object {
        /** Prospects belong to no tenant yet; their audit events live under the acquisition pipeline's scope. */
        const val AUDIT_SCOPE = "acquisition"
    }
}
