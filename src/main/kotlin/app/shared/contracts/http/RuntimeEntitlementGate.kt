package app.shared.contracts.http

/**
 * Asks whether a tenant is entitled to run something before any model is reached, and meters what
 * actually ran. [recordUsage] is called only after the work it meters has happened and been stored.
 */
interface RuntimeEntitlementGate {
    fun evaluate(tenantId: String, accountId: String, subjectKey: String, correlationId: String): EntitlementGateDecision

    fun recordUsage(
        tenantId: String,
        accountId: String,
        meter: String,
        quantity: Double,
        objectiveId: String?,
        correlationId: String,
    )
}
