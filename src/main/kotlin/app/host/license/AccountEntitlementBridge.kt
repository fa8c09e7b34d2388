package app.host.license

import app.host.account.LocalTenantMap
import app.host.module.CommercialCatalogueService
import app.host.persistence.CommercialRepository
import app.host.persistence.ModuleRepository
import app.shared.contracts.http.EntitlementSourceDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import kotlinx.datetime.Instant

/**
 * Turns the signed-in account's verified licence into LICENSE entitlement sources of the local
 * tenant it adopted, and nothing else: only a VALID or GRACE licence whose account and cloud
 * tenant are exactly those of the tenant's adoption ([mappingFor]) grants anything. Each licence
 * policy (licence id, entitlement version, issue time) is its own source lineage, ending one
 * millisecond after the licence's grace bound; a renewed policy expires the old lineage and opens
 * a new one, and sign-out, a lapsed licence or a lost adoption expire the licence sources only,
 * so free, subscription and other sources keep their own standing. Assignments and connections
 * are never touched. Reconciling again changes nothing.
 */
class AccountEntitlementBridge(
    private val gate: CommercialGate,
    private val modules: ModuleRepository,
    private val commercial: CommercialRepository,
    private val catalogue: CommercialCatalogueService,
    private val mappingFor: (String) -> LocalTenantMap?,
) {
    /** Brings the tenant's licence sources in line with the licence now; returns the active ones. */
    @Synchronized
    fun reconcile(tenantId: String): List<EntitlementSourceDto> {
        val at = catalogue.now()
        val wanted = grantedModules(tenantId)
        val licenceSources = commercial.entitlementSourcesForTenant(tenantId).filter { it.sourceType == EntitlementSourceTypeDto.LICENSE }
        val active = licenceSources.filter { it.status == EntitlementStatusDto.ACTIVE }
        val touched = mutableSetOf<String>()
        for (source in active) {
            // An active source survives only while a grant matches its module, licence id and
            // version exactly. A renewed policy changes the version, so its old lineage is expired
            // here and a new one opened below.
            if (wanted.none { it.matches(source) }) {
                commercial.expireEntitlementSource(source, at)
                touched += source.moduleId
            }
        }
        for (grant in wanted) {
            // A grant already active is left alone, so reconciling again writes nothing.
            if (active.none(grant::matches)) {
                // The id ends with the reconcile time, so a lineage reopened later gets a fresh id
                // rather than its expired one. Validity ends one millisecond past the grace bound:
                // a graceUntil of 1000 gives an end of 1001.
                commercial.createEntitlementSource(
                    "license-$tenantId-${grant.moduleId}-${grant.claims.licenseId}-${grant.claims.issuedAtMillis}-${at.toEpochMilliseconds()}",
                    tenantId, grant.moduleId, EntitlementSourceTypeDto.LICENSE, grant.claims.licenseId, grant.version,
                    EntitlementStatusDto.ACTIVE, Instant.fromEpochMilliseconds(grant.claims.issuedAtMillis),
                    Instant.fromEpochMilliseconds(grant.claims.graceUntilMillis + 1), null,
                )
            }
            // Every wanted module is re-projected, changed or not.
            touched += grant.moduleId
        }
        // Projections run only after all source writes for this pass.
        touched.forEach { catalogue.reconcileEntitlementProjection(tenantId, it) }
        return commercial.entitlementSourcesForTenant(tenantId)
            .filter { it.sourceType == EntitlementSourceTypeDto.LICENSE && it.status == EntitlementStatusDto.ACTIVE }
    }

    private class Grant(val moduleId: String, val claims: LicenseClaims) {
        /**
         * Pairs the entitlement version with the issue time, e.g. "3@5000", so a reissue at the
         * same entitlement version is still a new policy.
         */
        val version = "${claims.entitlementVersion}@${claims.issuedAtMillis}"

        fun matches(source: EntitlementSourceDto) =
            source.moduleId == moduleId && source.sourceReference == claims.licenseId && source.sourceVersion == version
    }

    /** The modules the licence grants this tenant now: none unless it is usable and bound to the tenant's adoption. */
    private fun grantedModules(tenantId: String): List<Grant> {
        val state = gate.currentState()
        // No claims, or a state other than VALID or GRACE, grants nothing, which expires every
        // active licence source above.
        val claims = state.claims?.takeIf { state.state == LicenseState.VALID || state.state == LicenseState.GRACE } ?: return emptyList()
        val mapping = mappingFor(tenantId) ?: return emptyList()
        // All three must match; a mapping returned for another local tenant is refused too.
        if (mapping.localTenantId != tenantId || mapping.accountId != claims.accountId || mapping.cloudTenantId != claims.tenantId) return emptyList()
        // distinct keeps a repeated key from opening two sources for one module; keys with no
        // module definition are skipped.
        return claims.moduleKeys.distinct().mapNotNull { key -> modules.moduleDefinitionByKey(key)?.let { Grant(it.id, claims) } }
    }
}
