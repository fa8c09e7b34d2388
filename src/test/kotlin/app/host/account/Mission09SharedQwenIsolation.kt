/*
 * A test scenario that wires a deterministic fake Qwen backend, a process supervisor and an
 * inference executor into the account coordinator, installs the coordinator's routes in a Ktor
 * test application, then drives HTTP calls against them. A recording HTTP executor stands in for
 * the control plane. It answers the runtime-execution prepare call with an authorization payload,
 * or with a 403 once a shared flag is set, and echoes any other URL with an OK body. The
 * supervisor and the executor read one shared fake clock. The scenario blocks must run in order,
 * because the denial block sets the flag that the earlier calls need to be false.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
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
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Exercises the agent test route, ten assigned employees sharing one Qwen process,
// a denied unassigned employee that never reaches inference, rollback and the audit route.
suspend fun AccountAuthCoordinatorTest.runMission09SharedQwenIsolation(
    testApp: ApplicationTestBuilder
) {
    val tempRoot = Files.createTempDirectory("m09-shared-150-600-test-")
    // Starts at 12 s in nanoseconds, and each nowNanos read from the supervisor or executor adds
    // 4,000,000 ns. Two reads give 12,004,000,000 then 12,008,000,000, so time always moves
    // forward without real sleeping.
    val fakeClockNanos = AtomicLong(12_000_000_000L)
    val fakeBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()

    val supervisor = EnterpriseQwenProcessSupervisor(
        backend = fakeBackend,
        runtimeDir = tempRoot,
        nowNanos = { fakeClockNanos.addAndGet(4_000_000L) }
    )

    val executor = EnterpriseInferenceExecutor(
        supervisor = supervisor,
        nowNanos = { fakeClockNanos.addAndGet(4_000_000L) }
    )
    val store = AccountAuthCoordinatorTest.GroupedCredentialStore()
    storeSession(store, 9_999_999L)

    // The lambda below captures this flag and checks it on every request, so setting it later
    // changes the next prepare responses. It is never reset, so every prepare call after the
    // denial block also gets 403.
    var failNextPrepareWith403 = false

    val http = AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
        if (req.endpoint.url.endsWith("/tenants/ent-acme/runtime-execution/prepare")) {
            if (failNextPrepareWith403) {
                HttpResponseResult(
                    statusCode = 403,
                    body = """{"code":"AGENT_ASSIGNMENT_DENIED","message":"Employee is not in the 150 assigned seats for this agent."}""",
                    contentType = ContentType.Application.Json.toString()
                )
            } else {
                // The success payload fixes the provider, model and version and sets
                // automaticFallbackAllowed to false. It allows exactly one citation and one tool,
                // knowledge.search.
                HttpResponseResult(
                    statusCode = 200,
                    body = """
                        {
                          "tenantId": "ent-acme",
                          "authorized": true,
                          "callerAccountId": "acc-acme-assigned",
                          "resolvedProvider": "QWEN_DEDICATED",
                          "resolvedModelId": "qwen2.5-1.5b-instruct-q4_k_m",
                          "resolvedModelVersion": "2026.11-q4_k_m.1",
                          "automaticFallbackAllowed": false,
                          "agentId": "agt-acme-field",
                          "agentInstructions": "You are the Acme Field Engineering Agent.",
                          "permittedCitations": [
                            {
                              "documentId": "doc-acme-1",
                              "title": "Acme Safety Charter",
                              "citationTag": "[CIT-Acme-1]",
                              "sourceUri": "colter://acme/charter",
                              "excerpt": "All 150 field engineers must verify isolation tags before work."
                            }
                          ],
                          "authorizedTools": ["knowledge.search"]
                        }
                    """.trimIndent(),
                    contentType = ContentType.Application.Json.toString()
                )
            }
        } else {
            // The body echoes the requested URL back to the caller.
            HttpResponseResult(200, """{"tenantId":"ent-acme","status":"OK","url":"${req.endpoint.url}"}""", contentType = ContentType.Application.Json.toString())
        }
    }

    val enterpriseConfig = EntraHostConfig(
        authority = "https://tenant.ciamlogin.com/tenant",
        clientId = "desktop-client",
        controlPlaneBaseUrl = "https://control-plane.example.test"
    )
    val coordinator = coordinator(emptyList(), enterpriseConfig, store, controlPlaneHttpExecutor = http)
    coordinator.configureEnterpriseRuntime(
        supervisor = supervisor,
        inferenceExecutor = executor,
        enableTeardown = true
    )

    testApp.application {
        install(ContentNegotiation) {
            // With encodeDefaults the routes serialize default-valued fields too, and with
            // ignoreUnknownKeys they accept request JSON that has extra keys.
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
        run {
            val webResp = testApp.client.post("/api/account/tenants/ent-acme/agents/agt-acme-field/test") {
                contentType(ContentType.Application.Json)
                setBody("""{"prompt":"Run pre-deployment safety check","surface":"WEB"}""")
            }
            assertEquals(HttpStatusCode.OK, webResp.status)
            val webBody = Json.parseToJsonElement(webResp.bodyAsText()).jsonObject
            // assertNotNull returns the checked value, so pid1 is a non-null Long. It becomes the
            // PID that every later invoke must report.
            val pid1 = assertNotNull(webBody["servingPid"]?.jsonPrimitive?.longOrNull)
            val text1 = webBody["generatedResponseText"]?.jsonPrimitive?.contentOrNull
            assertNotNull(text1)
            
            var activePid = pid1
            // These are ten MOBILE invokes after the single WEB test call. Each must report the
            // same PID, and spawnCount must be 1 after the loop, which shows all eleven requests
            // were served by one spawned process.
            for (i in 1..10) {
                val empResp = testApp.client.post("/api/account/tenants/ent-acme/agents/agt-acme-field/invoke") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"prompt":"Assigned engineer #$i check","surface":"MOBILE"}""")
                }
                assertEquals(HttpStatusCode.OK, empResp.status)
                val empBody = Json.parseToJsonElement(empResp.bodyAsText()).jsonObject
                assertEquals(activePid, empBody["servingPid"]?.jsonPrimitive?.longOrNull)
            }
            assertEquals(1, fakeBackend.spawnCount.get())
        }

        run {
            val historyCountBefore = fakeBackend.capturedMessagesHistory.size
            // From here on the fake control plane denies prepare, simulating an employee outside
            // the assigned seats.
            failNextPrepareWith403 = true
            
            val unassignedResp = testApp.client.post("/api/account/tenants/ent-acme/agents/agt-acme-field/invoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"prompt":"Unassigned employee #151 attempt","surface":"WEB"}""")
            }
            assertEquals(HttpStatusCode.Forbidden, unassignedResp.status)
            // The captured message history size is the same before and after the call, which
            // proves the denied request sent nothing to the backend. spawnCount staying at 1 shows
            // no new process was started.
            assertEquals(historyCountBefore, fakeBackend.capturedMessagesHistory.size)
            assertEquals(1, fakeBackend.spawnCount.get())
        }

        run {
            // This is a rollback to version 1. Only the status code is checked, not any change to
            // the agent's instructions.
            val patchEnterpriseResp = testApp.client.post("/api/account/tenants/ent-acme/enterprise-agents/agt-acme-field/rollback") {
                contentType(ContentType.Application.Json)
                setBody("""{"targetVersion":1,"reason":"Restore previous instructions"}""")
            }
            assertEquals(HttpStatusCode.OK, patchEnterpriseResp.status)
        }

        run {
            // This requests up to 50 audit entries. Only the OK status is asserted.
            val adminAuditResp = testApp.client.get("/api/account/tenants/ent-acme/tool-execution-audit?limit=50")
            assertEquals(HttpStatusCode.OK, adminAuditResp.status)
        }

    } finally {
        // The supervisor is closed before its runtime directory is deleted, and both steps run
        // even when an assertion above fails.
        supervisor.close()
        tempRoot.toFile().deleteRecursively()
    }
}
