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

/**
 * The company reality of a tenant as facts: what the customer's own records say (imported rows,
 * kept as the customer's assumptions until someone verifies them) and what is explicitly UNKNOWN.
 * An unknown is recorded rather than guessed, so nothing downstream can treat a gap as zero.
 * Every write runs in the caller's tenant and leaves a commercial audit event.
 */
class CompanyRealityFinanceService(private val facts: CompanyFactRepository, private val commercial: CommercialRepository) {
    /** Records that [domain] is not known for this tenant, and why. */
    fun registerUnknown(ctx: TenantContext, domain: FinanceDomain, claim: String, source: String = "company-reality"): CompanyFact {
        require(claim.isNotBlank()) { "An unknown must say what is not known" }
        return record(ctx, domain, claim, FactClassification.UNKNOWN, source, evidence = source, amount = null, currency = null)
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
    ): CompanyFact {
        val fact = CompanyFact(
            factId = "fact-${UUID.randomUUID()}", tenantId = ctx.tenantId, domain = domain, claim = claim,
            classification = classification, source = source, sourceType = FactSourceType.OPERATOR, owner = OWNER,
            evidence = evidence, amount = amount, freshness = FactFreshness.CURRENT, createdAt = Clock.System.now(),
            currency = currency,
        )
        commercial.transaction {
            facts.insertFact(fact)
            commercial.appendCommercialAudit(ctx.tenantId, "company-fact", fact.factId, "FACT_RECORDED:$domain:$classification")
        }
        return fact
    }

    private companion object {
        /** Finance facts are kept by CALDER, the canonical finance executive. */
        const val OWNER = "CALDER"
    }
}
