package app.host.account

import app.host.account.AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend
import app.host.account.AccountAuthCoordinatorTest.GroupedCredentialStore
import app.host.account.AccountAuthCoordinatorTest.RecordingHttpExecutor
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
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The Qwen benchmark route runs a benchmark across the concurrency profiles \[1, 10, 25, 50\],
 * reports p50/p95 from measured samples, and reports measured recovery, isolation, and
 * cost/employee evidence.
 */
@Test
public fun AccountAuthCoordinatorTest.mission08_v2_qwen_runtime_benchmark_route_computes_empirical_p50_p95_across_1_10_25_50_without_guessed_values(): Unit =
    testApplication {
        val tempRoot = Files.createTempDirectory("m08-qwen-benchmark-test-")
        // Both the supervisor and the executor advance this one shared counter by 6 ms on every
        // read, so each measured interval is a positive multiple of 6 ms; that is why the latency,
        // TTFT and recovery assertions can demand strictly positive values without any real
        // timing.
        val fakeClockNanos = java.util.concurrent.atomic.AtomicLong(5_000_000_000L)
        
        val fakeBackend = DeterministicEnterpriseQwenBackend()
        val supervisor = EnterpriseQwenProcessSupervisor(
            runtimeBackend = fakeBackend,
            runtimeRoot = tempRoot,
            nowNanos = { fakeClockNanos.addAndGet(6_000_000L) }, // +6ms per clock read
        )
        val inferenceExecutor = EnterpriseInferenceExecutor(
            qwenSupervisor = supervisor,
            nowNanos = { fakeClockNanos.addAndGet(6_000_000L) },
        )
        val credentialStore = GroupedCredentialStore()
        // A stored session is required before the account routes will serve tenant requests.
        storeSession(credentialStore, nowEpochMillis = 9_999_999L)
        
        val controlPlaneExecutor = RecordingHttpExecutor { request ->
            when {
                // The runtime descriptor is matched on both the path suffix and GET; any other
                // method on the same path falls through to the generic 200 body.
                request.endpoint.url.endsWith("/tenants/ent-acme/qwen-runtime") && request.method == "GET" -> {
                    HttpResponseResult(
                        status = 200,
                        body = """{"tenantId":"ent-acme","activeModelId":"qwen2.5-1.5b-instruct-q4_k_m","activeModelVersion":"2026.11-q4_k_m.1","previousModelVersion":"2026.10-q4_k_m.0","allocatedConcurrencySlots":8,"maxQueueDepth":128,"activeEmployees":50,"callerRole":"AI_ADMIN"}""",
                        contentType = ContentType.Application.Json.toString(),
                    )
                }
                // Prepare and authorize share one reply that resolves to the dedicated Qwen
                // provider with automatic fallback disabled, which is what lets the later phases
                // expect QWEN_DEDICATED and live SSE provenance.
                request.endpoint.url.endsWith("/tenants/ent-acme/runtime-execution/prepare") ||
                    request.endpoint.url.endsWith("/tenants/ent-acme/runtime-execution/authorize") -> {
                    HttpResponseResult(
                        status = 200,
                        body = """{"tenantId":"ent-acme","authorized":true,"resolvedProvider":"QWEN_DEDICATED","resolvedModelId":"qwen2.5-1.5b-instruct-q4_k_m","resolvedModelVersion":"2026.11-q4_k_m.1","automaticFallbackAllowed":false}""",
                        contentType = ContentType.Application.Json.toString(),
                    )
                }
                else -> HttpResponseResult(
                    status = 200,
                    body = """{"workspaceId":"ent-acme","status":"OK","url":"${request.endpoint.url}"}""",
                    contentType = ContentType.Application.Json.toString(),
                )
            }
        }
        
        val coordinator = coordinator(
            transports = emptyList(),
            entraConfig = EntraHostConfig(
                discoveryUrl = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "https://control-plane.example.test",
            ),
            credentialStore = credentialStore,
            controlPlaneExecutor = controlPlaneExecutor,
        )
        // Both phase 2 and phase 3 depend on this wiring of the same supervisor and executor with
        // the runtime enabled; without it, the invoke and turn routes would have no dedicated
        // runtime to report.
        coordinator.configureEnterpriseRuntime(
            qwenSupervisor = supervisor,
            inferenceExecutor = inferenceExecutor,
            runtimeEnabled = true,
        )
        
        application {
            install(ContentNegotiation) {
                json(Json {
                    encodeDefaults = true
                    // ignoreUnknownKeys lets request bodies carry fields the route's models do not
                    // declare, such as activeEmployees, without failing deserialization.
                    ignoreUnknownKeys = true
                })
            }
            routing { accountAuthRoutes(coordinator) }
        }

        try {
            // Phase 1: Call Benchmark route with canonical concurrency profiles [1, 10, 25, 50]
            val benchResp = client.post("/api/account/tenants/ent-acme/qwen-runtime/benchmark") {
                contentType(ContentType.Application.Json)
                setBody("""{"concurrencyLevels":[1,10,25,50],"maxTokens":24,"activeEmployees":50}""")
            }
            assertEquals(HttpStatusCode.OK, benchResp.status)
            
            val benchJson = Json.parseToJsonElement(benchResp.bodyAsText()).jsonObject
            // One measurement per request across all profiles: 1 + 10 + 25 + 50 = 86
            assertEquals(86, benchJson["empiricalMeasurementCount"]?.jsonPrimitive?.intOrNull)
            
            val ttftP50 = benchJson["ttftP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L
            assertTrue(ttftP50 > 0L)
            val ttftP95 = benchJson["ttftP95Ms"]?.jsonPrimitive?.longOrNull ?: 0L
            // The missing-field default of 0 would let a p95 pass against an absent p50, but that
            // case cannot arise here because the p50 was already required to be above zero.
            assertTrue(ttftP95 >= (benchJson["ttftP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L))
            
            val latencyP50 = benchJson["latencyP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L
            assertTrue(latencyP50 > 0L)
            val latencyP95 = benchJson["latencyP95Ms"]?.jsonPrimitive?.longOrNull ?: 0L
            assertTrue(latencyP95 >= (benchJson["latencyP50Ms"]?.jsonPrimitive?.longOrNull ?: 0L))
            
            val tokensPerSecond = benchJson["tokensPerSecond"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            assertTrue(tokensPerSecond > 0.0)
            
            val rssMemoryMb = benchJson["rssMemoryMb"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            assertTrue(rssMemoryMb > 0.0)
            
            val costPerRequest = benchJson["costPerRequestMicroUsd"]?.jsonPrimitive?.longOrNull ?: 0L
            assertTrue(costPerRequest > 0L)
            
            val costPerActiveEmployee = benchJson["costPerActiveEmployeeUsd"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            assertTrue(costPerActiveEmployee > 0.0)
            
            val measuredRecoveryMs = benchJson["measuredRecoveryMs"]?.jsonPrimitive?.longOrNull ?: 0L
            assertTrue(measuredRecoveryMs > 0L)
            
            val pidBefore = benchJson["pidBeforeCrash"]?.jsonPrimitive?.longOrNull
            val pidAfter = benchJson["pidAfterRecovery"]?.jsonPrimitive?.longOrNull
            // If both fields were absent, both would be null and this assertion would fail, so it
            // also catches a response that leaves out the PID evidence.
            assertNotEquals(pidBefore, pidAfter)
            
            assertEquals(true, benchJson["crossTenantProcessIsolated"]?.jsonPrimitive?.booleanOrNull)
            assertEquals(true, benchJson["credentialIsolationVerified"]?.jsonPrimitive?.booleanOrNull)
            assertEquals(true, benchJson["cacheIsolationVerified"]?.jsonPrimitive?.booleanOrNull)
            
            // Verify concurrency profiles list size and values
            val concurrencyProfilesArr = benchJson["concurrencyProfiles"]?.jsonArray
            assertNotNull(concurrencyProfilesArr)
            // Exactly one entry per requested level is expected, returned in the same order the
            // levels were sent.
            assertEquals(4, concurrencyProfilesArr.size)
            
            val sweepLevels = concurrencyProfilesArr.map { it.jsonObject["concurrency"]?.jsonPrimitive?.intOrNull }
            assertEquals(listOf(1, 10, 25, 50), sweepLevels)
            
            // Phase 2: Verify that normal AI inferences on the dedicated runtime also use live SSE provenance
            // with token counts (prompt tokens + completion tokens)
            val infoResp = client.post("/api/account/tenants/ent-acme/agents/agt-1/invoke") {
                contentType(ContentType.Application.Json)
                setBody("""{"prompt":"Assess transformer load","surface":"WEB"}""")
            }
            assertEquals(HttpStatusCode.OK, infoResp.status)
            val infoJson = Json.parseToJsonElement(infoResp.bodyAsText()).jsonObject
            val execJson = infoJson["runtimeExecution"]?.jsonObject
            assertNotNull(execJson)
            // Whatever provider the control-plane authorize reply resolves is expected to pass
            // straight through to the invoke response.
            assertEquals("QWEN_DEDICATED", execJson["provider"]?.jsonPrimitive?.contentOrNull)
            assertEquals("LIVE_QWEN_SSE_RUNTIME", execJson["executionProvenance"]?.jsonPrimitive?.contentOrNull)
            
            val promptTokens = execJson["promptTokens"]?.jsonPrimitive?.intOrNull ?: 0
            assertTrue(promptTokens > 0)
            val completionTokens = execJson["completionTokens"]?.jsonPrimitive?.intOrNull ?: 0
            assertTrue(completionTokens > 0)
            val servingPid = execJson["servingPid"]?.jsonPrimitive?.longOrNull
            assertNotNull(servingPid)
            
            // Phase 3: Invoke turn
            val turnResp = client.post("/api/account/tenants/ent-acme/conversations/conv-1/turns") {
                contentType(ContentType.Application.Json)
                setBody("""{"prompt":"Follow-up substation check","surface":"DESKTOP"}""")
            }
            assertEquals(HttpStatusCode.OK, turnResp.status)
            val turnJson = Json.parseToJsonElement(turnResp.bodyAsText()).jsonObject
            assertEquals("LIVE_QWEN_SSE_RUNTIME", turnJson["executionProvenance"]?.jsonPrimitive?.contentOrNull)
        } finally {
            // The supervisor is closed before the temporary root is deleted, so runtime state is
            // no longer held when its directory is removed. This runs even when an assertion
            // fails.
            supervisor.close()
            tempRoot.toFile().deleteRecursively()
        }
    }
