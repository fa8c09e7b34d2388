package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.shared.domain.CompanyFact
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The company reality of a tenant as facts: what the customer's own records say (imported rows,
 * kept as the customer's assumptions until someone verifies them) and what is explicitly UNKNOWN.
 * An unknown is recorded rather than guessed, so nothing downstream can treat a gap as zero.
 * Every write runs in the caller's tenant and leaves a commercial audit event.
 */
class CompanyRealityFinanceService(private val facts: CompanyFactRepository, private val commercial: CommercialRepository) {
    /** Records that [domain] is not known for this tenant, and why. */
    fun registerUnknown(
        ctx: TenantContext,
        domain: FinanceDomain,
        claim: String,
        source: String = "company-reality",
        traceId: String? = null,
    ): CompanyFact {
        // With no traceId, the source doubles as the evidence.
        require(claim.isNotBlank()) { "An unknown must say what is not known" }
        // An unknown carries no amount and no currency, so no figure can be read off it.
        return record(ctx, domain, claim, FactClassification.UNKNOWN, source, evidence = traceId ?: source, amount = null, currency = null, traceId = traceId)
    }

    /** Records what the analysis [traceId] derived from the tenant's records: an inference, not a verified fact. */
    fun registerDerived(ctx: TenantContext, domain: FinanceDomain, claim: String, source: String, traceId: String): CompanyFact =
        record(ctx, domain, claim, FactClassification.INFERRED, source, evidence = traceId, amount = null, currency = null, traceId = traceId)

    /**
     * Records a fact as a human states it: what it is about ([subject]), who holds it ([sourceSystem],
     * FOUNDER for a founder's decision) and its evidence, verified by [verifiedBy] at [verifiedAt]
     * when someone checked it. A DECISIONS fact is decided when it is recorded.
     */
    fun registerFact(
        ctx: TenantContext,
        domain: FinanceDomain,
        claim: String,
        classification: FactClassification,
        subject: String,
        sourceType: FactSourceType,
        sourceSystem: String,
        evidence: String,
        verifiedAt: Instant? = null,
        verifiedBy: String? = null,
    ): CompanyFact {
        // createdAt and decidedAt share one instant.
        val now = Clock.System.now()
        // The subject is stored as source and the sourceSystem as owner. decidedAt is set only for
        // the DECISIONS domain and is null otherwise.
        val fact = CompanyFact(
            factId = "fact-${UUID.randomUUID()}", tenantId = ctx.tenantId, domain = domain, claim = claim,
            classification = classification, source = subject, sourceType = sourceType, owner = sourceSystem,
            evidence = evidence, freshness = FactFreshness.CURRENT, createdAt = now, verifiedAt = verifiedAt,
            verifiedBy = verifiedBy, decidedAt = now.takeIf { domain == FinanceDomain.DECISIONS },
        )
        return insert(ctx, fact)
    }

    /** Records a figure from the customer's own records; it stays an ASSUMPTION until verified. */
    fun registerSupplied(
        ctx: TenantContext,
        domain: FinanceDomain,
        claim: String,
        source: String,
        evidence: String,
        amount: Long?,
        currency: String?,
    ): CompanyFact = record(ctx, domain, claim, FactClassification.ASSUMPTION, source, evidence, amount, currency)

    fun facts(ctx: TenantContext): List<CompanyFact> = facts.loadFacts(ctx.tenantId)

    /** Marks the fact [factId] stale (its claim and verification stay as recorded); [reason] goes to the audit. */
    fun markStale(ctx: TenantContext, factId: String, reason: String): CompanyFact =
        change(ctx, factId, "FACT_MARKED_STALE", reason) { it.copy(freshness = FactFreshness.STALE) }

    /** Records [evidence] contradicting the fact [factId], unresolved: the claim stays as recorded. */
    fun markContradicted(ctx: TenantContext, factId: String, evidence: List<String>, reason: String): CompanyFact {
        // An empty evidence list is refused, so every contradiction names at least one reference.
        require(evidence.isNotEmpty()) { "A contradiction must name its evidence" }
        // distinct keeps the first occurrence. Recording the same evidence again adds nothing.
        return change(ctx, factId, "FACT_CONTRADICTED", reason) { it.copy(contradictoryEvidence = (it.contradictoryEvidence + evidence).distinct()) }
    }

    /** Links the fact [factId] to its recorded [replacement]; the replaced fact stays on record. */
    fun supersede(ctx: TenantContext, factId: String, replacement: CompanyFact): CompanyFact {
        // A fact cannot supersede itself, and its replacement must belong to the caller's tenant.
        require(replacement.tenantId == ctx.tenantId && replacement.factId != factId) { "A fact is replaced by another fact of the same tenant" }
        // The replacement must already be stored. This call never inserts it.
        requireNotNull(facts.loadFact(ctx.tenantId, replacement.factId)) { "The replacement fact is not on record" }
        // The replacement's id serves as the reason, so the audit reads
        // FACT_SUPERSEDED:<replacement id>.
        return change(ctx, factId, "FACT_SUPERSEDED", replacement.factId) { it.copy(supersededBy = replacement.factId) }
    }

    private fun change(ctx: TenantContext, factId: String, event: String, reason: String, edit: (CompanyFact) -> CompanyFact): CompanyFact {
        require(reason.isNotBlank()) { "A change to a fact must say why" }
        // The load is scoped to the tenant, so another tenant's fact fails here as missing.
        val current = requireNotNull(facts.loadFact(ctx.tenantId, factId)) { "No fact $factId for this tenant" }
        val changed = edit(current)
        // The update and its audit entry commit together. The fact was read before the transaction
        // began.
        commercial.transaction {
            facts.updateFact(changed)
            commercial.appendCommercialAudit(ctx.tenantId, "company-fact", factId, "$event:$reason")
        }
        return changed
    }

    fun unknowns(ctx: TenantContext): List<CompanyFact> = facts(ctx).filter { it.classification == FactClassification.UNKNOWN }

    private fun record(
        ctx: TenantContext,
        domain: FinanceDomain,
        claim: String,
        classification: FactClassification,
        source: String,
        evidence: String,
        amount: Long?,
        currency: String?,
        traceId: String? = null,
    ): CompanyFact {
        // Facts recorded here are always from OPERATOR sources and owned by OWNER.
        val fact = CompanyFact(
            factId = "fact-${UUID.randomUUID()}", tenantId = ctx.tenantId, domain = domain, claim = claim,
            classification = classification, source = source, sourceType = FactSourceType.OPERATOR, owner = OWNER,
            evidence = evidence, amount = amount, freshness = FactFreshness.CURRENT, createdAt = Clock.System.now(),
            currency = currency, traceId = traceId,
        )
        return insert(ctx, fact)
    }

    private fun insert(ctx: TenantContext, fact: CompanyFact): CompanyFact {
        // The fact and its audit entry commit together. The fact is returned as built.
        commercial.transaction {
            facts.insertFact(fact)
            commercial.appendCommercialAudit(ctx.tenantId, "company-fact", fact.factId, "FACT_RECORDED:${fact.domain}:${fact.classification}")
        }
        return fact
    }

    private companion object {
        /** Finance facts are kept by CALDER, the canonical finance executive. */
        const val OWNER = "CALDER"
    }
}
