package app.host.account

/** The HTTP methods a proxied portal or staff call may carry. */
enum class AssessmentPortalProxyMethod { GET, POST, PUT, PATCH, DELETE }

/** One exact path shape: fixed segments, and `{}` for a single identifier segment. */
private class PathRule(val method: AssessmentPortalProxyMethod, pattern: String) {
    /**
     * "/tenants/{}/offers" gives ["tenants", "{}", "offers"]; only one leading slash is removed.
     */
    private val segments = pattern.removePrefix("/").split('/')

    fun matches(method: AssessmentPortalProxyMethod, path: String): Boolean {
        // A path that is relative or starts with "//" never matches, whatever the rule.
        if (method != this.method || !path.startsWith("/") || path.startsWith("//")) return false
        // A trailing slash adds an empty last segment, so "/tenants/" has two parts against one
        // and is refused. An empty segment also fails IDENTIFIER.
        val parts = path.removePrefix("/").split('/')
        if (parts.size != segments.size) return false
        // "/customer-profiles/abc-1" matches "/customer-profiles/{}", while "a%2Fb", "." and ".."
        // fail the identifier.
        return parts.zip(segments).all { (part, expected) -> if (expected == "{}") IDENTIFIER.matches(part) else part == expected }
    }

    /**
     * 1 to 128 characters, starting with a letter or digit, so "-x", "_" and any '%', '.', '?' or
     * '#' are refused.
     */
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
    /**
     * Email verification is listed for both GET and POST; every other path allows one method only.
     */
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
 * The control-plane calls Founder HQ staff may have this host forward (customer management,
 * commercial definitions, offers and invoices, reporting, vouchers, bundles, and a tenant's
 * financial control centre and business bank connection), matched exactly on
 * method and whole path. A read path is not thereby writable, nor the other way round.
 */
object StaffControlPlaneProxyAllowlist {
    /**
     * "/commercial-admin/customers/{}/{}" needs exactly two identifier segments.
     */
    private val reads = listOf(
        "/auth/staff/me",
        "/founder-hq/operations/health",
        "/founder-hq/guardians/health",
        "/assessment-commercial",
        "/assessment-commercial/catalogue",
        "/assessment-commercial/definition/v1/plan",
        "/assessment-commercial/definition/v1/base-price",
        "/assessment-commercial/customers",
        "/assessment-commercial/customers/{}",
        "/customer-profiles",
        "/customer-profiles/archived",
        "/customer-profiles/archived/{}",
        "/customer-profiles/{}",
        "/customer-profiles/{}/settings/company",
        "/assessment-commercial/tenants/{}/offers",
        "/assessment-commercial/tenants/{}/offers/{}",
        "/assessment-commercial/tenants/{}/orders/{}/invoice",
        "/assessment-commercial/tenants/{}/orders/{}/invoice/deliveries",
        "/commercial-admin/customers/{}/{}",
        "/tenants/{}/financial-control-centre",
        "/tenants/{}/calder/financial-summary",
    ).map { PathRule(AssessmentPortalProxyMethod.GET, it) }

    private val writes = listOf(
        "/assessment-commercial/customers",
        "/assessment-commercial/customers/{}/invitation/resend",
        "/assessment-commercial/customers/{}/invitation/revoke",
        "/customer-profiles",
        "/customer-profiles/{}/deactivate",
        "/customer-profiles/{}/archive",
        "/assessment-commercial/tenants/{}/offers",
        "/assessment-commercial/tenants/{}/offers/{}/transition",
        "/assessment-commercial/tenants/{}/offers/{}/scope-approval",
        "/assessment-commercial/tenants/{}/offers/{}/pricing-approval",
        "/assessment-commercial/tenants/{}/offers/{}/commercial-approval",
        "/assessment-commercial/tenants/{}/orders/{}/invoice/resend",
        "/assessment-commercial/definition/v1/apply",
        "/assessment-commercial/definition/v1/base-price/publish",
        "/founder-hq/reporting/customers/search",
        "/founder-hq/reporting/customers/summary",
        "/founder-hq/reporting/invoices/search",
        "/founder-hq/reporting/classifications",
        "/commercial-admin/vouchers/create",
        "/commercial-admin/vouchers/search",
        "/commercial-admin/vouchers/revoke",
        "/commercial-admin/customers/register",
        "/commercial-admin/customers/{}/{}/update",
        "/commercial-admin/customers/{}/{}/status",
        "/commercial-admin/customers/{}/{}/delete",
        "/tenants/{}/revolut-business/connection/authorize",
        "/tenants/{}/revolut-business/sync",
    ).map { PathRule(AssessmentPortalProxyMethod.POST, it) }

    private val replacements = listOf(
        "/customer-profiles/{}",
        "/customer-profiles/{}/settings/company/display-name",
        "/commercial-admin/bundles/{}",
    ).map { PathRule(AssessmentPortalProxyMethod.PUT, it) }

    /**
     * Each rule keeps its own method. "/customer-profiles/{}" is readable and replaceable, but a
     * POST to it is refused; "/customer-profiles" takes GET and POST but not PUT.
     */
    private val rules = reads + writes + replacements

    fun allows(method: AssessmentPortalProxyMethod, path: String): Boolean = allowedBy(rules, method, path)
}

/** The assessment report renderer's calls: preview resolution (read) and finalization (write). */
object AssessmentReportRendererProxyAllowlist {
    private val rules = listOf(
        PathRule(AssessmentPortalProxyMethod.GET, "/tenants/{}/assessments/{}/report/{}/preview-resolution"),
        PathRule(AssessmentPortalProxyMethod.POST, "/tenants/{}/assessments/{}/report/{}/finalization"),
    )

    fun allows(method: AssessmentPortalProxyMethod, path: String): Boolean = allowedBy(rules, method, path)
}

/** The customer assessment portal of one tenant: `/tenants/<tenant>/assessment-portal` and below. */
object HostedAssessmentPortalProxyAllowlist {
    /**
     * Same identifier shape as PathRule; group 1 is the tenant, and each following segment must be
     * an identifier with no trailing slash. "/tenants/t1/assessment-portal/x" gives "t1". Only the
     * path is checked; no method is involved.
     */
    private val portal = Regex("^/tenants/([A-Za-z0-9][A-Za-z0-9_-]{0,127})/assessment-portal(/[A-Za-z0-9][A-Za-z0-9_-]{0,127})*$")

    /** The tenant the portal path belongs to, or null when the path is not a portal path. */
    fun tenantOf(path: String): String? = portal.matchEntire(path)?.groupValues?.get(1)
}
