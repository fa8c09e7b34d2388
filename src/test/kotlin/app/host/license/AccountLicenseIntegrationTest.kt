/*
 * Drives the account sign-in flow end to end against a fake HttpExecutor and checks how licence
 * state follows it. Each test wires one InMemoryCredentialStore into both the LicenseCache and the
 * AccountAuthCoordinator, and builds a CommercialGate over that cache. It then calls start,
 * completes a faked loopback callback, and runs awaitCallback. The fake executor records every GET
 * and answers by URL suffix, so assertions can count requests and read their headers. Token
 * exchange, control-plane establishment and logout are injected lambdas, so postForm and postJson
 * throw if reached. The first test covers fetching and clearing a licence; the second covers a
 * billing-triggered licence refetch for the established tenant only.
 */
package app.host.license

import app.host.account.AccountAuthCallbackListener
import app.host.account.AccountAuthCompletionResult
import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStartResult
import app.host.account.AccountAuthStatus
import app.host.account.AccountBillingState
import app.host.account.EntraHostConfig
import app.host.account.EntraTokenSet
import app.host.account.EstablishedAccount
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.LoopbackOAuthCallbackListener
import app.host.module.auth.TrustedEndpoint
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.AccountBillingEnvironmentDto
import app.shared.contracts.http.AccountBillingProviderDto
import app.shared.contracts.http.AccountBillingSubscriptionStateContract
import app.shared.contracts.http.AccountBillingSubscriptionStateDto
import app.shared.contracts.http.AccountBillingSubscriptionStatusDto
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runTest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCoroutinesApi::class)
class AccountLicenseIntegrationTest {
    @Test
    fun successful_establish_fetches_dev_key_and_anchored_license_then_signout_clears_it() = runTest {
        val factory = LicenseTokenFactory(keyId = "dev-local")
        val store = InMemoryCredentialStore()
        val cache = LicenseCache(store)
        // The gate gets a constant lambda returning 1_000_000L, so every evaluation in the test
        // sees the same value.
        val gate = CommercialGate(LicenseVerifier(), cache, { 1_000_000L })
        val requests = mutableListOf<RecordedRequest>()
        // Set only after start() returns; the exchangeToken lambda reads it later, during
        // awaitCallback, and a read before assignment would throw
        // UninitializedPropertyAccessException.
        lateinit var started: AccountAuthStartResult.Started
        // These two deferreds form a handshake: the fake signals when the licence GET arrives,
        // then suspends until the test completes the release, so the coordinator can be inspected
        // mid-fetch.
        val licenseRequestStarted = CompletableDeferred<Unit>()
        val releaseLicenseResponse = CompletableDeferred<Unit>()
        val executor = object : HttpExecutor {
            override suspend fun postForm(
                endpoint: TrustedEndpoint,
                formBody: Map<String, String>,
                extraHeaders: Map<String, String>,
            ) = error("token exchange is injected")

            override suspend fun get(
                endpoint: TrustedEndpoint,
                extraHeaders: Map<String, String>,
            ): HttpResponseResult {
                // Recording happens before answering, so a request that is held or ends in error
                // is still counted.
                requests += RecordedRequest(endpoint.url, extraHeaders)
                return when {
                    // The keyId matches the one given to the factory and the key is the factory's
                    // own public key, so licences it issues can be checked against it.
                    endpoint.url.endsWith("/meta/license-public-key") ->
                        HttpResponseResult(200, """{"keyId":"dev-local","publicKeyBase64":"${factory.publicKeyBase64}"}""")

                    // The suffix includes tenantId=personal-1, the tenant returned by
                    // establishControlPlane; a request for any other tenant falls to the else
                    // branch and throws.
                    endpoint.url.endsWith("/account/license?tenantId=personal-1") -> {
                        // Hold the licence response until the test releases it.
                        licenseRequestStarted.complete(Unit)
                        // Suspending here keeps awaitCallback from finishing until the test
                        // releases the response.
                        releaseLicenseResponse.await()
                        HttpResponseResult(
                            200,
                            """{"license":"${factory.issue(TestLicenseFields(tenantId = "personal-1"))}"}""",
                        )
                    }

                    else -> error("unexpected request ${endpoint.url}")
                }
            }

            // Logout goes through the injected logoutControlPlane, so a real postJson call would
            // fail the test.
            override suspend fun postJson(
                endpoint: TrustedEndpoint,
                jsonBody: String,
                extraHeaders: Map<String, String>,
            ) = error("logout is injected")
        }
        val listener = FakeCallbackListener()
        // exchangeToken builds an ID token carrying the nonce taken from the coordinator's own
        // authorization URL, so the exchanged token echoes the value that start() generated.
        val coordinator = AccountAuthCoordinator(
            config = EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "http://127.0.0.1:8791",
            ),
            credentialStore = store,
            httpExecutor = executor,
            exchangeToken = {
                EntraTokenSet(idToken(query(started.authorizationUrl).getValue("nonce")), "access-token", "refresh-token")
            },
            establishControlPlane = { EstablishedAccount("account-a", "Ada", "personal-1", 9_999_999L, "device-a", "family-a") },
            logoutControlPlane = { HttpResponseResult(200, """{"status":"signed_out"}""") },
            commercialGate = gate,
            runtimeEnvironment = LicenseRuntimeEnvironment.TEST,
            openBrowser = { },
            openCallbackListener = { listener },
            startBackgroundWork = false,
        )

        // start() must run first: its authorizationUrl supplies the state and nonce that the
        // listener and exchangeToken echo back.
        started = assertIs<AccountAuthStartResult.Started>(coordinator.start())
        // Completing the callback before awaitCallback lets the listener's await return at once.
        listener.succeed(query(started.authorizationUrl).getValue("state"))
        // Running awaitCallback in async lets the test continue while it is suspended on the held
        // licence response.
        val completion = async { coordinator.awaitCallback() }
        licenseRequestStarted.await()
        // While the licence fetch is held, completion is still pending, yet status() already
        // reports SignedIn.
        assertFalse(completion.isCompleted)
        val status = coordinator.status()
        val signedIn = assertIs<AccountAuthStatus.SignedIn>(status)

        // At this point the public-key request and the licence request have both been recorded.
        assertEquals(2, requests.size)
        releaseLicenseResponse.complete(Unit)
        val result = assertIs<AccountAuthCompletionResult.SignedIn>(completion.await())
        // The count stays at two after release, so finishing sign-in issues no further GETs.
        assertEquals(2, requests.size)
        assertTrue(requests[0].url.endsWith("/meta/license-public-key"))
        // The public key is fetched with no headers, while the licence request carries the bearer
        // access token plus the session family and device id from EstablishedAccount.
        assertTrue(requests[0].headers.isEmpty())
        assertEquals("Bearer access-token", requests[1].headers[HttpHeaders.Authorization])
        assertEquals("family-a", requests[1].headers["X-Colter-Session-Family"])
        assertEquals("device-a", requests[1].headers["X-Colter-Device-Id"])
        assertEquals(LicenseState.VALID, gate.currentState().state)

        // Signing out removes the licence stored under provider id "colter-license", and the gate
        // then reports GUEST.
        coordinator.signOut()
        assertNull(store.retrieveByProviderId("colter-license"))
        assertEquals(LicenseAuthorityReason.GUEST, gate.currentState().reason)
    }

    @Test
    fun active_billing_refreshes_a_missing_licence_for_the_established_account() = runTest {
        val factory = LicenseTokenFactory(keyId = "dev-local")
        val store = InMemoryCredentialStore()
        val cache = LicenseCache(store)
        val gate = CommercialGate(LicenseVerifier(), cache, { 1_000_000L })
        val requests = mutableListOf<RecordedRequest>()
        // Counts only licence GETs; its value selects between the denied and the granted response
        // below.
        var licenseRequests = 0
        lateinit var started: AccountAuthStartResult.Started
        val executor = object : HttpExecutor {
            override suspend fun postForm(
                endpoint: TrustedEndpoint,
                formBody: Map<String, String>,
                extraHeaders: Map<String, String>,
            ) = error("token exchange is injected")

            override suspend fun get(
                endpoint: TrustedEndpoint,
                extraHeaders: Map<String, String>,
            ): HttpResponseResult {
                requests += RecordedRequest(endpoint.url, extraHeaders)
                return when {
                    endpoint.url.endsWith("/meta/license-public-key") ->
                        HttpResponseResult(200, """{"keyId":"dev-local","publicKeyBase64":"${factory.publicKeyBase64}"}""")

                    endpoint.url.endsWith("/account/license?tenantId=personal-1") -> {
                        // The first licence request is denied; later ones succeed.
                        licenseRequests++
                        if (licenseRequests == 1) {
                            // A 403 with ENTITLEMENT_DENIED leaves the account signed in but
                            // without a licence.
                            HttpResponseResult(
                                403,
                                """{"code":"ENTITLEMENT_DENIED"}""",
                            )
                        } else {
                            // Later requests get a "pro" licence with no module keys; the planKey
                            // is asserted after the billing call.
                            HttpResponseResult(
                                200,
                                """{"license":"${factory.issue(TestLicenseFields(tenantId = "personal-1", planKey = "pro", moduleKeys = emptyList()))}"}""",
                            )
                        }
                    }

                    endpoint.url.endsWith("/billing/subscription?tenantId=personal-1") ->
                        HttpResponseResult(
                            200,
                            activeBillingState("personal-1"),
                            contentType = ContentType.Application.Json.toString(),
                        )

                    // An active billing state is also served for business-1, a tenant other than
                    // the established one, to show it triggers no licence fetch.
                    endpoint.url.endsWith("/billing/subscription?tenantId=business-1") ->
                        HttpResponseResult(
                            200,
                            activeBillingState("business-1"),
                            contentType = ContentType.Application.Json.toString(),
                        )

                    else -> error("unexpected request ${endpoint.url}")
                }
            }

            // No logoutControlPlane is injected here, and the test never signs out.
            override suspend fun postJson(
                endpoint: TrustedEndpoint,
                jsonBody: String,
                extraHeaders: Map<String, String>,
            ) = error("logout is injected")
        }
        val listener = FakeCallbackListener()
        // The coordinator gets its own constant lambda returning 1_000L, separate from the gate's
        // 1_000_000L.
        val coordinator = AccountAuthCoordinator(
            config = EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "http://127.0.0.1:8791",
            ),
            credentialStore = store,
            httpExecutor = executor,
            exchangeToken = {
                EntraTokenSet(idToken(query(started.authorizationUrl).getValue("nonce")), "access-token", "refresh-token")
            },
            establishControlPlane = { EstablishedAccount("account-a", "Ada", "personal-1", 9_999_999L, "device-a", "family-a") },
            commercialGate = gate,
            runtimeEnvironment = LicenseRuntimeEnvironment.TEST,
            openBrowser = { },
            openCallbackListener = { listener },
            clock = { 1_000L },
            startBackgroundWork = false,
        )

        started = assertIs<AccountAuthStartResult.Started>(coordinator.start())
        listener.succeed(query(started.authorizationUrl).getValue("state"))
        assertIs<AccountAuthCompletionResult.SignedIn>(coordinator.awaitCallback())
        // After the denied first licence request, the gate reports NO_LICENSE.
        assertEquals(LicenseAuthorityReason.NO_LICENSE, gate.currentState().reason)

        // An ACTIVE billing state for the established tenant triggers a second licence request,
        // and the public key is fetched again (two key requests in total).
        val billing = assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.billingState("personal-1"),
        ).value
        assertEquals("ACTIVE", billing.status)
        assertEquals(2, licenseRequests)
        assertEquals(2, requests.count { it.url.endsWith("/meta/license-public-key") })
        val evaluation = gate.currentState()
        assertEquals(LicenseState.VALID, evaluation.state)
        assertEquals("pro", evaluation.claims?.planKey)
        // The refetched licence is persisted in the shared store.
        assertTrue(store.retrieveByProviderId("colter-license") != null)

        assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.billingState("personal-1"),
        )
        // A second billing call for the same tenant leaves the count at two, since a valid licence
        // is now held.
        assertEquals(2, licenseRequests)

        assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.billingState("business-1"),
        )
        // Billing for business-1, which is not the established tenant, also leaves the licence
        // count unchanged.
        assertEquals(2, licenseRequests)
    }

    private data class RecordedRequest(
        val url: String,
        val headers: Map<String, String>,
    )

    /**
     * Encodes a version-1 ACTIVE subscription for the given tenant through the shared contract;
     * paidThroughUtc 2_000_000L is greater than the gate's 1_000_000L, and the last three fields
     * are passed as positional nulls.
     */
    private fun activeBillingState(tenantId: String): String =
        AccountBillingSubscriptionStateContract.encode(
            AccountBillingSubscriptionStateDto(
                version = 1,
                tenantId = tenantId,
                configured = true,
                authenticated = true,
                environment = AccountBillingEnvironmentDto.SANDBOX,
                provider = AccountBillingProviderDto.PADDLE,
                subscriptionId = "subscription-1",
                planKey = "pro",
                status = AccountBillingSubscriptionStatusDto.ACTIVE,
                paidThroughUtc = 2_000_000L,
                renewalEnabled = true,
                pendingCancelation = false,
                includedProductIds = listOf("colter-operating-executive"),
                includedFeatureCodes = emptyList(),
                checkoutAvailable = true,
                customerPortalAvailable = false,
                null,
                null,
                null,
            ),
        )

    /**
     * Each pair is split on its first '=' only and both sides are URL-decoded as UTF-8, so
     * "state=a%3Db&nonce=n" gives state "a=b" and nonce "n"; requireNotNull throws if the URL has
     * no query, a pair without '=' fails the destructuring, and a repeated name keeps its last
     * value.
     */
    private fun query(url: String): Map<String, String> =
        requireNotNull(URI(url).rawQuery).split('&').associate { pair ->
            val (name, value) = pair.split('=', limit = 2)
            URLDecoder.decode(name, StandardCharsets.UTF_8) to
                URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    /**
     * Builds a three-part dot-separated token whose middle part is the unpadded base64url of
     * {"nonce":"…"}; the header and signature parts are fixed text.
     */
    private fun idToken(nonce: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = encoder.encodeToString("""{"nonce":"$nonce"}""".toByteArray(StandardCharsets.UTF_8))
        return "e30.$payload.signature"
    }

    /**
     * Stands in for the loopback listener: await suspends until succeed is called, start returns a
     * fixed number, and stop does nothing.
     */
    private class FakeCallbackListener : AccountAuthCallbackListener {
        private val callback =
            CompletableDeferred<LoopbackOAuthCallbackListener.OAuthCallbackResult>()

        override fun start(): Int = 43_199
        override suspend fun await(): LoopbackOAuthCallbackListener.OAuthCallbackResult =
            callback.await()
        override fun stop() = Unit

        /**
         * Completes the callback with Success("code", state); since a CompletableDeferred
         * completes only once, later calls have no effect.
         */
        fun succeed(state: String) {
            callback.complete(
                LoopbackOAuthCallbackListener.OAuthCallbackResult.Success("code", state),
            )
        }
    }
}
