package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.PersonalCapabilityEvaluator
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.domain.PersonalEntitlementType
import kotlinx.coroutines.runBlocking

/**
 * Signs the local host in as the program finds an account at start: the coordinator's stored
 * session in its credential store, expiring in an hour, read back as at a cold boot. The control
 * plane's capability answer comes from a fake that allows cloud models only when [premium].
 */
fun signInTestAccount(premium: Boolean = true) {
    mapOf(
        "colter-account-access" to "test-access",
        "colter-account-refresh" to "test-refresh",
        "colter-account-id-token" to "test-id",
        "colter-account-id" to "account-test",
        "colter-account-display-name" to "Test account",
        "colter-account-personal-workspace-id" to "personal-test",
        "colter-account-expiry" to (System.currentTimeMillis() + 3_600_000).toString(),
        "colter-account-session-family" to "family-test",
        "colter-account-device-id" to "device-test",
    ).forEach { (name, value) -> HostRuntime.accountCredentialStore.store(name, value) }
    HostRuntime.personalCapabilityCall = PersonalCapabilityEvaluator { capability ->
        AccountAuthControlPlaneResult.Success(
            PersonalCapabilityResponse(
                "account-test", capability, premium, if (premium) null else "PREMIUM_REQUIRED",
                if (premium) PersonalEntitlementType.PREMIUM else PersonalEntitlementType.FREE, System.currentTimeMillis(),
            ),
        )
    }
    runBlocking { HostRuntime.accountAuthCoordinator.restoreStoredSession() }
}
