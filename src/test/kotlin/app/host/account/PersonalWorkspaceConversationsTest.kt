/*
 * Runs one long end-to-end test of personal workspace conversations. A local JDK HTTP server
 * answers chat completion calls with a fixed OpenAI-style reply, and a recording executor plays
 * the control plane by matching each request's URL and method. The executor lambda captures the
 * mutable locals `entitlementType` and `prepareRejectionCode` and reads them on every request, so
 * reassigning them between calls changes later control-plane answers. The steps must run in order:
 * create, post via the messages alias, read via the alias, read usage, then revoke entitlement.
 * The finally block releases the supervisor, the server and the temp directory even when an
 * assertion fails.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.security.InMemoryCredentialStore
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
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
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Relies on `owner` for two helpers: seeding a session into a credential store, and building a
 * coordinator from the given config and executor.
 */
class PersonalWorkspaceConversationsTest(private val owner: AccountAuthCoordinatorTest) {

    suspend fun personal_workspace_conversations_and_usage_work_for_active_trial_and_block_unentitled(testApplication: ApplicationTestBuilder) {
        val tempDir = Files.createTempDirectory("s3-b4-personal-conv-")
        // Port 0 lets the OS choose a free port, which the base URL provider below reads back from
        // `remoteServer.address`.
        val remoteServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

        remoteServer.createContext("/v1/chat/completions") { exchange ->
            val replyText = """
                {
                  "id": "chatcmpl-personal-1",
                  "model": "qwen2.5-personal",
                  "choices": [{"index": 0, "message": {"role": "assistant", "content": "Personal workspace real Qwen reply"}}],
                  "usage": {"prompt_tokens": 22, "completion_tokens": 11, "total_tokens": 33}
                }
            """.trimIndent()
            // The Content-Length passed to `sendResponseHeaders` must equal the number of bytes
            // written, so it is taken from the encoded byte array rather than from the string's
            // length.
            val reply = replyText.toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        remoteServer.start()

        // Runtime auto-start is off, so replies come only from the hosted remote provider. Its
        // base URL ends in `/v1`, matching the `/v1/chat/completions` context registered above.
        val supervisor = EnterpriseQwenProcessSupervisor(
            runtimeDir = tempDir.resolve("qwen-rt"),
            autoStartRuntime = false,
            hostedRemoteBaseUrlProvider = { "http://127.0.0.1:${remoteServer.address.port}/v1" },
            hostedRemoteModelProvider = { "qwen2.5-personal" },
        )

        val store = InMemoryCredentialStore()
        // The session is seeded before the coordinator is built on this store, so the account
        // routes find stored credentials.
        owner.storeSession(store, 9_999_999L)

        // Both values are read when a request arrives, not when the lambda is created; later
        // reassignments take effect on the next matching call.
        var entitlementType = "TRIAL"
        var prepareRejectionCode = "ROLE_INSUFFICIENT"
        val recordedTurnBodies = mutableListOf<JsonObject>()
        // The prepare branch always answers 403, in the `error` field shape or the `code` field
        // shape. The create and turn steps below still expect success, so the test checks that
        // neither rejection blocks a personal workspace conversation. Any unmatched URL gets a 404
        // that echoes the URL, which helps show which route the host tried.
        val cpExecutor = AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
            when {
                req.endpoint.url.endsWith("/tenants/personal-1/runtime-execution/prepare") -> {
                    HttpResponseResult(
                        403,
                        if (prepareRejectionCode == "ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED") {
                            """{"code":"ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED","message":"Active business membership is required."}"""
                        } else {
                            """{"error":"ROLE_INSUFFICIENT","message":"Operation 'RUNTIME_EXECUTION_PREPARE' is restricted to ENTERPRISE workspaces. Individual accounts remain independent."}"""
                        },
                    )
                }
                req.endpoint.url.endsWith("/tenants/personal-1") -> {
                    HttpResponseResult(
                        200,
                        """{"tenantId":"personal-1","tenantType":"PERSONAL","name":"Ada Personal","status":"ACTIVE","createdAtMillis":1}""",
                    )
                }
                req.endpoint.url.endsWith("/account/entitlement") -> {
                    HttpResponseResult(
                        200,
                        """{"accountId":"account-1","personalWorkspaceId":"personal-1","entitlementType":"$entitlementType","trialEndsAtMillis":9999999999999}""",
                    )
                }
                // `contains` is used here because the subscription URL carries a query string,
                // which `endsWith` on the path would not match.
                req.endpoint.url.contains("/billing/subscription?tenantId=personal-1") -> {
                    HttpResponseResult(
                        200,
                        """{"schemaVersion":2,"tenantId":"personal-1","billingConfigured":true,"checkoutConfigured":true,"environment":"SANDBOX","provider":"REVOLUT","status":null,"entitled":false,"paddleCustomerLinked":false,"activeExecutivePackages":[],"activeModules":[],"providerCustomerBound":false,"portalAvailable":false}""",
                    )
                }
                req.method == "POST" && req.endpoint.url.endsWith("/tenants/personal-1/conversations") -> {
                    // `assertNotNull` fails the test if the host sent no body. The parsed body is
                    // kept so later assertions can check the fields the host forwarded.
                    val bodyObj = Json.parseToJsonElement(assertNotNull(req.body)).jsonObject
                    recordedTurnBodies += bodyObj
                    HttpResponseResult(
                        201,
                        """{"conversationId":"conv-p1","tenantId":"personal-1","ownerAccountId":"account-1","title":"Personal Chat","turns":[{"turnId":"turn-1","role":"assistant","content":"Personal workspace real Qwen reply"}]}""",
                    )
                }
                // Only POSTs reach this branch. A POST to this turns URL also contains the
                // conversation path, but the GET branch below requires the GET method, so the two
                // never overlap.
                req.method == "POST" && req.endpoint.url.endsWith("/tenants/personal-1/conversations/conv-p1/turns") -> {
                    val bodyObj = Json.parseToJsonElement(assertNotNull(req.body)).jsonObject
                    recordedTurnBodies += bodyObj
                    HttpResponseResult(
                        200,
                        """{"conversationId":"conv-p1","tenantId":"personal-1","ownerAccountId":"account-1","turns":[{"turnId":"turn-2","role":"assistant","content":"Personal workspace real Qwen reply"}]}""",
                    )
                }
                // `contains` lets `?surface=WEB` and any other query still match.
                req.method == "GET" && req.endpoint.url.contains("/tenants/personal-1/conversations/conv-p1") -> {
                    HttpResponseResult(
                        200,
                        """{"conversationId":"conv-p1","tenantId":"personal-1","ownerAccountId":"account-1","turns":[{"turnId":"turn-1","role":"user","content":"Hello"},{"turnId":"turn-2","role":"assistant","content":"Personal workspace real Qwen reply"}]}""",
                    )
                }
                // These canned figures are asserted unchanged later, so the host's usage route is
                // expected to pass them through. 66 is twice the 33 `total_tokens` of the fake
                // reply, matching two model calls.
                req.method == "GET" && req.endpoint.url.contains("/tenants/personal-1/usage") -> {
                    HttpResponseResult(
                        200,
                        """{"modelCalls24h":2,"agentLoops24h":0,"tokens24h":66,"costMicroUsd24h":0,"policy":"PLATFORM_MAX"}""",
                    )
                }
                else -> HttpResponseResult(404, """{"error":"NOT_FOUND","url":"${req.endpoint.url}"}""")
            }
        }

        val coordinator = owner.coordinator(
            listeners = emptyList(),
            entraHostConfig = EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "https://control-plane.example.test",
            ),
            credentialStore = store,
            controlPlaneHttpExecutor = cpExecutor,
        )

        // Attaches the supervisor and its inference executor with the runtime enabled. This
        // happens before any route is called, so conversation requests can generate text.
        coordinator.configureEnterpriseRuntime(supervisor, EnterpriseInferenceExecutor(supervisor), runtimeEnabled = true)

        testApplication.application {
            // `ignoreUnknownKeys` lets request bodies carry fields the server models lack, and
            // `encodeDefaults` keeps default-valued fields in responses.
            install(ContentNegotiation) {
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                })
            }
            routing {
                accountAuthRoutes(coordinator)
            }
        }

        try {
            val createConv = testApplication.client.post("/api/account/tenants/personal-1/conversations") {
                contentType(ContentType.Application.Json)
                setBody("""{"title":"Personal Chat","initialPrompt":"Draft my weekly plan","originSurface":"WEB"}""")
            }
            val createStatus = createConv.status
            val createBody = createConv.bodyAsText()
            // Any 2xx is accepted, and the failure message includes the body to show why the
            // create was refused.
            assertTrue(
                createStatus.value in 200..299,
                "Expected 2xx for personal trial conversation create, got $createStatus: $createBody",
            )
            val createJson = Json.parseToJsonElement(createConv.bodyAsText()).jsonObject
            // `generatedText` equals the local server's reply text, which shows that creation went
            // through the hosted completion call.
            assertEquals("Personal workspace real Qwen reply", createJson["generatedText"]?.jsonPrimitive?.contentOrNull)

            // Changed here so the next turn meets the membership-style rejection instead of the
            // role rejection.
            prepareRejectionCode = "ACTIVE_BUSINESS_MEMBERSHIP_REQUIRED"

            // The `/messages` alias takes `message` instead of `prompt`. The assertions check that
            // the host forwards it to the control plane as `prompt`, together with the generated
            // text.
            val postMessagesAlias = testApplication.client.post("/api/account/tenants/personal-1/conversations/conv-p1/messages") {
                contentType(ContentType.Application.Json)
                setBody("""{"message":"Follow up via messages alias","surface":"WEB"}""")
            }
            assertEquals(HttpStatusCode.OK, postMessagesAlias.status)
            assertEquals("Follow up via messages alias", recordedTurnBodies.last()["prompt"]?.jsonPrimitive?.contentOrNull)
            assertEquals("Personal workspace real Qwen reply", recordedTurnBodies.last()["generatedText"]?.jsonPrimitive?.contentOrNull)

            // The GET alias is served by the conversation GET branch, which matches despite the
            // `surface` query.
            val getMessagesAlias = testApplication.client.get("/api/account/tenants/personal-1/conversations/conv-p1/messages?surface=WEB")
            assertEquals(HttpStatusCode.OK, getMessagesAlias.status)
            val conversationJson = Json.parseToJsonElement(getMessagesAlias.bodyAsText()).jsonObject
            assertEquals("conv-p1", conversationJson["conversationId"]?.jsonPrimitive?.contentOrNull)

            // Reads usage through the host, whose figures must equal the control plane's canned
            // values.
            val usageResp = testApplication.client.get("/api/account/tenants/personal-1/usage")
            assertEquals(HttpStatusCode.OK, usageResp.status)
            val usageJson = Json.parseToJsonElement(usageResp.bodyAsText()).jsonObject
            assertEquals(2, usageJson["modelCalls24h"]?.jsonPrimitive?.intOrNull)
            assertEquals(66, usageJson["tokens24h"]?.jsonPrimitive?.intOrNull)

            // From now on the entitlement endpoint reports NONE, so this turn must be refused with
            // 403 and the `ENTITLEMENT_DENIED` code.
            entitlementType = "NONE"
            val deniedTurn = testApplication.client.post("/api/account/tenants/personal-1/conversations/conv-p1/turns") {
                contentType(ContentType.Application.Json)
                setBody("""{"prompt":"Should be denied without trial or pro","surface":"WEB"}""")
            }
            assertEquals(HttpStatusCode.Forbidden, deniedTurn.status)
            val deniedJson = Json.parseToJsonElement(deniedTurn.bodyAsText()).jsonObject
            assertEquals("ENTITLEMENT_DENIED", deniedJson["code"]?.jsonPrimitive?.contentOrNull)
        } finally {
            // `runCatching` keeps an exception from `close()` from skipping the server stop and
            // the directory deletion.
            supervisor.runCatching { close() }
            // A delay of 0 stops the server without waiting for in-flight exchanges.
            remoteServer.stop(0)
            tempDir.toFile().deleteRecursively()
        }
    }

}
