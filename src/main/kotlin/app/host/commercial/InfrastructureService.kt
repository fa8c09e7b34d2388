/*
 * Ties a tenant's infrastructure growth to recorded decisions. Fixed stage profiles and activation
 * requirements come from the private companion. Reinvestments follow a propose-then-decide
 * lifecycle stored in the InfrastructureRepository. proposeReinvestment stores a PROPOSED entry,
 * and decideReinvestment moves it to a decision once. recordCapitalMetrics accepts revenue-funded
 * spend only when some entry of the tenant is APPROVED, so it depends on that earlier decision.
 * Each write stamps the current clock time.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.InfrastructureRepository
import app.shared.domain.ActivationRequirement
import app.shared.domain.FounderCapitalMetrics
import app.shared.domain.InfrastructureProfile
import app.shared.domain.InfrastructureProfileKind
import app.shared.domain.ReinvestmentDecision
import app.shared.domain.ReinvestmentLedgerEntry
import app.shared.domain.TenantContext
import app.shared.domain.isNonExternalEvidenceRef
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Infrastructure grows only as revenue pays for it: the profiles say what each stage can carry,
 * reinvestments are proposed and decided by a named human (never executed from here), and
 * capital metrics are measurements backed by real evidence.
 */
class InfrastructureService(
    private val repository: InfrastructureRepository,
    @Suppress("unused") private val commercial: CommercialRepository,
) {
    /**
     * Builds a new map on each call, keyed by kind. associateBy keeps the last profile for a
     * repeated kind, and the three kinds listed here are distinct.
     */
    fun profiles(): Map<InfrastructureProfileKind, InfrastructureProfile> = PROFILES.associateBy { it.kind }

    /**
     * Returns the same companion list on every call, whatever the tenant.
     */
    fun revenueFundedActivationRequirements(): List<ActivationRequirement> = ACTIVATION_REQUIREMENTS

    /**
     * Only the limitation and the protected capability are validated. The resource and the cost
     * strings are stored as free text.
     */
    fun proposeReinvestment(
        ctx: TenantContext,
        resource: String,
        currentCost: String,
        limitationObserved: String,
        projectedCost: String,
        capabilityProtected: String,
        costPerConversionImpact: String? = null,
    ): ReinvestmentLedgerEntry {
        // limitationObserved is stored in the entry's justification field.
        require(limitationObserved.isNotBlank()) { "A reinvestment must name the limitation observed" }
        require(capabilityProtected.isNotBlank()) { "A reinvestment must name the capability it protects" }
        // One timestamp serves both createdAt, as an Instant, and updatedAt, as its string form,
        // so a new entry shows the two as equal.
        val now = Clock.System.now()
        return ReinvestmentLedgerEntry(
            entryId = "reinvest-${UUID.randomUUID()}", tenantId = ctx.tenantId, resource = resource, currentCost = currentCost,
            projectedCost = projectedCost, capabilityProtected = capabilityProtected, justification = limitationObserved,
            costPerConversionImpact = costPerConversionImpact, decision = ReinvestmentDecision.PROPOSED,
            createdAt = now, updatedAt = now.toString(),
        ).also(repository::insertReinvestment)
    }

    /** Decides a PROPOSED entry once; the decider must be a human, never an Executive or the system. */
    fun decideReinvestment(ctx: TenantContext, entryId: String, decision: ReinvestmentDecision, decidedBy: String): ReinvestmentLedgerEntry {
        // Rejecting PROPOSED as the target means a decision can never put an entry back into the
        // proposed state.
        require(decision != ReinvestmentDecision.PROPOSED) { "PROPOSED is not a decision" }
        // The actor check runs before anything is loaded, so a rejected decider touches no data.
        require(!isMachineActor(decidedBy)) { "$decidedBy may not decide a reinvestment" }
        // The entry is looked up with the caller's tenant id. A missing entry throws
        // IllegalStateException, not IllegalArgumentException.
        val entry = repository.loadReinvestment(ctx.tenantId, entryId) ?: throw IllegalStateException("No reinvestment $entryId")
        // This allows one decision per entry: once an entry has been decided, any later call fails
        // with "already" followed by its current decision.
        check(entry.decision == ReinvestmentDecision.PROPOSED) { "Reinvestment $entryId is already ${entry.decision}" }
        // approvedBy receives decidedBy whatever decision is made, not only for an approval.
        return entry.copy(decision = decision, approvedBy = decidedBy, updatedAt = Clock.System.now().toString())
            .also(repository::updateReinvestment)
    }

    /** Positive revenue-funded spend needs an approved reinvestment; every measurement needs real evidence. */
    fun recordCapitalMetrics(
        ctx: TenantContext,
        founderInfrastructureCapitalUsd: Double,
        revenueFundedInfrastructureUsd: Double,
        evidenceRefs: List<String>,
    ): FounderCapitalMetrics {
        // An empty list fails here before any ref is inspected.
        require(evidenceRefs.isNotEmpty()) { "Capital metrics need evidence" }
        // A single ref flagged by isNonExternalEvidenceRef rejects the whole list.
        require(evidenceRefs.none(::isNonExternalEvidenceRef)) { "Capital evidence must be real external evidence" }
        // Zero passes for both amounts. Only negative values are rejected.
        require(founderInfrastructureCapitalUsd >= 0.0 && revenueFundedInfrastructureUsd >= 0.0) { "Amounts must not be negative" }
        // Because of the short-circuit ||, a revenue-funded amount of 0.0 passes without loading
        // reinvestments. Any positive amount, such as 0.01, needs at least one APPROVED entry for
        // the tenant. That entry is not matched to a resource or an amount.
        require(
            revenueFundedInfrastructureUsd == 0.0 ||
                repository.loadReinvestments(ctx.tenantId).any { it.decision == ReinvestmentDecision.APPROVED },
        ) { "Revenue-funded spend needs an approved reinvestment" }
        // The constructor arguments are positional: tenant, founder capital, revenue-funded
        // amount, evidence refs, then the current time.
        return FounderCapitalMetrics(
            ctx.tenantId, founderInfrastructureCapitalUsd, revenueFundedInfrastructureUsd, evidenceRefs, Clock.System.now(),
        ).also(repository::insertCapitalMetrics)
    }

    private companion object {
        /**
         * Each profile's last argument names the next stage, forming the chain BOOTSTRAP →
         * COMMERCIAL → SCALE. SCALE's null ends the chain.
         */
        val PROFILES = listOf(
            InfrastructureProfile(
                InfrastructureProfileKind.BOOTSTRAP, "One owned host with a local SQLite database and file backups",
                listOf("single host: no failover", "durability limited to local backups"),
                listOf("first paying customer needs durability beyond one host", "backup restore time exceeds the review window"),
                InfrastructureProfileKind.COMMERCIAL,
            ),
            InfrastructureProfile(
                InfrastructureProfileKind.COMMERCIAL, "Hosted runtime on a managed SQL database with managed identity",
                listOf("one region", "shared runtime capacity across tenants"),
                listOf("sustained load beyond one runtime instance", "customer contracts require regional isolation"),
                InfrastructureProfileKind.SCALE,
            ),
            InfrastructureProfile(
                InfrastructureProfileKind.SCALE, "Multi-instance hosted runtime with isolated tenant capacity",
                listOf("cost grows with dedicated capacity"),
                listOf("none: final stage"),
                null,
            ),
        )

        /**
         * Each requirement pairs a capability with the condition for turning it on, as plain text.
         */
        val ACTIVATION_REQUIREMENTS = listOf(
            ActivationRequirement("managed database", "an approved reinvestment funded by recorded customer revenue"),
            ActivationRequirement("multi-instance runtime", "sustained load evidence and an approved reinvestment"),
            ActivationRequirement("regional isolation", "a paying customer contract that requires it"),
        )
    }
}
