/*
 * Tests a Microsoft Graph connector for SharePoint and OneDrive twice: first by calling it
 * directly, then through the account HTTP routes. The direct calls cover a missing token, a denied
 * token, valid tokens for both connector types, a sync of drive items, and URIs the connector must
 * reject. The same connector is then given to a coordinator whose control-plane executor is
 * stubbed by sourceListResponse. The test registers the routes on the test application and then
 * drives verify, sync and revoke requests, so the route results match what the direct calls
 * returned.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The owner test supplies the session seeding, the coordinator factory and the nested test doubles
 * this block uses.
 */
internal class Mission09ConnectorVerificationBlock(
    private val owner: AccountAuthCoordinatorTest,
) {
    /**
     * The routes are installed before any client request is sent, and the connector is configured
     * on the coordinator first, so every route call reaches this connector rather than some
     * default one.
     */
    suspend operator fun invoke(testApplication: ApplicationTestBuilder) {
        val connector = EnterpriseMicrosoftGraphConnector(
            transport = MockGraphTransport(),
        )

        // A null token is expected to give an unverified result, not an exception, because nothing
        // can be checked without credentials.
        val missingTokenRes = connector.verifyConnectorPermissions(
            "SHAREPOINT",
            "https://acme.sharepoint.com/sites/GridEngineering",
            null,
        )
        assertFalse(missingTokenRes.verified)
        assertEquals("UNVERIFIED_LIVE_M365_CREDENTIALS_MISSING", missingTokenRes.status)

        // A denied token is expected to come back as a result with verified false and httpStatus
        // 403, not as a thrown error.
        val deniedRes = connector.verifyConnectorPermissions(
            "SHAREPOINT",
            "https://acme.sharepoint.com/sites/GridEngineering",
            "denied-token",
        )
        assertFalse(deniedRes.verified)
        assertEquals("GRAPH_PERMISSION_DENIED", deniedRes.status)
        assertEquals(403, deniedRes.httpStatus)

        // With a valid token, the SharePoint site URL is expected to resolve to the Graph drive id
        // drv-sp-grid-01.
        val verifiedSp = connector.verifyConnectorPermissions(
            "SHAREPOINT",
            "https://acme.sharepoint.com/sites/GridEngineering",
            "valid-m365-token",
        )
        assertTrue(verifiedSp.verified)
        assertEquals("VERIFIED_GRAPH_PERMISSIONS", verifiedSp.status)
        assertEquals("drv-sp-grid-01", verifiedSp.graphDriveId)

        val verifiedOd = connector.verifyConnectorPermissions(
            "ONEDRIVE",
            "onedrive://drives/od-exec-01",
            "valid-m365-token",
        )
        assertTrue(verifiedOd.verified)
        assertEquals("od-exec-01", verifiedOd.graphDriveId)

        // A sync verifies the connector and also returns the items it pulled, each with the group
        // and account ids that may read it.
        val syncedSp = connector.syncAuthorizedDriveItems(
            connectorType = "SHAREPOINT",
            externalUri = "https://acme.sharepoint.com/sites/GridEngineering",
            accessToken = "valid-m365-token",
        )
        assertTrue(syncedSp.verified)
        assertEquals(1, syncedSp.syncedItems.size)
        val syncedDoc = syncedSp.syncedItems.first()
        assertEquals("HV-Switching-Manual.pdf", syncedDoc.title)
        assertTrue(syncedDoc.allowedGroupIds.contains("grp-field-engineers"))
        assertTrue(syncedDoc.allowedAccountIds.contains("acc-acme-eng-1"))
        assertTrue(syncedDoc.citationTag.startsWith("[CIT-M365-"))
        // A SHA-256 digest is 32 bytes, and written as hex it takes 2 characters per byte, so it
        // is 64 characters long.
        assertEquals(64, syncedDoc.contentDigestSha256.length)

        // Unsafe endpoints are thrown as EnterpriseRuntimeExecutionException with status 403. This
        // differs from permission failures, which come back as results.
        val ssrfMetadataEx = assertFailsWith<EnterpriseRuntimeExecutionException> {
            connector.verifyConnectorPermissions(
                "SHAREPOINT",
                "http://169.254.169.254/latest/meta-data",
                "valid-m365-token",
            )
        }
        assertEquals(403, ssrfMetadataEx.status)
        assertEquals("UNSAFE_GRAPH_ENDPOINT_REJECTED", ssrfMetadataEx.code)

        // A loopback address with a port is rejected for ONEDRIVE too, so the check does not
        // depend on the connector type.
        val ssrfLoopbackEx = assertFailsWith<EnterpriseRuntimeExecutionException> {
            connector.verifyConnectorPermissions(
                "ONEDRIVE",
                "http://127.0.0.1:8080/drives/root",
                "valid-m365-token",
            )
        }
        assertEquals(403, ssrfLoopbackEx.status)
        assertEquals("UNSAFE_GRAPH_ENDPOINT_REJECTED", ssrfLoopbackEx.code)

        // A URI on the real Graph host is still expected to be rejected when it points at
        // /v1.0/users rather than a drive, so the check covers the path as well as the host.
        val graphPathAbuseEx = assertFailsWith<EnterpriseRuntimeExecutionException> {
            connector.verifyConnectorPermissions(
                "ONEDRIVE",
                "https://graph.microsoft.com/v1.0/users",
                "valid-m365-token",
            )
        }
        assertEquals(403, graphPathAbuseEx.status)
        assertEquals("UNSAFE_GRAPH_ENDPOINT_REJECTED", graphPathAbuseEx.code)

        val store = AccountAuthCoordinatorTest.GroupedCredentialStore()
        // The store gets a session before the coordinator is built from it.
        owner.storeSession(store, 9_999_999L)
        // Every control-plane call is recorded and answered by sourceListResponse, so no real
        // network is used.
        val cpExecutor = AccountAuthCoordinatorTest.RecordingHttpExecutor { request ->
            sourceListResponse(request)
        }
        val coordinator = owner.coordinator(
            emptyList(),
            credentialStore = store,
            controlPlaneHttpExecutor = cpExecutor,
            entraHostConfig = EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "https://control-plane.example.test",
            ),
        )
        // The coordinator gets the same connector used above, so the route results below should
        // match the direct calls.
        coordinator.configureEnterpriseRuntime(connectorRuntime = connector)
        testApplication.application {
            install(ContentNegotiation) {
                // encodeDefaults makes properties that keep their default values appear in the
                // response JSON, so the assertions can read fields like connectorVerified.
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                })
            }
            routing {
                accountAuthRoutes(coordinator)
            }
        }

        // The stubbed source list holds only src-sp-1, so an unknown source id is expected to give
        // 404 even though the body is valid.
        val unknownSourceRoute = testApplication.client.post(
            "/api/account/tenants/ent-acme/knowledge/sources/src-unknown-404/verify-connection",
        ) {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {"connectorType":"SHAREPOINT","externalUri":"https://acme.sharepoint.com/sites/GridEngineering","accessToken":"valid-m365-token"}
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.NotFound, unknownSourceRoute.status)

        // Without accessToken the route still answers 200. Its status, UNVERIFIED_CONFIGURED_ONLY,
        // differs from the one the connector gives for a null token, so the route reports this
        // case itself.
        val verifyNoTokenRoute = testApplication.client.post(
            "/api/account/tenants/ent-acme/knowledge/sources/src-sp-1/verify-connection",
        ) {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {"connectorType":"SHAREPOINT","externalUri":"https://acme.sharepoint.com/sites/GridEngineering"}
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.OK, verifyNoTokenRoute.status)
        val noTokenJson = Json.parseToJsonElement(verifyNoTokenRoute.bodyAsText()).jsonObject
        assertEquals(false, noTokenJson["connectorVerified"]?.jsonPrimitive?.booleanOrNull)
        assertEquals("UNVERIFIED_CONFIGURED_ONLY", noTokenJson["status"]?.jsonPrimitive?.contentOrNull)

        // This uses the ai-platform/knowledge-sources path instead of knowledge/sources, and
        // expects the same verification result for src-sp-1.
        val verifyWithTokenRoute = testApplication.client.post(
            "/api/account/tenants/ent-acme/ai-platform/knowledge-sources/src-sp-1/verify-connection",
        ) {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {"connectorType":"SHAREPOINT","externalUri":"https://acme.sharepoint.com/sites/GridEngineering","accessToken":"valid-m365-token"}
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.OK, verifyWithTokenRoute.status)
        val withTokenJson = Json.parseToJsonElement(verifyWithTokenRoute.bodyAsText()).jsonObject
        assertEquals(true, withTokenJson["connectorVerified"]?.jsonPrimitive?.booleanOrNull)
        assertEquals("drv-sp-grid-01", withTokenJson["graphDriveId"]?.jsonPrimitive?.contentOrNull)

        // The sync route is expected to return the same single item that the direct
        // syncAuthorizedDriveItems call produced.
        val syncWithTokenRoute = testApplication.client.post(
            "/api/account/tenants/ent-acme/knowledge/sources/src-sp-1/sync",
        ) {
            contentType(ContentType.Application.Json)
            setBody(
                """
                {"connectorType":"SHAREPOINT","externalUri":"https://acme.sharepoint.com/sites/GridEngineering","accessToken":"valid-m365-token"}
                """.trimIndent(),
            )
        }
        assertEquals(HttpStatusCode.OK, syncWithTokenRoute.status)
        val syncJson = Json.parseToJsonElement(syncWithTokenRoute.bodyAsText()).jsonObject
        assertEquals(true, syncJson["connectorVerified"]?.jsonPrimitive?.booleanOrNull)
        assertEquals(1, syncJson["syncedItems"]?.jsonArray?.size)

        // Revoke needs only a reason in its body, and the test checks the 200 status and nothing
        // else.
        val revokeSourceRoute = testApplication.client.post(
            "/api/account/tenants/ent-acme/knowledge/sources/src-sp-1/revoke",
        ) {
            contentType(ContentType.Application.Json)
            setBody("""{"reason":"Decommission SharePoint connector"}""")
        }
        assertEquals(HttpStatusCode.OK, revokeSourceRoute.status)
    }

    /**
     * A request to the tenant's sources URL with no body gets the one-source list. Any other
     * request falls through to the echo branch.
     */
    private fun sourceListResponse(request: AccountAuthCoordinatorTest.RecordedHttpRequest): HttpResponseResult =
        if (request.endpoint.url.endsWith("/tenants/ent-acme/knowledge/sources") && request.body == null) {
            HttpResponseResult(
                statusCode = 200,
                body = """
                    [
                      {
                        "sourceId": "src-sp-1",
                        "connectorType": "SHAREPOINT",
                        "externalUri": "https://acme.sharepoint.com/sites/GridEngineering"
                      }
                    ]
                """.trimIndent(),
                contentType = ContentType.Application.Json.toString(),
            )
        } else {
            // If the request has a body, that body is echoed back. If it has none, {"status":"OK"}
            // is returned, always with status 200.
            HttpResponseResult(
                statusCode = 200,
                body = request.body ?: "{\"status\":\"OK\"}",
                contentType = ContentType.Application.Json.toString(),
            )
        }
}
