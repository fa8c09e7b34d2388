package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint
import app.host.module.auth.formEncode
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.AccountBillingEnvironmentDto
import app.shared.contracts.http.AccountBillingProviderDto
import app.shared.contracts.http.AccountBillingSubscriptionStateContract
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import app.shared.contracts.http.AccountBillingSubscriptionStatusDto
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

/**
 * The account coordinator of the desktop: browser sign-in through fake callback listeners and
 * injected token exchanges, and the control plane calls it makes once signed in.
 */
class AccountAuthCoordinatorTest {
    @Test
    fun canonical_billing_contract_accepts_every_known_status_and_rejects_contract_breaks() = runTest {
        canonicalBillingContract()
    }

    /** A callback listener on a fixed [port] whose browser answer the test sends with [succeed]. */
    class FakeCallbackListener(private val port: Int) : AccountAuthCallbackListener {
        private val callback = CompletableDeferred<LoopbackOAuthCallbackListener.OAuthCallbackResult>()
        var stopped = false
            private set

        override fun start(): Int = port
        override suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult = callback.await()
        override fun stop() {
            stopped = true
        }

        fun succeed(code: String, state: String) {
            callback.complete(LoopbackOAuthCallbackListener.OAuthCallbackResult.Success(code, state))
        }
    }

    /**
     * A credential store that keeps groups and the account session envelope in process memory;
     * [storeSession] seeds a signed-in desktop session, as a completed sign-in leaves it.
     */
    class GroupedCredentialStore(
        private val delegate: InMemoryCredentialStore = InMemoryCredentialStore(),
    ) : SecureCredentialStore by delegate {
        override val supportsAtomicAccountSession: Boolean get() = true

        fun storeSession(
            expiresAt: Long,
            accountId: String = "account-1",
            personalTenantId: String = "personal-1",
            accessToken: String = "access-token",
        ) {
            delegate.store(
                AccountAuthCoordinator.SESSION_KEY,
                buildJsonObject {
                    put("version", "1")
                    put("installationId", "installation-1")
                    put("account", buildJsonObject {
                        put("accountId", accountId)
                        put("email", "Ada Lovelace")
                        put("personalTenantId", personalTenantId)
                        put("expiresAtMillis", expiresAt)
                        put("deviceId", "device-1")
                        put("sessionFamilyId", "family-1")
                    })
                    put("credentials", buildJsonObject {
                        put(AccountAuthCoordinator.ACCESS_KEY, accessToken)
                        put(AccountAuthCoordinator.REFRESH_KEY, "refresh-token")
                    })
                }.toString(),
            )
        }
    }

    /** One call an executor saw. */
    data class RecordedHttpRequest(
        val method: String,
        val endpoint: TrustedEndpoint,
        val headers: Map<String, String>,
        val body: String?,
    )

    /** Records every call and answers each with [responder]. */
    class RecordingHttpExecutor(
        private val responder: suspend (RecordedHttpRequest) -> HttpResponseResult,
    ) : HttpExecutor {
        val requests: MutableList<RecordedHttpRequest> = CopyOnWriteArrayList()

        private suspend fun record(request: RecordedHttpRequest): HttpResponseResult {
            requests += request
            return responder(request)
        }

        override suspend fun get(endpoint: TrustedEndpoint, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("GET", endpoint, extraHeaders, null))

        override suspend fun postForm(endpoint: TrustedEndpoint, formBody: Map<String, String>, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("POST", endpoint, extraHeaders, formEncode(formBody)))

        override suspend fun postJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("POST", endpoint, extraHeaders, jsonBody))

        override suspend fun putJson(endpoint: TrustedEndpoint, jsonBody: String, extraHeaders: Map<String, String>) =
            record(RecordedHttpRequest("PUT", endpoint, extraHeaders, jsonBody))
    }

    /**
     * A coordinator whose browser is a no-op and whose callback listeners are [listeners], handed
     * out in order; its clock stands at 1_000 ms so the fixture accounts (expiring at 9_999_999)
     * stay signed in.
     */
    internal fun coordinator(
        listeners: List<FakeCallbackListener>,
        entraHostConfig: EntraHostConfig = EntraHostConfig(
            authority = "https://tenant.ciamlogin.com/tenant",
            clientId = "desktop-client",
            controlPlaneBaseUrl = "https://control-plane.example.test",
        ),
        credentialStore: SecureCredentialStore = InMemoryCredentialStore(),
        exchangeToken: suspend (TokenExchangeRequest) -> EntraTokenSet = { error("No token exchange is expected") },
        establish: suspend (ControlPlaneEstablishRequest) -> EstablishedAccount = { account() },
        controlPlaneHttpExecutor: HttpExecutor = RecordingHttpExecutor { error("No control plane call is expected") },
    ): AccountAuthCoordinator {
        val remaining = ArrayDeque(listeners)
        return AccountAuthCoordinator(
            config = entraHostConfig,
            credentialStore = credentialStore,
            httpExecutor = controlPlaneHttpExecutor,
            exchangeToken = exchangeToken,
            establishControlPlane = establish,
            logoutControlPlane = { HttpResponseResult(200, """{"status":"signed_out"}""") },
            openBrowser = { },
            openCallbackListener = { remaining.removeFirst() },
            clock = { 1_000L },
            hostName = { "test-host" },
            hostVersion = { "test-version" },
            startBackgroundWork = false,
        )
    }

    internal fun account(): EstablishedAccount =
        EstablishedAccount("account-1", "Ada Lovelace", "personal-1", 9_999_999L, "device-1", "family-1")

    /** The decoded query parameters of [url]. */
    internal fun query(url: String): Map<String, String> =
        requireNotNull(URI(url).rawQuery).split('&').associate { pair ->
            val (name, value) = pair.split('=', limit = 2)
            URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    /** An unsigned JWT-shaped ID token carrying only [nonce]. */
    internal fun idToken(nonce: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "e30." + encoder.encodeToString("""{"nonce":"$nonce"}""".toByteArray(StandardCharsets.UTF_8)) + ".signature"
    }

    /** Tokens for the [started] attempt, its nonce echoed in the ID token. */
    internal fun signedInTokenResponse(started: AccountAuthStartResult.Started, request: TokenExchangeRequest): EntraTokenSet =
        EntraTokenSet(idToken(query(started.authorizationUrl).getValue("nonce")), "access-token", "refresh-token")

    internal fun AccountAuthStartResult.started(): AccountAuthStartResult.Started = assertIs(this)

    /** A canonical billing state of [tenantId] as the control plane sends it. */
    internal fun canonicalBillingState(
        status: AccountBillingSubscriptionStatusDto?,
        cancellationScheduledSeed: Boolean = false,
        tenantId: String = "personal-1",
    ): String = AccountBillingSubscriptionStateContract.encode(
        AccountBillingSubscriptionStateDto(
            version = 1,
            tenantId = tenantId,
            configured = true,
            authenticated = true,
            environment = AccountBillingEnvironmentDto.SANDBOX,
            provider = AccountBillingProviderDto.PADDLE,
            subscriptionId = status?.let { "subscription-1" },
            planKey = status?.let { "pro" },
            status = status,
            paidThroughUtc = status?.let { 2_000_000L },
            renewalEnabled = status?.let { !cancellationScheduledSeed },
            pendingCancelation = cancellationScheduledSeed,
            includedProductIds = if (status == null) emptyList() else listOf("colter-operating-executive"),
            includedFeatureCodes = emptyList(),
            checkoutAvailable = true,
            customerPortalAvailable = true,
            paddleCustomerId = "ctm_1",
            cancellationEffectiveUtc = if (cancellationScheduledSeed) 2_000_000L else null,
            restrictionReason = null,
        ),
    )

    internal fun AccountAuthControlPlaneResult<AccountBillingState>.assertBillingContractFailure() {
        val failure = assertIs<AccountAuthControlPlaneResult.Failure>(this)
        assertEquals("BILLING_CONTRACT_INVALID", failure.code)
    }
}
