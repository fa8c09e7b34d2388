package app.host.security

import app.host.persistence.Database
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.domain.HumanRole

/**
 * The identity part of a hosted start: the security audit chain must verify (a broken one needs
 * an authorized reconciliation first, so nothing is written over it), then Founder HQ is
 * provisioned in one transaction ([founderHqMembershipProvisioning], so a failure leaves no
 * tenant, grant or audit row behind). A customer-portal-only deployment provisions Founder HQ only
 * when [environment] names its owner; any other deployment always does.
 */
fun initializeHostedIdentityStore(
    database: Database,
    runtimeEntitlementGate: RuntimeEntitlementGate,
    audit: () -> SecurityAuditService,
    founderHqMembershipProvisioning: () -> Unit,
    environment: Map<String, String> = System.getenv(),
) {
    // Checked before anything is written, because provisioning appends audit records that would
    // otherwise land on a chain that does not verify.
    if (!audit().verifyChain()) throw HostedIdentityConfigurationException("SECURITY_AUDIT_RECONCILIATION_REQUIRED")
    // Only a customer-portal-only gate can skip provisioning, and only when the Founder HQ owner
    // variables are absent or blank. Every other gate always provisions.
    val provision = runtimeEntitlementGate !is CustomerPortalOnlyRuntimeEntitlementGate || FounderHqMembershipConfig.isConfigured(environment)
    // One transaction, so a drift exception rolls back the tenant row, the grant and their audit
    // records together.
    if (provision) database.transaction { founderHqMembershipProvisioning() }
}

/**
 * Checks the customer portal identity settings of a hosted start and fails closed: the browser
 * sign-in (`COLTER_PORTAL_ENTRA_TENANT_ID`, `_CLIENT_ID`, `_API_SCOPE`) and the API's validation
 * of its tokens (`COLTER_PORTAL_ENTRA_API_CLIENT_ID`, `COLTER_PORTAL_ENTRA_REQUIRED_SCOPE`,
 * `COLTER_PORTAL_ENTRA_AUTHORIZED_PARTY`) must
 * all be given and agree. The signing keys come from the customer sign-in host the portal's native
 * sign-in already names ([CustomerPortalAuthConfig.nativeAuthBase]); the issuer stays the tenant's
 * ciamlogin.com authority. Workforce (Founder HQ) settings are not needed here. Returns the token
 * validation settings; customer roles come from tenant memberships, never from the token, so every
 * customer token maps to the viewer role alone (the validator admits no token without a role).
 */
fun requireHostedCustomerPortalIdentityConfiguration(env: Map<String, String>): EntraIdConfig {
    // A blank or whitespace-only value counts as missing.
    fun value(key: String) = env[key]?.trim()?.takeIf(String::isNotEmpty)
    // Any exception from the browser settings becomes CONFIGURATION_INVALID. A null result means
    // the portal is not configured at all.
    val browser = runCatching { CustomerPortalAuthConfig.fromEnv(env) }.getOrElse {
        throw HostedIdentityConfigurationException("CUSTOMER_PORTAL_CONFIGURATION_INVALID")
    } ?: throw HostedIdentityConfigurationException("CUSTOMER_PORTAL_NOT_CONFIGURED")
    // The issuer is the browser authority with "/v2.0" appended. The key set is read from
    // "<nativeAuthBase>/<tenantId>/discovery/v2.0/keys".
    val api = EntraIdConfig(
        tenantId = browser.tenantId,
        clientId = value("COLTER_PORTAL_ENTRA_API_CLIENT_ID") ?: throw HostedIdentityConfigurationException("CUSTOMER_PORTAL_ENTRA_API_NOT_CONFIGURED"),
        issuer = "${browser.authority}/v2.0",
        jwksUrl = "${browser.nativeAuthBase}/${browser.tenantId}/discovery/v2.0/keys",
        roleMapper = { _, _, _ -> setOf(HumanRole.ADVISOR_VIEWER) },
        requiredScope = value("COLTER_PORTAL_ENTRA_REQUIRED_SCOPE") ?: throw HostedIdentityConfigurationException("CUSTOMER_PORTAL_SCOPE_NOT_CONFIGURED"),
        authorizedClientId = value("COLTER_PORTAL_ENTRA_AUTHORIZED_PARTY")
            ?: throw HostedIdentityConfigurationException("CUSTOMER_PORTAL_AUTHORIZED_PARTY_NOT_CONFIGURED"),
    )
    // Runs after the full config is built, so any disagreement between the API settings and the
    // browser settings fails start-up before the config is returned.
    validateCustomerPortalIdentityConfiguration(api, browser)
    return api
}
