package app.shared.contracts.http

/**
 * The gate of a hosted deployment started the way hosts were before per-tenant entitlements: it
 * keeps that start-up (Founder HQ is always provisioned) but has no entitlement source, so it
 * grants nothing; running work needs a deployment with a real entitlement gate.
 */
class LegacyCompatibilityRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Denies every tenant, account and subject with one code, so this gate never grants.
     */
    override fun evaluate(tenantId: String, accountId: String, subjectKey: String, correlationId: String): EntitlementGateDecision =
        EntitlementGateDecision.denied(tenantId, "NO_ENTITLEMENT_SOURCE", correlationId)

    override fun recordUsage(tenantId: String, accountId: String, meter: String, quantity: Double, objectiveId: String?, correlationId: String) {
        // Throws instead of dropping the usage, so usage under this gate is never lost silently.
        throw IllegalStateException("No work runs under a gate without an entitlement source")
    }
}
