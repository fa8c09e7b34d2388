/*
 * Signs in through a fake callback listener, then drives the coordinator's billing reads and
 * cancellation against a recording HTTP executor whose GET response is swapped between calls.
 * Every scenario reassigns the shared billingResponse before calling billingState, so the order of
 * assignments and calls decides what each call sees. Canonical payloads for each listed status
 * must map to Success, while payloads with a missing field, an unknown value, another provider,
 * broken JSON, an HTML content type or a foreign tenant must each fail the contract. It ends by
 * checking that repeated reads are equal and that cancellation sends the intent id as the
 * idempotency key.
 */
package app.host.account

import app.host.account.AccountAuthCoordinatorTest.FakeCallbackListener
import app.host.account.AccountAuthCoordinatorTest.RecordingHttpExecutor
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.AccountBillingSubscriptionStatusDto
import io.ktor.http.ContentType
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

internal suspend fun AccountAuthCoordinatorTest.canonicalBillingContract() {
        val listener = FakeCallbackListener(43125)
        // Declared as var because the executor lambda reads it when each request arrives, so every
        // later reassignment changes only the next GET response.
        var billingResponse = HttpResponseResult(
            statusCode = 200,
            body = canonicalBillingState(AccountBillingSubscriptionStatusDto.ACTIVE),
            contentType = "application/json; charset=utf-8",
        )
        val executor = RecordingHttpExecutor { request ->
            when {
                // The GET branch matches on contains while the POST branch matches on endsWith, so
                // only the GET match also accepts a URL with a query string after the path.
                request.method == "GET" && request.endpoint.url.contains("/billing/subscription") -> billingResponse
                request.method == "POST" && request.endpoint.url.endsWith("/billing/cancel") -> HttpResponseResult(
                    statusCode = 200,
                    body = canonicalBillingState(
                        status = AccountBillingSubscriptionStatusDto.ACTIVE,
                        cancellationScheduledSeed = true,
                    ),
                    contentType = ContentType.Application.Json.toString(),
                )
                else -> error("unexpected request ${request.method} ${request.endpoint.url}")
            }
        }
        // lateinit because the exchangeToken closure needs the start result, which exists only
        // after start() returns; it is assigned before the callback triggers the token exchange.
        lateinit var started: AccountAuthStartResult.Started
        val coordinator = coordinator(
            listOf(listener),
            exchangeToken = { request -> signedInTokenResponse(started, request) },
            controlPlaneHttpExecutor = executor,
        )
        started = coordinator.start().started()
        // The state from the authorization URL is echoed back so the listener's callback matches
        // the pending sign-in.
        val state = query(started.authorizationUrl)["state"]!!
        listener.succeed(code = "code", state = state)
        // Billing calls below need the signed-in session completed here.
        assertIs<AccountAuthCompletionResult.SignedIn>(coordinator.awaitCallback())

        listOf(
            AccountBillingSubscriptionStatusDto.ACTIVE,
            AccountBillingSubscriptionStatusDto.TRIALING,
            AccountBillingSubscriptionStatusDto.PAST_DUE,
            AccountBillingSubscriptionStatusDto.RESTRICTED,
            AccountBillingSubscriptionStatusDto.CANCELLED,
        ).forEach { status ->
            billingResponse = billingResponse.copy(body = canonicalBillingState(status))
            val billing = assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
                coordinator.billingState("personal-1"),
            ).value
            // The mapped status is a plain string equal to the enum constant's name, for example
            // "TRIALING" for TRIALING.
            assertEquals(status.name, billing.status)
            assertEquals("personal-1", billing.tenantId)
            assertTrue(billing.billingConfigured)
            assertTrue(billing.checkoutConfigured == true)
            assertTrue(billing.paddleCustomerLinked)
            assertTrue(billing.portalAvailable)
        }

        // A null status means no subscription; the portal must then be reported unavailable.
        billingResponse = billingResponse.copy(body = canonicalBillingState(null))
        val noSubscription = assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.billingState("personal-1"),
        ).value
        assertNull(noSubscription.status)
        assertNull(noSubscription.planKey)
        assertFalse(noSubscription.portalAvailable)

        // Removing a required field must fail instead of falling back to a default.
        billingResponse = billingResponse.copy(
            body = canonicalBillingState(AccountBillingSubscriptionStatusDto.ACTIVE)
                .replace("\"billingConfigured\":true,", ""),
        )
        coordinator.billingState("personal-1").assertBillingContractFailure()

        billingResponse = billingResponse.copy(
            body = canonicalBillingState(AccountBillingSubscriptionStatusDto.ACTIVE)
                .replace("\"ACTIVE\"", "\"UNKNOWN\""),
        )
        coordinator.billingState("personal-1").assertBillingContractFailure()

        // Each provider string other than the canonical one is rejected.
        listOf("APPLE_IAP", "GOOGLE_PLAY", "REVOLUT_BUSINESS").forEach { provider ->
            billingResponse = billingResponse.copy(
                body = canonicalBillingState(AccountBillingSubscriptionStatusDto.ACTIVE)
                    .replace("\"PADDLE\"", "\"$provider\""),
            )
            coordinator.billingState("personal-1").assertBillingContractFailure()
        }

        // A truncated body that is not valid JSON.
        billingResponse = billingResponse.copy(body = "{")
        coordinator.billingState("personal-1").assertBillingContractFailure()

        // A valid body sent as HTML still fails, so the content type is checked, not just the
        // payload.
        billingResponse = billingResponse.copy(
            body = canonicalBillingState(AccountBillingSubscriptionStatusDto.ACTIVE),
            contentType = ContentType.Text.Html.toString(),
        )
        coordinator.billingState("personal-1").assertBillingContractFailure()

        // Content type goes back to JSON so only the tenant differs: the body names personal-2
        // while personal-1 is requested.
        billingResponse = billingResponse.copy(
            body = canonicalBillingState(
                status = AccountBillingSubscriptionStatusDto.ACTIVE,
                tenantId = "personal-2",
            ),
            contentType = ContentType.Application.Json.toString(),
        )
        coordinator.billingState("personal-1").assertBillingContractFailure()

        val replayBody = canonicalBillingState(AccountBillingSubscriptionStatusDto.ACTIVE)
        billingResponse = billingResponse.copy(
            body = replayBody,
        )
        // Two reads of the same body must give equal results.
        val first = assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.billingState("personal-1"),
        ).value
        val replay = assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.billingState("personal-1"),
        ).value
        assertEquals(first, replay)

        // This goes to the POST branch, whose body is seeded with a scheduled cancellation.
        val cancelled = assertIs<AccountAuthControlPlaneResult.Success<AccountBillingState>>(
            coordinator.cancelBillingSubscription("personal-1", "cancel-intent-1"),
        ).value
        assertTrue(cancelled.cancellationScheduled == true)
        // The last recorded request is the cancel POST, which must carry the intent id as its
        // Idempotency-Key header.
        assertEquals(
            "cancel-intent-1",
            executor.requests.last().headers["Idempotency-Key"],
        )
}
