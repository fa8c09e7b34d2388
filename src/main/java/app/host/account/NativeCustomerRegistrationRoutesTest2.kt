/*
 * Checks the portal auth routes end to end for a desktop coordinator set up with a branded
 * authority and native registration turned on. run builds the coordinator around a recording
 * executor and resolves the portal config from it. It mounts both route sets on the test
 * application with that config, then checks the served config and drives a registration start and
 * confirm. The executor's recorded destinations show which upstream URLs the coordinator called.
 */
package app.host.account

import app.host.module.auth.HttpExecutor
import app.host.security.customerPortalAuthRoutes
import app.shared.contracts.http.CustomerPortalAuthConfigDto
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

private class NativeCustomerRegistrationRoutesTest2(
    private val json: Json,
    private val test: NativeCustomerRegistrationRoutesTest,
    private val authority: String,
    private val clientId: String,
    private val scope: String,
    // Builds the desktop coordinator: authority, client id, scope, executor, native registration opt-in, branded authority.
    private val desktopCoordinator: (String, String, String, HttpExecutor, Boolean, String) -> AccountAuthCoordinator,
) {
    suspend fun run(testBuilder: ApplicationTestBuilder) {
            // The executor records where each request goes; its destinations list is compared at
            // the end.
            val executor = NativeCustomerRegistrationRoutesTest.RecordingExecutor()
        val brandedTenantId = "00000000-0000-0000-0000-000000000000"
        val brandedAuthority = "https://brandedtenant.example/$brandedTenantId"
        val coordinator = desktopCoordinator(
            authority,
            clientId,
            scope,
            executor,
            true,
            brandedAuthority,
        )
            // The config is resolved before routing because both route sets take it; a null config
            // would mount the account routes with native registration off.
            val config = coordinator.resolvePortalAuthConfig(null, false)

            testBuilder.application {
                install(ContentNegotiation) { json(json) }
                routing {
                    customerPortalAuthRoutes(config)
                    accountAuthRoutes(coordinator, config?.nativeRegistrationEnabled ?: false)
                }
            }

        val authConfigResponse =
                testBuilder.client.get("/api/portal/auth/config")
            // The body is decoded with the same Json instance that ContentNegotiation serves with.
            val payload = json.decodeFromString<CustomerPortalAuthConfigDto>(authConfigResponse.bodyAsText())
            assertTrue(payload.enabled)
            assertEquals(brandedTenantId, payload.tenantId)
            // This is not the branded authority passed in: the test expects its tenant id to be
            // placed into a ciamlogin host and path.
            assertEquals("https://${brandedTenantId}.ciamlogin.com/$brandedTenantId", payload.authority)
            assertTrue(payload.nativeSignInEnabled)
            assertTrue(payload.nativeRegistrationEnabled)

            val startResponse = test.registrationPost(testBuilder.client,
                "start",
            )
            assertEquals(HttpStatusCode.Accepted, startResponse.status)

            val confirmResponse = test.registrationPost(testBuilder.client,
                "confirm",
            )
            assertEquals(HttpStatusCode.Accepted, confirmResponse.status)

            // After start and confirm, the coordinator is expected to report no handoff status.
            assertNull(coordinator.handoffStatus())
            // Exactly two upstream calls are expected, start before confirm.
            assertEquals(
                listOf(
                    "https://cp.example.test/auth/native-registration/start",
                    "https://cp.example.test/auth/native-registration/confirm",
                ),
                executor.destinations,
            )
    }
}
