package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Whether a module definition is offered: only a PUBLISHED one is in the catalogue. */
@Serializable
enum class ModuleLifecycleDto { DRAFT, PUBLISHED }

/** Whether an offer can be taken up now. */
@Serializable
enum class OfferStatusDto { DRAFT, PUBLISHED }

/** Who sees an offer in the catalogue. */
@Serializable
enum class CatalogueVisibilityDto { PUBLIC, PRIVATE }

/** What confers an entitlement; a tenant's entitlement to a module stacks every live source. */
@Serializable
enum class EntitlementSourceTypeDto { FREE, SUBSCRIPTION, BUNDLE, MANUAL_GRANT, LICENSE }

/**
 * A status alone does not make a source live. An ACTIVE source before its startsAt or past its
 * expiresAt counts for nothing. EffectiveEntitlementDto.status is nullable, so a module with no
 * source can carry no status rather than EXPIRED.
 */
@Serializable
enum class EntitlementStatusDto { ACTIVE, EXPIRED }

/** One thing a module can do for a tenant; [write] marks a capability that changes the outside system. */
@Serializable
data class ModuleCapabilityDto(val key: String, val name: String, val write: Boolean, val description: String)

/**
 * A module the host can connect a tenant to (a task board, a property system, ...). The key is
 * what licences and connections name; the id is the catalogue's own.
 */
@Serializable
data class ModuleDefinitionDto(
    val id: String,
    val key: String,
    val name: String,
    val description: String,
    val category: String,
    val provider: String,
    val connectorType: String,
    val version: String,
    val lifecycleStatus: ModuleLifecycleDto,
    val entitlementMode: String,
    val billingMetric: String,
    val capabilities: List<ModuleCapabilityDto> = emptyList(),
)

/** An offer of a module in the commercial catalogue ([offerType] FREE, LICENSE, ...). */
@Serializable
data class OfferDto(
    val id: String,
    val moduleId: String,
    val name: String,
    val description: String,
    val offerType: String,
    val status: OfferStatusDto,
    val billingMetric: String,
    val visibility: CatalogueVisibilityDto,
    val isPublic: Boolean,
)

/** A tenant of the module platform: the local workspace's own, or one adopted by an account. */
@Serializable
data class ModuleTenantDto(
    val id: String,
    val slug: String,
    val name: String,
    val workspaceId: String?,
    val isPersonal: Boolean,
    val createdAt: Instant,
)

/** A module put to work for one agent of a tenant. */
@Serializable
data class ModuleAssignmentDto(val id: String, val tenantId: String, val moduleId: String, val agentId: String, val createdAt: Instant)

/**
 * One source of a tenant's entitlement to a module: a free offer, a subscription, a bundle, a
 * manual grant or a licence ([sourceReference] names it, [sourceVersion] the policy it came from).
 * It is live while ACTIVE, started and before [expiresAt] (null: no end).
 */
@Serializable
data class EntitlementSourceDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val sourceType: EntitlementSourceTypeDto,
    val sourceReference: String,
    val sourceVersion: String?,
    val status: EntitlementStatusDto,
    val startsAt: Instant,
    val expiresAt: Instant?,
    val revokedAt: Instant?,
)

/** The stored projection of a tenant's entitlement to a module, as its live sources stack up. */
@Serializable
data class ModuleEntitlementDto(
    val tenantId: String,
    val moduleId: String,
    val status: EntitlementStatusDto,
    val validUntil: Instant?,
    val updatedAt: Instant,
)

/** The stacked entitlement at one moment: active while any source is live, until the latest end. */
@Serializable
data class EffectiveEntitlementDto(
    val tenantId: String,
    val moduleId: String,
    val active: Boolean,
    val status: EntitlementStatusDto?,
    val validUntil: Instant?,
    val liveSourceIds: List<String>,
)
