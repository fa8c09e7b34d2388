/*
 * Runs an in-process Ktor server with the conversation routes wired to one fixture's services,
 * then checks the executive endpoints in a fixed order. The test changes the fixture's authority
 * flags between requests, so each check depends on the state left by the step before it. It checks
 * four cases: a signed-out options request asks the user to sign in, and a signed-in request lists
 * every registry executive as available. A join without consent gets 400, and a consented join the
 * authority refuses gets 403 and records no join.
 */
package app.host

import app.host.conversation.conversationRoutes
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ExecutiveChatOptionsDto
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.Json
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

suspend fun ApplicationTestBuilder.httpOptionsGateCustomerSignInAndJoinRequiresRealEntitlementAndConsent() {
    val f = ExecutiveChatTest.Fixture()
    application {
        install(ContentNegotiation) {
            json(
                Json {
                    // Fields left at their default values are still written into the server's JSON
                    // responses.
                    encodeDefaults = true
                },
            )
        }
        routing {
            conversationRoutes(
                service = f.service,
                quickChatRuntime = f.runtime,
                executiveService = f.executiveService,
            )
        }
    }
    val client = createClient {
        // The client plugin is fully qualified because the server plugin of the same simple name
        // is already imported.
        install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) {
            json()
        }
    }
    try {
        val a = f.chat()
        f.authority.signedIn = false
        val unauthenticated = client.get("/api/conversations/$a/executive-options")
        val requiresSignIn = unauthenticated.body<ExecutiveChatOptionsDto>()
        assertTrue(requiresSignIn.requiresSignIn)

        f.authority.signedIn = true
        // Only this request names a tenant, and it comes after sign-in is turned back on.
        val signedIn = client.get("/api/conversations/$a/executive-options?tenantId=business-fixture")
        val options = signedIn.body<ExecutiveChatOptionsDto>()
        // The response must list exactly as many executives as the registry defines.
        assertEquals(
            CanonicalExecutiveRuntimeRegistry.definitions.size,
            options.executives.size,
        )
        assertTrue(options.executives.all { it.available })

        // Consent flag left at its default, so the join is not confirmed.
        val unconfirmed = client.post("/api/conversations/$a/executive-join") {
            contentType(ContentType.Application.Json)
            setBody(BringExecutiveRequest("unconfirmed", "business-fixture", "soren"))
        }
        assertEquals(HttpStatusCode.BadRequest, unconfirmed.status)

        // Consent is set to true here, so the entitlement check alone should reject the request
        // with 403 rather than 400.
        f.authority.allowed = false
        val denied = client.post("/api/conversations/$a/executive-join") {
            contentType(ContentType.Application.Json)
            setBody(BringExecutiveRequest("denied", "business-fixture", "soren", true))
        }
        assertEquals(HttpStatusCode.Forbidden, denied.status)
        // Neither rejected join may leave an entry for this chat.
        assertNull(f.joins[a])
    } finally {
        // Releases the fixture even when an assertion above fails.
        f.close()
    }
}
