package app.host.security

import java.io.File

/**
 * Decides whether an Azure CLI context may be used by this host. Only allow-listed Entra tenants
 * and subscriptions pass; anything that references the EROAD estate is refused outright, before
 * the allow-list is even consulted; a missing id fails closed. Allowed contexts run with their own
 * isolated CLI config directory, never the operator's default `~/.azure`.
 */
class AzureContextGuard(
    private val configDir: File,
    private val allowedTenantIds: Set<String>,
    private val allowedSubscriptionIds: Set<String>,
) {
    sealed interface Result {
        data class Allowed(val tenantId: String, val subscriptionId: String, val configDir: File) : Result
        data class Denied(val reason: String) : Result
    }

    fun authorize(tenantId: String?, subscriptionId: String?): Result {
        if (tenantId.isNullOrBlank()) return Result.Denied("Azure tenant id required")
        if (subscriptionId.isNullOrBlank()) return Result.Denied("Azure subscription id required")
        // The deny pattern is checked before the allow-list, so an allow-listed id that matches it
        // is still refused. It matches anywhere in the id, in any case.
        if (EROAD.containsMatchIn(tenantId)) return Result.Denied("EROAD tenant reference is never permitted")
        if (EROAD.containsMatchIn(subscriptionId)) return Result.Denied("EROAD subscription reference is never permitted")
        // Membership is exact and case-sensitive; an id differing only in case is refused.
        if (tenantId !in allowedTenantIds) return Result.Denied("Azure tenant is not on the allow-list")
        if (subscriptionId !in allowedSubscriptionIds) return Result.Denied("Azure subscription is not on the allow-list")
        // Tenant and subscription are checked each on their own; nothing ties an allowed
        // subscription to an allowed tenant.
        return Result.Allowed(tenantId, subscriptionId, configDir)
    }

    companion object {
        /** EROAD tenant, subscription and resource naming (eroad-*, the erams production estate). */
        private val EROAD = Regex("eroad|eramsprod", RegexOption.IGNORE_CASE)

        /** The isolated CLI config directory under [home]. */
        fun resolveConfigDir(home: String): File = File(home, ".azure-colter")
    }
}
