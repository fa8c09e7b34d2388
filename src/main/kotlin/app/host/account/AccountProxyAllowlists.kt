package app.host.account

/** The HTTP methods a proxied portal or staff call may carry. */
enum class AssessmentPortalProxyMethod { GET, POST, PUT, PATCH, DELETE }

/** One exact path shape: fixed segments, and `{}` for a single identifier segment. */
private class PathRule(val method: AssessmentPortalProxyMethod, pattern: String) {
    private val segments = pattern.removePrefix("/").split('/')

    fun matches(method: AssessmentPortalProxyMethod, path: String): Boolean {
        if (method != this.method || !path.startsWith("/") || path.startsWith("//")) return false
        val parts = path.removePrefix("/").split('/')
        if (parts.size != segments.size) return false
        return parts.zip(segments).all { (part, expected) -> if (expected == "{}") IDENTIFIER.matches(part) else part == expected }
    }

    companion object {
        /** No percent-encoding, dots-only, query or fragment can hide inside an identifier. */
        private val IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")
    }
}

private fun allowedBy(rules: List<PathRule>, method: AssessmentPortalProxyMethod, path: String): Boolean =
    rules.any { it.matches(method, path) }

/**
 * The account-service calls a hosted customer session may have this host forward, matched exactly
 * (method and whole path, no query or fragment). Anything else is refused here and never reaches
 * the account service.
 */
object HostedAccountProxyAllowlist {
    private val rules = listOf(
        PathRule(AssessmentPortalProxyMethod.GET, "/tenants"),
        PathRule(AssessmentPortalProxyMethod.GET, "/account/email-verification"),
        PathRule(AssessmentPortalProxyMethod.POST, "/account/email-verification"),
        PathRule(AssessmentPortalProxyMethod.POST, "/account/email-verification/confirm"),
        PathRule(AssessmentPortalProxyMethod.POST, "/entitlement-gate/call-admission/reserve"),
        PathRule(AssessmentPortalProxyMethod.POST, "/entitlement-gate/call-admission/begin"),
        PathRule(AssessmentPortalProxyMethod.POST, "/entitlement-gate/call-admission/settle"),
        PathRule(AssessmentPortalProxyMethod.POST, "/entitlement-gate/call-admission/release-unused"),
    )

    fun allows(method: AssessmentPortalProxyMethod, path: String): Boolean = allowedBy(rules, method, path)
}

/**
 * The control-plane calls Founder HQ staff may have this host forward: customer management and
 * commercial bundles, matched exactly.
 */
object StaffControlPlaneProxyAllowlist {
    private val rules = listOf(
        PathRule(AssessmentPortalProxyMethod.POST, "/commercial-admin/customers/register"),
        PathRule(AssessmentPortalProxyMethod.GET, "/commercial-admin/customers/{}/{}"),
        PathRule(AssessmentPortalProxyMethod.POST, "/commercial-admin/customers/{}/{}/update"),
        PathRule(AssessmentPortalProxyMethod.POST, "/commercial-admin/customers/{}/{}/status"),
        PathRule(AssessmentPortalProxyMethod.POST, "/commercial-admin/customers/{}/{}/delete"),
        PathRule(AssessmentPortalProxyMethod.PUT, "/commercial-admin/bundles/{}"),
    )

    fun allows(method: AssessmentPortalProxyMethod, path: String): Boolean = allowedBy(rules, method, path)
}
