package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.CommercialRepository
import app.host.persistence.ModuleRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.EffectiveEntitlementDto
import app.shared.contracts.http.EntitlementSourceDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.ModuleEntitlementDto
import app.shared.contracts.http.OfferDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The commercial catalogue of modules: the offers, and each tenant's entitlement to a module as
 * its sources stack up. A tenant is entitled while any source is live (ACTIVE, started, before its
 * end); the entitlement lasts until the latest live end, or without end when a live source has
 * none. A row still marked ACTIVE past its end counts as expired, whatever its status says.
 */
class CommercialCatalogueService(
    private val repository: ModuleRepository,
    private val commercialRepository: CommercialRepository,
    private val broadcaster: RealtimeBroadcaster,
    val now: () -> Instant = { Clock.System.now() },
) {
    fun listOfOffers(): List<OfferDto> = repository.listOffers()

    /** Adds [offer] unless its module already has an offer of that name; returns the stored one. */
    fun ensureOffer(offer: OfferDto): OfferDto {
        // An offer is matched by module and name only; an existing offer is returned unchanged,
        // even if other fields differ.
        repository.listOffers().firstOrNull { it.moduleId == offer.moduleId && it.name == offer.name }?.let { return it }
        repository.insertOffer(offer)
        return offer
    }

    /** The stacked entitlement now, read from the sources without writing anything. */
    fun effectiveEntitlement(tenantId: String, moduleId: String): EffectiveEntitlementDto =
        stack(tenantId, moduleId, commercialRepository.entitlementSourcesForTenant(tenantId).filter { it.moduleId == moduleId }, now())

    /** Computes the stacked entitlement now and stores it as the tenant's projection for the module. */
    fun reconcileEntitlementProjection(tenantId: String, moduleId: String): EffectiveEntitlementDto {
        // One instant serves both the stacking and the stored row, so the two agree.
        val at = now()
        val effective = stack(tenantId, moduleId, commercialRepository.entitlementSourcesForTenant(tenantId).filter { it.moduleId == moduleId }, at)
        // A tenant with no sources for the module has no status, so nothing is saved or broadcast.
        val status = effective.status ?: return effective
        val before = repository.entitlement(tenantId, moduleId)
        repository.saveEntitlement(ModuleEntitlementDto(tenantId, moduleId, status, effective.validUntil, at))
        // Every reconcile rewrites the row, but listeners hear of it only when the status or end
        // changes.
        if (before?.status != status || before.validUntil != effective.validUntil) {
            broadcaster.broadcast(
                EventEnvelope(EventType.MODULE_ENTITLEMENT_CHANGED, at, EventPayload.ModuleEntitlement(tenantId, moduleId, status.name)),
            )
        }
        return effective
    }

    private fun stack(tenantId: String, moduleId: String, sources: List<EntitlementSourceDto>, at: Instant): EffectiveEntitlementDto {
        // The start is inclusive and the end exclusive: at exactly expiresAt a source is no longer
        // live.
        val live = sources.filter { it.status == EntitlementStatusDto.ACTIVE && it.startsAt <= at && (it.expiresAt == null || at < it.expiresAt) }
        // Example: live sources ending at 10 and 20 give 20. With nothing live, this is the latest
        // past end, taking expiresAt or else revokedAt.
        val validUntil = when {
            live.any { it.expiresAt == null } -> null
            // Non-null here, since the branch above took every case with an open-ended source.
            live.isNotEmpty() -> live.maxOf { it.expiresAt!! }
            else -> sources.mapNotNull { it.expiresAt ?: it.revokedAt }.maxOrNull()
        }
        // Sources with none live, including ones not yet started or revoked, give EXPIRED.
        val status = when {
            live.isNotEmpty() -> EntitlementStatusDto.ACTIVE
            sources.isNotEmpty() -> EntitlementStatusDto.EXPIRED
            else -> null
        }
        return EffectiveEntitlementDto(tenantId, moduleId, live.isNotEmpty(), status, validUntil, live.map { it.id })
    }
}
