package app.host.account

import app.host.conversation.ExecutiveChatAuthority
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.CommercialAuthorizationProviderRequirement
import app.shared.contracts.http.EntitlementGateUsageResponse
import app.shared.contracts.http.RuntimeUsageEvent
import java.io.IOException
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/** The offline customer authority lease: home of the lease scenarios. */
class OfflineCustomerAuthorityLeaseTest {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Test
    fun a_lease_holds_only_what_the_authority_last_confirmed() = runTest { runSecurityScenario() }

    @Test
    fun offline_sign_in_and_registration_say_the_internet_is_required() = testApplication { runOfflineSignInTest(this@OfflineCustomerAuthorityLeaseTest) }

    /** The desktop's stored session, one keychain entry per field, as the coordinator keeps it. */
    fun storeSignedInDesktopSession(store: SecureCredentialStore, accountId: String, personalTenantId: String, expiresAtMillis: Long) {
        store.store(AccountAuthCoordinator.ACCESS_KEY, "offline-access-token")
        store.store(AccountAuthCoordinator.ACCOUNT_ID_KEY, accountId)
        store.store(AccountAuthCoordinator.DISPLAY_NAME_KEY, accountId)
        store.store(AccountAuthCoordinator.PERSONAL_WORKSPACE_KEY, personalTenantId)
        store.store(AccountAuthCoordinator.EXPIRY_KEY, expiresAtMillis.toString())
        store.store(AccountAuthCoordinator.SESSION_FAMILY_KEY, "family-$accountId")
        store.store(AccountAuthCoordinator.DEVICE_ID_KEY, "device-$accountId")
    }

    /** An account authority whose reachability and answer the scenario switches by [mode]. */
    class SwitchableAuthority(private val accountId: String = "acct-offline-1") : ExecutiveChatAuthority {
        enum class Mode { OFFLINE_IO_EXCEPTION, OFFLINE_TRANSPORT_503, ONLINE_INDIVIDUAL_ONLY, ONLINE_UNAUTHORIZED_401, ONLINE_FORBIDDEN_403 }

        @Volatile var mode = Mode.ONLINE_INDIVIDUAL_ONLY

        override suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>> = when (mode) {
            Mode.OFFLINE_IO_EXCEPTION -> throw IOException("offline")
            Mode.OFFLINE_TRANSPORT_503 -> AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "unavailable")
            Mode.ONLINE_UNAUTHORIZED_401 -> AccountAuthControlPlaneResult.Failure(401, "ACCOUNT_REQUIRED", "revoked")
            Mode.ONLINE_FORBIDDEN_403 -> AccountAuthControlPlaneResult.Failure(403, "ACCOUNT_FORBIDDEN", "revoked")
            // An individual account: its personal tenant only, no Business.
            Mode.ONLINE_INDIVIDUAL_ONLY -> AccountAuthControlPlaneResult.Success(
                listOf(AccountTenant("tnt-personal-$accountId", "PERSONAL", "Personal", "ACTIVE", 1, "OWNER")),
            )
        }

        override suspend fun authorise(
            tenantId: String,
            executiveIds: List<String>,
            correlationPrefix: String,
            provider: CommercialAuthorizationProviderRequirement?,
        ): AccountAuthControlPlaneResult<BusinessCommercialAuthorizationSnapshot> =
            AccountAuthControlPlaneResult.Failure(403, "EXECUTIVE_NOT_ENTITLED", "No Business entitlement")

        override suspend fun recordUsage(event: RuntimeUsageEvent): AccountAuthControlPlaneResult<EntitlementGateUsageResponse> =
            AccountAuthControlPlaneResult.Failure(403, "EXECUTIVE_NOT_ENTITLED", "No Business entitlement")
    }
}
