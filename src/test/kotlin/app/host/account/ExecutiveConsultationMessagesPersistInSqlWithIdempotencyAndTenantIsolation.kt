/*
 * Runs one end-to-end scenario against the account routes to check that executive consultation
 * messages are stored, replayed by invocation key, and kept apart per account. A local HTTP server
 * acts as the chat-completions backend and counts its hits. A stub control-plane executor answers
 * the account, tenant, entitlement and call-admission requests. The coordinator is wired to a
 * temporary database and mounted in the test application. The test posts three messages, reads
 * back the thread, then switches the account identity and reads again. It depends on shared
 * mutable state: the remote call counter, the captured current account id and the two tick
 * counters.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.EntitlementGateEvaluateRequest
import app.shared.contracts.http.EntitlementGateEvaluateResponse
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState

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
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.test.assertEquals
import kotlin.test.assertNotNull

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Consultation messages persist in SQL, replay idempotently by invocation key,
// and stay isolated per account.

class ExecutiveConsultationMessagesPersistInSqlWithIdempotencyAndTenantIsolation(private val testInstance: AccountAuthCoordinatorTest) {
    /**
     * Expects the caller's test application not yet to have routes for the account coordinator,
     * since the same builder gets them installed here.
     */
    suspend operator fun invoke(testBuilder: ApplicationTestBuilder) {
        // One temporary directory holds both the database file and the runtime directory, so a
        // single recursive delete in the finally block clears everything.
        val tempDir = Files.createTempDirectory("s3-b3-exec-thread-")
        val database = Database.open(tempDir.resolve("host.db").toString())
        // Each remote hit increments this before replying, so the first reply reads "Calder
        // persisted reply #1" and the second "#2". The later count assertions rely on the same
        // counter.
        val remoteCalls = AtomicInteger(0)
        // Port 0 lets the OS choose a free port, which is read back from remoteServer.address when
        // the base URL is built. A backlog of 0 uses the system default.
        val remoteServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        remoteServer.createContext("/v1/chat/completions") { exchange ->
            val count = remoteCalls.incrementAndGet()
            // The count is embedded in the id and the content, so each stored assistant message
            // shows which remote call produced it.
            val responseBody = """
                {
                  "id": "chatcmpl-thread-$count",
                  "model": "qwen2.5-remote",
                  "choices": [{"index": 0, "message": {"role": "assistant", "content": "Calder persisted reply #$count"}}],
                  "usage": {"prompt_tokens": 20, "completion_tokens": 8, "total_tokens": 28}
                }
            """.trimIndent().toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The exact byte length is sent as the content length, and the body is written once
            // and closed by use.
            exchange.sendResponseHeaders(200, responseBody.size.toLong())
            exchange.responseBody.use { it.write(responseBody) }
        }
        remoteServer.start()
        val path = tempDir.resolve("qwen-rt")
        val supervisor = EnterpriseQwenProcessSupervisor(
            runtimeDir = path,
            autoStartRuntime = false,
            hostedRemoteBaseUrlProvider = { "http://127.0.0.1:${remoteServer.address.port}/v1" },
            hostedRemoteModelProvider = { "qwen2.5-remote" }
        )
        val store = InMemoryCredentialStore()
        // The far-off expiry stays ahead of the test clock, which starts at 1,000 and adds 10 per
        // read. It would need about 999,900 reads to reach 9,999,999.
        testInstance.storeSession(store, expiresAt = 9_999_999L)
        // A var captured by the executor lambda, so reassigning it later changes the identity that
        // /account/me reports without rebuilding the stub.
        var currentAccountId = "account-1"
        val cpExecutor = AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
            val url = req.endpoint.url
            when {
                url.endsWith("/account/me") -> HttpResponseResult(
                    200,
                    """{"accountId":"$currentAccountId","email":"$currentAccountId@example.com","displayName":"Caller $currentAccountId","status":"ACTIVE","emailVerified":true,"personalWorkspaceId":"personal-1"}"""
                )
                url.endsWith("/tenants/personal-1") -> HttpResponseResult(
                    200,
                    """{"tenantId":"personal-1","tenantType":"PERSONAL","name":"Ada Personal","status":"ACTIVE","createdAtMillis":1}"""
                )
                // Echoes the request's tenant, subject key, correlation id and account id back,
                // with "FULL" fixed, so the gate answers the same way for either account.
                url.endsWith("/entitlement-gate/evaluate") -> {
                    // assertNotNull fails the test if the gate request has no body.
                    val body = Json.decodeFromString(EntitlementGateEvaluateRequest.serializer(), assertNotNull(req.body))
                    HttpResponseResult(
                        200,
                        Json.encodeToString(
                            EntitlementGateEvaluateResponse.serializer(),
                            EntitlementGateEvaluateResponse(true, null, body.tenantId, body.subjectKey, "FULL", false, body.correlationId, accountId = body.accountId, updatedAtMillis = 1)
                        )
                    )
                }
                url.contains("/entitlement-gate/call-admission/") -> {
                    // The action is the last path segment. reserve maps to RESERVED, begin to
                    // INVOKED and settle to SETTLED, and any other segment maps to RELEASED.
                    val action = url.substringAfterLast("/")
                    val callReq = Json.decodeFromString(OperationsCallRequest.serializer(), assertNotNull(req.body))
                    val state = when (action) {
                        "reserve" -> OperationsCallState.RESERVED
                        "begin" -> OperationsCallState.INVOKED
                        "settle" -> OperationsCallState.SETTLED
                        else -> OperationsCallState.RELEASED
                    }
                    // The admission id is "adm-" plus the request key, so key k1 gives adm-k1. The
                    // boolean argument is true only for the begin action.
                    HttpResponseResult(
                        200,
                        Json.encodeToString(
                            OperationsCallResponse.serializer(),
                            OperationsCallResponse(callReq.tenantId, callReq.accountId, callReq.requestKey, callReq.inputDigest, state, "adm-${callReq.requestKey}", action == "begin", recordedAtMillis = 1)
                        )
                    )
                }
                url.endsWith("/entitlement-gate/usage") -> HttpResponseResult(200, "{\"recorded\":true}")
                else -> HttpResponseResult(404, "{\"error\":\"NOT_FOUND\"}")
            }
        }
        // Reading the clock adds 10 first, so successive reads return 1,010, 1,020 and so on. The
        // nanosecond counter only moves when the test advances it explicitly.
        val tickMillis = AtomicLong(1_000L)
        val tickNanos = AtomicLong(1_000L)
        val coordinator = AccountAuthCoordinator(
            EntraHostConfig("https://tenant.ciamlogin.com/tenant", "desktop-client", "https://control-plane.example.test"),
            credentialStore = store,
            httpExecutor = cpExecutor,
            clock = { tickMillis.addAndGet(10L) },
            monotonicNanosProvider = { tickNanos.get() },
            mfaRequired = false,
            portalCallExecution = ExecutivePortalCallExecution(database),
            databaseOpener = { database }
        )
        // Runs before any request is sent, so the message routes already have the supervisor and
        // the inference executor wired in.
        coordinator.configureEnterpriseRuntime(
            supervisor = supervisor,
            inferenceExecutor = EnterpriseInferenceExecutor(supervisor),
            digitalOceanApiRequired = false
        )

        testBuilder.application {
            install(ContentNegotiation) {
                // encodeDefaults writes fields left at their default values. ignoreUnknownKeys
                // lets request bodies carry fields the server's models don't declare.
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                })
            }
            routing { accountAuthRoutes(coordinator) }
        }

        // The finally block runs cleanup even when an assertion throws partway through.
        try {
            // First call — persists user + assistant Qwen reply.
            val firstSend = testBuilder.client.post("/api/account/tenants/personal-1/executives/calder/messages") {
                contentType(ContentType.Application.Json)
                setBody("""{"message":"First consultation prompt","schemaVersion":2,"invocationKey":"inv-thread-001"}""")
            }
            assertEquals(HttpStatusCode.OK, firstSend.status)

            // Same invocationKey retry replays the cached reply without a second Qwen call.
            val replaySend = testBuilder.client.post("/api/account/tenants/personal-1/executives/calder/messages") {
                contentType(ContentType.Application.Json)
                setBody("""{"message":"First consultation prompt","schemaVersion":2,"invocationKey":"inv-thread-001"}""")
            }
            assertEquals(HttpStatusCode.OK, replaySend.status)
            // The count is still 1 after two posts with the same key, so the retry was answered
            // from storage and not from the remote server.
            assertEquals(1, remoteCalls.get())

            // Second invocation without an invocation key, on schema version 1, persists another pair.
            val legacySend = testBuilder.client.post("/api/account/tenants/personal-1/executives/calder/messages") {
                contentType(ContentType.Application.Json)
                setBody("""{"message":"Second consultation prompt v1","schemaVersion":1}""")
            }
            assertEquals(HttpStatusCode.OK, legacySend.status)
            // A post without a key is not deduplicated, so it reaches the remote server and the
            // count rises to 2.
            assertEquals(2, remoteCalls.get())

            val threadResp = testBuilder.client.get("/api/account/tenants/personal-1/executives/calder/messages")
            assertEquals(HttpStatusCode.OK, threadResp.status)
            // Parsed as a generic JSON tree, so the assertions check field names exactly as the
            // route serializes them.
            val threadJson = Json.parseToJsonElement(threadResp.bodyAsText()).jsonObject
            assertEquals("personal-1", threadJson["tenantId"]?.jsonPrimitive?.contentOrNull)
            assertEquals("account-1", threadJson["accountId"]?.jsonPrimitive?.contentOrNull)
            assertEquals("calder", threadJson["executiveId"]?.jsonPrimitive?.contentOrNull)

            val messages = assertNotNull(threadJson["messages"]?.jsonArray)
            // Four entries means two user and assistant pairs, in order. The replayed post added
            // no rows.
            assertEquals(4, messages.size)
            assertEquals("user", messages[0].jsonObject["role"]?.jsonPrimitive?.contentOrNull)
            assertEquals("First consultation prompt", messages[0].jsonObject["content"]?.jsonPrimitive?.contentOrNull)
            assertEquals("inv-thread-001", messages[0].jsonObject["invocationKey"]?.jsonPrimitive?.contentOrNull)
            assertEquals("assistant", messages[1].jsonObject["role"]?.jsonPrimitive?.contentOrNull)
            assertEquals("Calder persisted reply #1", messages[1].jsonObject["content"]?.jsonPrimitive?.contentOrNull)
            // Each stored message keeps the schemaVersion of the request that produced it: 2 for
            // the first pair and 1 for the second.
            assertEquals(2, messages[1].jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull)
            assertEquals("user", messages[2].jsonObject["role"]?.jsonPrimitive?.contentOrNull)
            assertEquals("Second consultation prompt v1", messages[2].jsonObject["content"]?.jsonPrimitive?.contentOrNull)
            assertEquals("assistant", messages[3].jsonObject["role"]?.jsonPrimitive?.contentOrNull)
            assertEquals("Calder persisted reply #2", messages[3].jsonObject["content"]?.jsonPrimitive?.contentOrNull)
            assertEquals(1, messages[3].jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull)

            // Switching to another account must not expose the first account's thread.
            currentAccountId = "account-2"
            // The credential store is updated together with the var, so both the stored session
            // value and the stub's /account/me now give account-2.
            store.store("colter-account-id", currentAccountId)
            // Advance the monotonic clock by 120 seconds.
            tickNanos.addAndGet(120_000_000_000L)

            // Same tenant and executive path as before, so only the caller's account differs from
            // the earlier read. The clock was just moved forward by 120,000,000,000 ns, which is
            // 120 s.
            val otherCallerThread = testBuilder.client.get("/api/account/tenants/personal-1/executives/calder/messages")
            assertEquals(HttpStatusCode.OK, otherCallerThread.status)
            val otherMessages = Json.parseToJsonElement(otherCallerThread.bodyAsText()).jsonObject["messages"]?.jsonArray
            // Zero entries shows the thread is keyed by account as well as tenant and executive. A
            // missing messages array gives null and fails this assertion.
            assertEquals(0, otherMessages?.size)
        } finally {
            // runCatching keeps a failing supervisor close from skipping the remaining cleanup
            // steps.
            runCatching { supervisor.close() }
            remoteServer.stop(0)
            database.close()
            // Deletion comes last, after the database is closed and no longer holds its file.
            tempDir.toFile().deleteRecursively()
        }
    }
}
