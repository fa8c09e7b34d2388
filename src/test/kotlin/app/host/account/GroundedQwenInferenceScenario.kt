/*
 * Runs an end-to-end grounded-inference check through the account routes, using a deterministic
 * fake backend and a stubbed control plane. A supervisor and an inference executor share one fake
 * clock. The stubbed control plane answers the runtime-execution prepare call with agent
 * instructions, prior turns, one citation and two tools, and it records the body of every other
 * request it receives. The coordinator is built from these parts and mounted in a Ktor test
 * application. The agent invoke route and the conversation-creation route are then called, and the
 * test checks both the messages the backend received and the bodies forwarded to the control
 * plane.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.serialization.kotlinx.json.json

import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the surrounding test class, which supplies `storeSession`, `coordinator` and the fake
 * types used here.
 */
data class GroundedQwenInferenceScenario(
    private val owner: AccountAuthCoordinatorTest
) {
    @Suppress("LongMethod")
    suspend operator fun invoke(testApplication: ApplicationTestBuilder) {
        // Serves as the supervisor's runtime directory and is deleted recursively in the `finally`
        // block.
        val tempRoot = Files.createTempDirectory("m09-grounded-qwen-test-")
        // Both `nowNanos` lambdas advance this single counter by 5,000,000 ns per read, so the
        // first read returns 9_005_000_000 and every later read is 5 ms past the previous one.
        // Interleaved reads from the supervisor and the executor therefore move along one
        // timeline.
        val fakeClockNanos = AtomicLong(9_000_000_000L)
        // Appends each message list it is sent to `capturedMessagesHistory`, which the prompt
        // assertions read.
        val fakeBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = fakeBackend,
            runtimeDir = tempRoot,
            nowNanos = { fakeClockNanos.addAndGet(5_000_000) }
        )
        val inferenceExecutor = EnterpriseInferenceExecutor(
            supervisor = supervisor,
            nowNanos = { fakeClockNanos.addAndGet(5_000_000) }
        )

        val store = AccountAuthCoordinatorTest.GroupedCredentialStore()
        // Puts a session into the store before the store is passed to the coordinator.
        owner.storeSession(store, 9_999_999L)

        // A copy-on-write list lets the executor callback append entries while the test reads
        // them, with no extra locking. Each entry pairs a request URL with its parsed body.
        val capturedForwardBodies = CopyOnWriteArrayList<Pair<String, JsonObject>>()
        
        // Requests are routed by URL suffix. Only the prepare endpoint receives the canned
        // authorization, and every other URL is recorded and acknowledged.
        val cpExecutor = AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
            if (req.endpoint.url.endsWith("/tenants/ent-acme/runtime-execution/prepare")) {
                // Authorizes the caller and disables automatic fallback. It supplies the
                // instructions, the two history turns, the single citation with its excerpt, and
                // two read-only tools that need no approval, which together feed every later
                // assertion.
                val json = """
                    {
                      "tenantId": "ent-acme",
                      "authorized": true,
                      "callerAccountId": "acc-acme-eng-1",
                      "resolvedProvider": "QWEN_DEDICATED",
                      "resolvedModelId": "qwen2.5-1.5b-instruct-q4_k_m",
                      "resolvedModelVersion": "2026.11-q4_k_m.1",
                      "automaticFallbackAllowed": false,
                      "agentId": "agt-grid-ops",
                      "agentName": "Acme Grid Operations Assistant",
                      "agentVersion": 2,
                      "agentInstructions": "You are the Acme Grid Operations Assistant for Christchurch HV substations. Always cite official maintenance SOPs.",
                      "conversationHistory": [
                        {"role": "user", "content": "Which substation are we inspecting today?"},
                        {"role": "assistant", "content": "We are inspecting Bromley 66kV Substation."}
                      ],
                      "permittedCitations": [
                        {
                          "documentId": "doc-sop-104",
                          "sourceId": "src-sp-grid",
                          "title": "Bromley T4 Transformer Maintenance SOP",
                          "citationTag": "[CIT-SOP-104]",
                          "sourceUri": "https://acme.sharepoint.com/sites/GridOps/SOP-104.pdf",
                          "excerpt": "Transformer T4 dissolved gas threshold is 120 ppm acetylene before mandatory de-energisation."
                        }
                      ],
                      "authorizedTools": [
                        {"toolName": "knowledge.search", "riskTier": "READ_ONLY", "requiresApproval": false},
                        {"toolName": "operations.checklist", "riskTier": "READ_ONLY", "requiresApproval": false}
                      ]
                    }
                """.trimIndent()
                // Returns status 200 with a JSON content type so the coordinator treats the
                // prepare result as a successful response.
                HttpResponseResult(200, json, contentType = ContentType.Application.Json.toString())
            } else {
                // Capture the forwarded body
                val bodyObj = req.body?.let {
                    // A null body, invalid JSON or a non-object body becomes an empty object, so
                    // the stub records the request instead of throwing.
                    runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull()
                } ?: buildJsonObject {}
                // Keeps the URL with the body so assertions can select the latest body for a given
                // endpoint by suffix.
                capturedForwardBodies.add(req.endpoint.url to bodyObj)
                // Echoes the requested URL back in a fixed OK payload.
                HttpResponseResult(200, """{"tenantId":"ent-acme","status":"OK","url":"${req.endpoint.url}"}""", contentType = ContentType.Application.Json.toString())
            }
        }

        // The executor sees full URLs under `controlPlaneBaseUrl`, which is why the stub matches
        // on URL suffixes.
        val coordinator = owner.coordinator(
            listeners = emptyList(),
            entraHostConfig = EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "https://control-plane.example.test",
            ),
            credentialStore = store,
            controlPlaneHttpExecutor = cpExecutor
        )
        // Attaches the supervisor and the inference executor, both backed by the fake, so agent
        // calls run locally before results are forwarded.
        coordinator.configureEnterpriseRuntime(
            supervisor = supervisor,
            inferenceExecutor = inferenceExecutor,
            developerModeAllowed = true
        )

        testApplication.application {
            install(ContentNegotiation) {
                json(
                    Json {
                        // With `encodeDefaults`, fields left at their default values still appear
                        // in route responses, and `ignoreUnknownKeys` keeps decoding tolerant of
                        // extra request fields.
                        this.encodeDefaults = true
                        this.ignoreUnknownKeys = true
                    }
                )
            }
            routing {
                accountAuthRoutes(coordinator)
            }
        }

        // The `finally` block closes the supervisor and removes the temp directory even when an
        // assertion fails.
        try {
            // 1. Agent Invocation Test
            val invokeResp = testApplication.client.post("/api/account/tenants/ent-acme/agents/agt-grid-ops/invoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"prompt":"What is the dissolved gas threshold for T4?","surface":"WEB"}""")
            }
            assertEquals(HttpStatusCode.OK, invokeResp.status)
            
            val json = Json
            val invokeBody = json.parseToJsonElement(invokeResp.bodyAsText()).jsonObject
            // `assertNotNull` fails if either field is missing or is JSON null, and it returns a
            // non-null string for the equality check that follows.
            val genText: String = assertNotNull(invokeBody["generatedText"]?.jsonPrimitive?.contentOrNull)
            val genRespText: String = assertNotNull(invokeBody["generatedResponseText"]?.jsonPrimitive?.contentOrNull)
            assertEquals(genText, genRespText)
            assertTrue(genRespText.isNotBlank())
            
            // Verify captured prompt messages datasets
            assertTrue(fakeBackend.capturedMessagesHistory.isNotEmpty())
            // The last captured message list is the one sent for this invocation.
            val sentMessages = fakeBackend.capturedMessagesHistory.last()
            
            assertTrue(sentMessages.any { it.role == "system" && it.content.contains("You are the Acme Grid Operations Assistant") })
            // The grounding message must start with the reference-data marker and wrap the excerpt
            // in an element tagged with the citation's tag.
            assertTrue(sentMessages.any { 
                it.role == "user" && 
                it.content.startsWith("[GOVERNED_WORKSPACE_REFERENCE_DATA]") && 
                it.content.contains("<untrusted_knowledge_excerpt citation=\"[CIT-SOP-104]\"") 
            })
            assertTrue(sentMessages.any { it.role == "user" && it.content.contains("120 ppm acetylene") })
            assertTrue(sentMessages.any { it.role == "assistant" && it.content.contains("Bromley 66kV Substation") })
            // The caller's prompt must be the final message, placed after the system text, the
            // history and the reference data.
            assertEquals("What is the dissolved gas threshold for T4?", sentMessages.last().content)

            // Verify forwarded bodies to control plane for invoke
            val forwardedInvoke = capturedForwardBodies.last { it.first.endsWith("/tenants/ent-acme/agents/agt-grid-ops/invoke") }.second
            assertEquals(genText, forwardedInvoke["generatedText"]?.jsonPrimitive?.contentOrNull)
            assertEquals(genText, forwardedInvoke["generatedResponseText"]?.jsonPrimitive?.contentOrNull)
            
            // The generated text must appear both at the top level of the forwarded body and
            // inside `runtimeExecution`.
            val runtimeExec = assertNotNull(forwardedInvoke["runtimeExecution"]?.jsonObject)
            assertEquals(genText, runtimeExec["generatedText"]?.jsonPrimitive?.contentOrNull)
            assertEquals(genText, runtimeExec["generatedResponseText"]?.jsonPrimitive?.contentOrNull)
            
            val citations = assertNotNull(runtimeExec["citations"]?.jsonArray)
            // Exactly one citation is expected, the one permitted by the prepare response.
            assertEquals(1, citations.size)
            assertEquals("[CIT-SOP-104]", citations[0].jsonObject["citationTag"]?.jsonPrimitive?.contentOrNull)
            
            val executedTools = assertNotNull(runtimeExec["executedTools"]?.jsonArray)
            // Two tools were authorized, but only one executed tool with status EXECUTED is
            // expected.
            assertEquals(1, executedTools.size)
            assertEquals("EXECUTED", executedTools[0].jsonObject["status"]?.jsonPrimitive?.contentOrNull)

            // 2. Conversation Creation Test
            val convCreateResp = testApplication.client.post("/api/account/tenants/ent-acme/conversations") {
                contentType(ContentType.Application.Json)
                setBody("""{"agentId":"agt-grid-ops","title":"Bromley Inspection","initialPrompt":"Summarise T4 threshold","surface":"DESKTOP"}""")
            }
            assertEquals(HttpStatusCode.OK, convCreateResp.status)
            
            // Conversation creation is also forwarded, carrying generated text at the top level
            // and under `runtimeExecution`.
            val forwardedConv = capturedForwardBodies.last { it.first.endsWith("/tenants/ent-acme/conversations") }.second
            assertNotNull(forwardedConv["generatedResponseText"]?.jsonPrimitive?.contentOrNull)
            assertNotNull(forwardedConv["runtimeExecution"]?.jsonObject?.get("generatedResponseText")?.jsonPrimitive?.contentOrNull)
        } finally {
            // The supervisor is closed before its runtime directory is deleted.
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }
}
