package app.shared.contracts.http

/**
 * The gate of a hosted deployment that serves only the customer portal: it runs no executive work,
 * so every request to run some is refused, and there is never usage to meter.
 */
class CustomerPortalOnlyRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Denies every call with CUSTOMER_PORTAL_ONLY, whatever the tenant, account or subject. The
     * denial factory leaves the subject key blank.
     */
    override fun evaluate(tenantId: String, accountId: String, subjectKey: String, correlationId: String): EntitlementGateDecision =
        EntitlementGateDecision.denied(tenantId, "CUSTOMER_PORTAL_ONLY", correlationId)

    override fun recordUsage(tenantId: String, accountId: String, meter: String, quantity: Double, objectiveId: String?, correlationId: String) {
        // Throws rather than dropping the usage, so any metering call here fails instead of being
        // silently lost.
        throw IllegalStateException("A customer-portal-only deployment runs no metered work")
    }
}
