package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.PersonalCapabilityEvaluator
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.domain.PersonalEntitlementType
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.coroutines.runBlocking

/**
 * Starts [module] with the desktop signed in the way the program keeps an account: a session
 * (expiring in an hour) stored in the host's credential store, read back by its account
 * coordinator. The control plane's capability answer comes from a fake that allows cloud models
 * only when [premium]. The account signs out when the application stops, so the tests after it in
 * this JVM start signed out again.
 */
suspend fun ApplicationTestBuilder.signedInModule(premium: Boolean = true) {
    // The session keys go in as one group. The expiry is now plus 3_600_000 ms (one hour), which
    // is long enough for any single test to stay signed in.
    HostRuntime.accountCredentialStore.storeGroup(
        mapOf(
            AccountAuthCoordinator.ACCESS_KEY to "test-access",
            AccountAuthCoordinator.REFRESH_KEY to "test-refresh",
            AccountAuthCoordinator.ACCOUNT_ID_KEY to "account-local",
            AccountAuthCoordinator.DISPLAY_NAME_KEY to "local@example.test",
            AccountAuthCoordinator.PERSONAL_WORKSPACE_KEY to "personal-local",
            AccountAuthCoordinator.EXPIRY_KEY to (System.currentTimeMillis() + 3_600_000).toString(),
            AccountAuthCoordinator.SESSION_FAMILY_KEY to "family-local",
            AccountAuthCoordinator.DEVICE_ID_KEY to "device-local",
        ),
    )
    // This is installed before the session is restored and before module() runs, so the first
    // capability check already gets the fake answer. A free answer carries entitlement FREE and
    // reason PREMIUM_REQUIRED.
    HostRuntime.personalCapabilityCall = PersonalCapabilityEvaluator { capability ->
        AccountAuthControlPlaneResult.Success(
            PersonalCapabilityResponse(
                "account-local", capability, premium, if (premium) null else "PREMIUM_REQUIRED",
                if (premium) PersonalEntitlementType.PREMIUM else PersonalEntitlementType.FREE, System.currentTimeMillis(),
            ),
        )
    }
    // The session is read back from the credential store before the application starts, so the
    // module starts already signed in.
    HostRuntime.accountAuthCoordinator.restoreStoredSession()
    application {
        module()
        // HostRuntime lives for the whole JVM. Signing out on stop keeps the next test from
        // starting with this account.
        monitor.subscribe(ApplicationStopped) { runBlocking { HostRuntime.accountAuthCoordinator.signOut() } }
    }
}
