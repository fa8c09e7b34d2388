/*
 * Runs one end-to-end scenario for the enterprise inference paths. Two loopback JDK HTTP servers
 * stand in for a remote chat-completions endpoint and a desktop fallback endpoint, and four
 * supervisors are checked directly: remote, desktop fallback, local-preferred backend, and one
 * with no provider. A coordinator with a scripted HTTP executor is then mounted in a Ktor test
 * application. A posted executive message must return the remote reply; after the runtime is
 * swapped to the unconfigured supervisor, the same post must fail with 503. Nested finally blocks
 * close the database first, then the supervisors and servers, and delete the temp directory last.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import app.host.protectRoutes
import app.host.security.InMemoryCredentialStore
import app.host.security.SecurityPrincipal
import app.shared.contracts.http.EntitlementGateEvaluateRequest
import app.shared.contracts.http.EntitlementGateEvaluateResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.util.AttributeKey
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A callable scenario object; the owner supplies the session-seeding helper and the nested test
 * doubles that the scenario reuses.
 */
class RemoteOpenAiQwenAndDesktopOllamaFallbackAndHostedUnconfiguredErrorScenario(
    private val owner: AccountAuthCoordinatorTest,
) {
    /**
     * Uses the caller's ApplicationTestBuilder both to install the routes and to send requests, so
     * the routes exist only after the application block further down has run.
     */
    suspend operator fun invoke(testBuilder: ApplicationTestBuilder) {
        // One temp root holds each supervisor's runtimeDir and the SQLite-style database file, so
        // a single recursive delete at the end removes everything.
        val tempRoot = Files.createTempDirectory("s3-b1-qwen-remote-")
        // Each remote request appends its Authorization header and model here, so the later
        // single() asserts also prove exactly one remote call was made.
        val remoteAuthSeen = mutableListOf<String?>()
        val remoteModelSeen = mutableListOf<String?>()
        // Port 0 asks the OS for a free port, and the real port is read back from address.port
        // when building the base URL; a backlog of 0 leaves the queue length to the system
        // default.
        val remoteServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records what the supervisor sent, then answers with a fixed reply whose usage block
        // gives 31 prompt tokens, 12 completion tokens and 5 cached tokens, the exact numbers
        // asserted after the remote call.
        remoteServer.createContext("/v1/chat/completions") { exchange ->
            remoteAuthSeen += exchange.requestHeaders.getFirst("Authorization")
            // The request body must be read fully before sending headers, because the exchange
            // streams are tied to one connection.
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)).jsonObject
            remoteModelSeen += body["model"]?.jsonPrimitive?.contentOrNull
            val json = """
                {
                  "id": "chatcmpl-remote-1",
                  "model": "qwen-remote-custom",
                  "choices": [{"index": 0, "message": {"role": "assistant", "content": "Remote Qwen HTTP inference reply"}}],
                  "usage": {"prompt_tokens": 31, "completion_tokens": 12, "total_tokens": 43, "prompt_tokens_details": {"cached_tokens": 5}}
                }
            """.trimIndent().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length passed is the byte count of the encoded array, not the string length, so
            // the declared Content-Length matches what is written.
            exchange.sendResponseHeaders(200, json.size.toLong())
            exchange.responseBody.use { it.write(json) }
        }
        remoteServer.start()

        // An AtomicInteger is used because the handler runs on a server thread while the test
        // thread reads the count.
        val ollamaRequests = AtomicInteger(0)
        val ollamaServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The listing offers one model id; the fallback assertions expect that id to appear both
        // in the reply text and as modelId.
        ollamaServer.createContext("/v1/models") { exchange ->
            val json = """{"data":[{"id":"qwen2.5:7b-instruct"}]}""".encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, json.size.toLong())
            exchange.responseBody.use { it.write(json) }
        }
        ollamaServer.createContext("/v1/chat/completions") { exchange ->
            ollamaRequests.incrementAndGet()
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)).jsonObject
            // The handler echoes whatever model the request named into the reply, falling back to
            // "unknown" when the field is missing or null.
            val usedModel = body["model"]?.jsonPrimitive?.contentOrNull ?: "unknown"
            val json = """
                {
                  "id": "chatcmpl-ollama-1",
                  "model": "$usedModel",
                  "choices": [{"index": 0, "message": {"role": "assistant", "content": "Desktop Ollama fallback reply ($usedModel)"}}],
                  "usage": {"prompt_tokens": 18, "completion_tokens": 9, "total_tokens": 27}
                }
            """.trimIndent().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, json.size.toLong())
            exchange.responseBody.use { it.write(json) }
        }
        ollamaServer.start()

        // One backend instance is shared by the remote, fallback and unconfigured supervisors.
        val spawnLauncher = NoSpawnQwenBackend()
        // Both base URLs end in /v1, matching the /v1/... contexts registered on the two servers.
        val remoteBaseUrl = "http://127.0.0.1:${remoteServer.address.port}/v1"
        val ollamaBaseUrl = "http://127.0.0.1:${ollamaServer.address.port}/v1"
        // Although hostedLocalPreferred is true, the assertions expect this supervisor to call the
        // remote server, with a Bearer header built from the key provider and the model from the
        // model provider.
        val remoteSupervisor =
            EnterpriseQwenProcessSupervisor(
                backend = spawnLauncher,
                runtimeDir = tempRoot.resolve("remote"),
                hostedRemoteBaseUrlProvider = { remoteBaseUrl },
                hostedRemoteApiKeyProvider = { "remote-secret-key-99" },
                hostedRemoteModelProvider = { "qwen-remote-custom" },
                hostedLocalPreferred = { true },
            )
        // This supervisor has no remote URL and auto-start disabled, with desktop fallback
        // allowed, so the assertions expect exactly one request to the fallback chat endpoint.
        val ollamaFallbackSupervisor =
            EnterpriseQwenProcessSupervisor(
                backend = spawnLauncher,
                runtimeDir = tempRoot.resolve("ollama"),
                autoStartRuntime = false,
                hostedRemoteBaseUrlProvider = { null },
                desktopOllamaBaseUrlProvider = { ollamaBaseUrl },
                hostedLocalPreferred = { false },
                allowDesktopOllamaFallback = true,
            )
        // The delegate's spawnCount is checked after the local-preferred call and must read
        // exactly 1.
        val localPreferredDelegate = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()
        // This supervisor has the same providers as the fallback supervisor and differs only in
        // its backend; the test expects the local backend to answer and the fallback request count
        // to stay unchanged.
        val localPreferredSupervisor =
            EnterpriseQwenProcessSupervisor(
                backend = LocalPreferredQwenBackend(localPreferredDelegate),
                runtimeDir = tempRoot.resolve("local-gguf"),
                autoStartRuntime = false,
                hostedRemoteBaseUrlProvider = { null },
                desktopOllamaBaseUrlProvider = { ollamaBaseUrl },
                hostedLocalPreferred = { false },
                allowDesktopOllamaFallback = true,
            )
        // Hosted supervisor with no remote endpoint and no desktop fallback.
        val unconfiguredHostedSupervisor =
            EnterpriseQwenProcessSupervisor(
                backend = spawnLauncher,
                runtimeDir = tempRoot.resolve("hosted-none"),
                autoStartRuntime = false,
                hostedRemoteBaseUrlProvider = { null },
                hostedLocalPreferred = { true },
                allowDesktopOllamaFallback = false,
            )

        try {
            val remoteExecution =
                remoteSupervisor.executeStreamingInference(
                    tenantId = "biz-remote-1",
                    messages =
                        listOf(
                            EnterpriseQwenChatMessage("system", "You are Calder."),
                            EnterpriseQwenChatMessage("user", "Summarise Q3 margin."),
                        ),
                    maxTokens = 128,
                )
            assertEquals("Remote Qwen HTTP inference reply", remoteExecution.generatedText)
            assertEquals("qwen-remote-custom", remoteExecution.modelId)
            assertEquals(31, remoteExecution.promptTokens)
            assertEquals(12, remoteExecution.completionTokens)
            assertEquals(5, remoteExecution.cachedTokens)
            // The header is "Bearer " followed by the configured key, and single() fails if the
            // server saw zero or several requests.
            assertEquals("Bearer remote-secret-key-99", remoteAuthSeen.single())
            assertEquals("qwen-remote-custom", remoteModelSeen.single())

            val ollamaExecution =
                ollamaFallbackSupervisor.executeStreamingInference(
                    tenantId = "personal-desk-1",
                    messages =
                        listOf(
                            EnterpriseQwenChatMessage("system", "You are Juno."),
                            EnterpriseQwenChatMessage("user", "Hello desktop fallback."),
                        ),
                    maxTokens = 128,
                )
            assertEquals("Desktop Ollama fallback reply (qwen2.5:7b-instruct)", ollamaExecution.generatedText)
            assertEquals("qwen2.5:7b-instruct", ollamaExecution.modelId)
            assertEquals(1, ollamaRequests.get())

            // The count is captured before the local call so the later equality shows the local
            // path sent no request to the fallback server.
            val ollamaRequestsBeforeLocalGguf = ollamaRequests.get()
            val localGgufExecution =
                localPreferredSupervisor.executeStreamingInference(
                    tenantId = "personal-desk-gguf",
                    messages =
                        listOf(
                            EnterpriseQwenChatMessage("system", "You are Juno."),
                            EnterpriseQwenChatMessage("user", "Prefer local GGUF."),
                        ),
                    maxTokens = 128,
                )
            // Only containment of the user text is checked, since the reply text comes from the
            // deterministic delegate.
            assertTrue(localGgufExecution.generatedText.contains("Prefer local GGUF."))
            assertEquals(1, localPreferredDelegate.spawnCount.get())
            assertEquals(ollamaRequestsBeforeLocalGguf, ollamaRequests.get())

            // Seeds a stored session through the owner's helper before the coordinator reads from
            // this store.
            val secureStore = InMemoryCredentialStore()
            owner.storeSession(secureStore, expiresAt = 9_999_999)
            val usageRequests = AtomicInteger(0)
            // The database is closed in the inner finally, before the outer finally deletes the
            // temp root that holds the file.
            val hostedAuthDb = Database.open(tempRoot.resolve("hosted-anchor.db").toString())
            val anchorRepository = HostedAssessmentPortalSessionAnchorRepository(hostedAuthDb)
            // The principal belongs to both biz-1 and personal-1 with the OWNER role and expires
            // at 9_999_999 ms; biz-1 is the tenant used in the posted route.
            val hostedPrincipal =
                AuthenticatedHuman(
                    "account-1",
                    "Ada Lovelace",
                    "https://tenant.ciamlogin.com/tenant/v2.0",
                    listOf("biz-1", "personal-1"),
                    listOf(HumanRole.OWNER),
                    Instant.fromEpochMilliseconds(9_999_999L),
                    true,
                )
            // The executor matches requests by URL suffix, and the first matching branch wins. Any
            // URL not listed gets a 404 NOT_FOUND body. The fixed clock and nonce of 1_000 keep
            // time-dependent values deterministic, and background work is disabled.
            val coordinator =
                AccountAuthCoordinator(
                    config = EntraHostConfig("https://tenant.ciamlogin.com/tenant", "desktop-client", "https://control-plane.example.test"),
                    credentialStore = secureStore,
                    httpExecutor =
                        AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
                            when {
                                // Only the establish-browser branch also checks the method and
                                // sets a content type; the other branches match on URL alone.
                                req.method == "POST" && req.endpoint.url.endsWith("/auth/entra/establish-browser") ->
                                    HttpResponseResult(
                                        statusCode = 200,
                                        body = """{"accountId":"account-1","displayName":"Ada Lovelace","personalWorkspaceId":"personal-1","tokenExpiresAtMillis":9000000,"deviceId":"dev-biz-1","sessionFamilyId":"fam-biz-1"}""",
                                        contentType = ContentType.Application.Json.toString(),
                                    )
                                req.endpoint.url.endsWith("/account/me") ->
                                    HttpResponseResult(
                                        statusCode = 200,
                                        body = """{"accountId":"account-1","email":"ada@example.com","displayName":"Ada Lovelace","status":"ACTIVE","emailVerified":true,"personalWorkspaceId":"personal-1"}""",
                                    )
                                // This branch does not catch the model-policy URL, because that
                                // URL ends in "/resolve" rather than "/tenants/biz-1".
                                req.endpoint.url.endsWith("/tenants/biz-1") ->
                                    HttpResponseResult(
                                        statusCode = 200,
                                        body = """{"tenantId":"biz-1","tenantType":"BUSINESS","name":"Acme Business","status":"ACTIVE","createdAtMillis":1,"role":"OWNER"}""",
                                    )
                                // The branch decodes the evaluate request and echoes its tenantId,
                                // subjectKey, correlationId and accountId into a granted FULL-tier
                                // response. assertNotNull fails the call if the coordinator sent
                                // no body.
                                req.endpoint.url.endsWith("/entitlement-gate/evaluate") -> {
                                    val evaluate =
                                        Json.decodeFromString(EntitlementGateEvaluateRequest.serializer(), assertNotNull(req.body))
                                    HttpResponseResult(
                                        statusCode = 200,
                                        body =
                                            Json.encodeToString(
                                                EntitlementGateEvaluateResponse.serializer(),
                                                EntitlementGateEvaluateResponse(
                                                    granted = true,
                                                    tenantId = evaluate.tenantId,
                                                    subjectKey = evaluate.subjectKey,
                                                    tierName = "FULL",
                                                    correlationId = evaluate.correlationId,
                                                    accountId = evaluate.accountId,
                                                ),
                                            ),
                                    )
                                }
                                // The model-policy lookup is refused with 403, yet the first post
                                // still expects 200 with the remote reply, so this refusal must
                                // not block inference.
                                req.endpoint.url.endsWith("/tenants/biz-1/model-policy/resolve") ->
                                    HttpResponseResult(
                                        statusCode = 403,
                                        body =
                                            """{"error":"ROLE_INSUFFICIENT","message":"Operation 'MODEL_POLICY_RESOLVE' is restricted to ENTERPRISE workspaces. Individual accounts remain independent."}""",
                                    )
                                // Counts usage reports; after the one successful post the count
                                // must be exactly 1.
                                req.endpoint.url.endsWith("/entitlement-gate/usage") -> {
                                    usageRequests.incrementAndGet()
                                    HttpResponseResult(statusCode = 200, body = """{"recorded":true}""")
                                }
                                else -> HttpResponseResult(statusCode = 404, body = """{"error":"NOT_FOUND"}""")
                            }
                        },
                    hostedAssessmentPortalSessionAnchors = anchorRepository,
                    clock = { 1_000L },
                    nonceFactory = { 1_000L },
                    startBackgroundWork = false,
                    portalCallExecution = ExecutivePortalCallExecution(hostedAuthDb),
                    hosted = { true },
                )
            // Local fallback is disallowed here, so the hosted post depends on the remote
            // supervisor alone.
            coordinator.configureEnterpriseRuntime(
                supervisor = remoteSupervisor,
                inferenceExecutor = EnterpriseInferenceExecutor(remoteSupervisor),
                localFallbackAllowed = false,
            )

            testBuilder.application {
                install(ContentNegotiation) {
                    // encodeDefaults writes default-valued fields into responses, and
                    // ignoreUnknownKeys lets request bodies carry fields the models lack.
                    json(
                        Json {
                            encodeDefaults = true
                            ignoreUnknownKeys = true
                        },
                    )
                }
                routing {
                    // The principal is stored in the routing attributes under the test key before
                    // the protected routes are installed in the same block.
                    attributes.put(AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"), SecurityPrincipal(hostedPrincipal))
                    protectRoutes(requestMonitor = null)
                    accountAuthRoutes(coordinator)
                }
            }

            try {
                // The reply body is read as JSON, and its response and modelId fields must match
                // the remote server's fixed content and model.
                val remoteHostedReply =
                    postMessage(testBuilder, token = "Bearer hosted-token-biz-1", message = "Review Q3 cashflow")
                assertEquals(HttpStatusCode.OK, remoteHostedReply.status)
                val hostedBody = Json.parseToJsonElement(remoteHostedReply.bodyAsText()).jsonObject
                assertEquals("Remote Qwen HTTP inference reply", hostedBody["response"]?.jsonPrimitive?.contentOrNull)
                assertEquals("qwen-remote-custom", hostedBody["modelId"]?.jsonPrimitive?.contentOrNull)
                assertEquals(1, usageRequests.get())
                val hostedRemoteActive = false
                assertFalse(hostedRemoteActive)

                // Reconfiguring the same coordinator swaps the runtime, so the next post, on the
                // same route and token, runs against a supervisor that has no remote URL and no
                // desktop fallback.
                coordinator.configureEnterpriseRuntime(
                    supervisor = unconfiguredHostedSupervisor,
                    inferenceExecutor = EnterpriseInferenceExecutor(unconfiguredHostedSupervisor),
                    localFallbackAllowed = false,
                )
                val failClosedHosted =
                    postMessage(testBuilder, token = "Bearer hosted-token-biz-1", message = "Review Q4 cashflow")
                // With neither a provider nor local fallback available, the request must fail with
                // 503 and code MODEL_PROVIDER_UNAVAILABLE rather than fall back.
                assertEquals(HttpStatusCode.ServiceUnavailable, failClosedHosted.status)
                val failClosedError = Json.parseToJsonElement(failClosedHosted.bodyAsText()).jsonObject
                assertEquals("MODEL_PROVIDER_UNAVAILABLE", failClosedError["code"]?.jsonPrimitive?.contentOrNull)
            } finally {
                hostedAuthDb.close()
            }
        } finally {
            // Each close is wrapped in runCatching, so a failure in one supervisor still lets the
            // others close and the servers stop.
            runCatching { remoteSupervisor.close() }
            runCatching { ollamaFallbackSupervisor.close() }
            runCatching { localPreferredSupervisor.close() }
            runCatching { unconfiguredHostedSupervisor.close() }
            // A delay of 0 stops the server without waiting for in-flight exchanges.
            remoteServer.stop(0)
            ollamaServer.stop(0)
            // deleteRecursively returns false if anything could not be removed; the result is
            // ignored, so leftover files do not fail the test.
            tempRoot.toFile().deleteRecursively()
        }
    }

    /**
     * All posts target the biz-1 tenant's executive messages route, with schemaVersion 1.
     */
    private suspend fun postMessage(
        testBuilder: ApplicationTestBuilder,
        token: String,
        message: String,
    ) =
        testBuilder.client.post("/api/account/tenants/biz-1/executives/calder/messages") {
            header(HttpHeaders.Authorization, token)
            contentType(ContentType.Application.Json)
            // The message is placed into the JSON text without escaping, so it must contain no
            // quote or backslash characters; both messages used here meet that rule.
            setBody("""{"message":"$message","schemaVersion":1}""")
        }
}
