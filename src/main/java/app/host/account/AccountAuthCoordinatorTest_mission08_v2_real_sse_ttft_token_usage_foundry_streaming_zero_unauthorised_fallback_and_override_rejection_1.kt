package app.host.account

import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.get
import io.ktor.client.request.header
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
import kotlin.io.deleteRecursively
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun AccountAuthCoordinatorTest.mission08_v2_real_sse_ttft_token_usage_foundry_streaming_zero_unauthorised_fallback_and_override_rejection() = testApplication {
    // 1. TEST REAL STREAMING SSE TTFT TOKEN CHUNKING AND USAGE EXTRACTOR
    val sseFrames = "data: {\"id\":\"chatcmpl-1\",\"choices\":[{\"index\":0,\"delta\":{\"role\":\"assistant\",\"content\":\"\"}}]}\n\n" +
        "data: {\"id\":\"chatcmpl-1\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Transformer \"}}]}\n\n" +
        "data: {\"id\":\"chatcmpl-1\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"T4 nominal.\"}}]}\n\n" +
        "data: {\"id\":\"chatcmpl-1\",\"choices\":[],\"usage\":{\"prompt_tokens\":29,\"completion_tokens\":14,\"total_tokens\":43,\"prompt_tokens_details\":{\"cached_tokens\":12}}}\n\n" +
        "data: [DONE]"
    
    // startNanos seeds the shared fake clock, so every later read is an exact multiple of a fixed
    // step past this value.
    val startNanos = 1_000_000_000L
    // One counter serves the parser, supervisor and executor, so each clock read in any of them
    // moves time for all the rest.
    val tickNanos = java.util.concurrent.atomic.AtomicLong(startNanos)
    
    val parsedSse = parseSseChatCompletionStream(
        reader = java.io.BufferedReader(java.io.StringReader(sseFrames)),
        enterpriseRequestStartedAtNanos = startNanos,
        nowNanos = { tickNanos.addAndGet(45_000_000) } // Each clock read advances time by 45ms
    )
    
    // The first delta carries an empty content string and must add nothing; the usage frame has no
    // choices and [DONE] ends the stream.
    assertEquals("Transformer T4 nominal.", parsedSse.generatedText)
    assertEquals(29, parsedSse.promptTokens)
    assertEquals(14, parsedSse.completionTokens)
    assertEquals(43, parsedSse.totalTokens)
    // cachedTokens comes from usage.prompt_tokens_details.cached_tokens, nested one level below
    // the other counts.
    assertEquals(12, parsedSse.cachedTokens)
    // The fake clock adds 45ms per read, so the first content chunk read lands 45ms after start
    // and ttft is 45.
    assertEquals(45L, parsedSse.ttftMs)
    // The second clock read lands at 90ms after start, which shows the stream was timed with
    // exactly two reads past the start.
    assertEquals(90L, parsedSse.totalLatencyMs)
    // Only a positive rate is checked, because the exact figure depends on how many clock reads
    // the parser makes.
    assertTrue(parsedSse.tokensPerSecond > 0.0)
    
    // 2. MANAGED INFERENCE POLICY TESTS (DENY UNAPPROVED + FALLBACK LOGIC)
    val tempRoot = java.nio.file.Files.createTempDirectory("m08-foundry-policy-test-")
    val fakeQwenBackend = AccountAuthCoordinatorTest.DeterministicEnterpriseQwenBackend()
    val supervisor = EnterpriseQwenProcessSupervisor(
        backend = fakeQwenBackend,
        root = tempRoot,
        nowNanos = { tickNanos.addAndGet(12_000_000) }
    )
    
    // The transport keeps a reference to this flag, so flipping element later changes its
    // behaviour without rebuilding the executor.
    val foundryShouldFail = Ref.BooleanRef()
    val fakeFoundryTransport = FakeFoundryTransport(foundryShouldFail, sseFrames)
    val inferenceExecutor = EnterpriseInferenceExecutor(
        supervisor = supervisor,
        foundryHttpTransport = fakeFoundryTransport,
        nowNanos = { tickNanos.addAndGet(15_000_000) } // Each clock read advances time by 15ms
    )
    
    try {
        // --- Scenario A: We resolve policy, outage is NOT triggered, Foundry succeeds ---
        val foundryPolicyNoFallback = ResolvedEnterpriseModelPolicy(
            tenantId = "ent-acme",
            resolvedProvider = "MICROSOFT_FOUNDRY",
            resolvedModelId = "gpt-4o-enterprise",
            resolvedVersion = "2024-11-20",
            foundryDeploymentId = "fnd-acme-1",
            fallbackAllowed = false,
            foundryDeploymentTarget = EnterpriseFoundryDeploymentTarget(
                id = "fnd-acme-1",
                resourceUrl = "https://acme-foundry.openai.azure.com",
                credentialRef = "acme-gpt4o",
                deploymentName = "gpt-4o-enterprise",
                credentialSecretRef = "secret-foundry-key"
            )
        )
        
        val messages = listOf(EnterpriseQwenChatMessage("user", "Check T4"))
        val foundryOk = inferenceExecutor.executeWithPolicy(foundryPolicyNoFallback, messages, 32)
        assertEquals("MICROSOFT_FOUNDRY", foundryOk.provider)
        assertEquals("Transformer T4 nominal.", foundryOk.generatedText)
        assertEquals(29, foundryOk.promptTokens)
        assertEquals(14, foundryOk.completionTokens)
        assertEquals(12, foundryOk.cachedTokens)
        // Foundry answered from the same frames, so the token counts match the parser check and no
        // fallback was taken.
        assertFalse(foundryOk.fallbackUsed)
        
        // --- Scenario B: Outage triggered, fallback NOT allowed -> 503 FOUNDRY_PROVIDER_UNAVAILABLE, ZERO SILENT FALLBACK ---
        foundryShouldFail.element = true
        val outageMessages = listOf(EnterpriseQwenChatMessage("user", "Check T4 during outage"))
        // With fallbackAllowed false an outage must surface as an exception and must never quietly
        // switch to another provider.
        val strictFail = kotlin.test.assertFailsWith<EnterpriseRuntimeExecutionException> {
            inferenceExecutor.executeWithPolicy(foundryPolicyNoFallback, outageMessages, 32)
        }
        assertEquals(503, strictFail.status)
        assertEquals("FOUNDRY_PROVIDER_UNAVAILABLE", strictFail.code)
        
        // --- Scenario C: Outage triggered, fallback allowed to the approved dedicated Qwen model -> serves dedicated fallback ---
        val foundryPolicyWithApprovedQwenFallback = foundryPolicyNoFallback.copy(
            fallbackAllowed = true,
            fallbackProvider = "QWEN_DEDICATED",
            fallbackModelId = "qwen2.5-1.5b-instruct-q4_k_m"
        )
        // The flag stays set from scenario B, so Foundry still fails here and the dedicated Qwen
        // fallback must serve the request.
        val fallbackMessages = listOf(EnterpriseQwenChatMessage("user", "Fallback to dedicated Qwen"))
        val fallbackRes = inferenceExecutor.executeWithPolicy(foundryPolicyWithApprovedQwenFallback, fallbackMessages, 32)
        assertEquals("QWEN_DEDICATED", fallbackRes.provider)
        assertTrue(fallbackRes.fallbackUsed)
        // A serving pid shows the fallback ran on a process started by the supervisor.
        assertNotNull(fallbackRes.servingPid)
        
        // 3. MANAGED CONTROL PLANE REJECTS SPOOFED HEADER OR PAYLOAD OVERRIDES
        val store = AccountAuthCoordinatorTest.GroupedCredentialStore()
        // This stores a session so the coordinator can reach the control plane through the
        // recording executor.
        storeSession(store, 9_999_999L)
        // The stub echoes the requested URL back in its body, and every call is recorded so the
        // forwarded query can be checked.
        val cpExecutor = AccountAuthCoordinatorTest.RecordingHttpExecutor { req ->
            HttpResponseResult(
                200,
                "{\"tenantId\":\"ent-acme\",\"resolvedProvider\":\"QWEN_DEDICATED\",\"resolvedModelId\":\"qwen2.5-1.5b-instruct-q4_k_m\",\"resolvedModelVersion\":\"2026.11-q4_k_m.1\",\"automaticFallbackAllowed\":false,\"url\":\"${req.endpoint.url}\"}",
                contentType = ContentType.Application.Json.toString()
            )
        }
        val coordinator = coordinator(
            emptyList(),
            EntraHostConfig(
                authority = "https://tenant.ciamlogin.com/tenant",
                clientId = "desktop-client",
                controlPlaneBaseUrl = "https://control-plane.example.test"
            ),
            store,
            httpExecutor = cpExecutor
        )
        // The third argument is passed as true so the runtime routes use this supervisor and
        // executor.
        coordinator.configureEnterpriseRuntime(supervisor, inferenceExecutor, true)
        
        application {
            install(ContentNegotiation) {
                json(
                    Json {
                        // encodeDefaults keeps fields left at default values in responses, and
                        // ignoreUnknownKeys lets clients send extra fields.
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                    }
                )
            }
            routing {
                accountAuthRoutes(coordinator)
            }
        }
        
        // A. Plain resolve request is forwarded to the control plane
        val getResolve = client.get("/api/account/tenants/ent-acme/model-policy/resolve?surface=WEB&agentId=agt-1&departmentId=dept-ops")
        assertEquals(HttpStatusCode.OK, getResolve.status)
        // The forwarded query is reordered to departmentId, agentId, surface, so the match depends
        // on that exact order.
        assertTrue(cpExecutor.requests.last().endpoint.url.contains("/tenants/ent-acme/model-policy/resolve?departmentId=dept-ops&agentId=agt-1&surface=WEB"))
        
        // B. Spoofed model override header -> REJECTED with 403 Forbidden
        val spoofedHeaderResolve = client.get("/api/account/tenants/ent-acme/model-policy/resolve?surface=WEB") {
            // The mere presence of this header is refused, whatever model it names.
            header("X-Model-Override", "unapproved-external-llm")
        }
        assertEquals(HttpStatusCode.Forbidden, spoofedHeaderResolve.status)
        // A header override gets its own code, apart from the body override codes below.
        assertEquals("SPOOFED_MODEL_POLICY_DENIED", Json.decodeFromString<ErrorResponse>(spoofedHeaderResolve.bodyAsText()).code)
        
        // C. Spoofed modelOverride in the resolve payload -> REJECTED with 403 Forbidden
        val spoofedBodyResolve = client.post("/api/account/tenants/ent-acme/model-policy/resolve") {
            contentType(ContentType.Application.Json)
            // Only modelOverride marks this body as spoofed; clientSurface on its own is a normal
            // field.
            setBody("{\"clientSurface\":\"WEB\",\"modelOverride\":\"gpt-4o-rogue\"}")
        }
        assertEquals(HttpStatusCode.Forbidden, spoofedBodyResolve.status)
        assertEquals("MODEL_OVERRIDE_FORBIDDEN", Json.decodeFromString<ErrorResponse>(spoofedBodyResolve.bodyAsText()).code)
        
        // D. Spoofed modelOverride in the agent invoke payload -> REJECTED with 403 Forbidden
        val spoofedInvoke = client.post("/api/account/tenants/ent-acme/agents/agt-1/invoke") {
            contentType(ContentType.Application.Json)
            setBody("{\"prompt\":\"Inspect substation\",\"modelOverride\":\"rogue-model\"}")
        }
        assertEquals(HttpStatusCode.Forbidden, spoofedInvoke.status)
        assertEquals("MODEL_OVERRIDE_FORBIDDEN", Json.decodeFromString<ErrorResponse>(spoofedInvoke.bodyAsText()).code)
        
        // E. Spoofed provider override in the agent invoke payload -> REJECTED with 403 Forbidden
        val spoofedRequestedProvider = client.post("/api/account/tenants/ent-acme/agents/agt-1/invoke") {
            contentType(ContentType.Application.Json)
            // A provider override counts as a model override, even when it names an approved
            // provider.
            setBody("{\"prompt\":\"Inspect substation\",\"requestedProviderOverride\":\"MICROSOFT_FOUNDRY\"}")
        }
        assertEquals(HttpStatusCode.Forbidden, spoofedRequestedProvider.status)
        assertEquals("MODEL_OVERRIDE_FORBIDDEN", Json.decodeFromString<ErrorResponse>(spoofedRequestedProvider.bodyAsText()).code)
        
        // 4. UNSAFE ENDPOINT VALIDATION REJECTS LOOPBACK / PRIVATE RANGES
        // Loopback address
        val unsafeLoopback = kotlin.test.assertFailsWith<EnterpriseRuntimeExecutionException> {
            // A loopback host is refused even with a path that looks valid.
            RealEnterpriseFoundryHttpTransport.validateSafeFoundryEndpointUrl("http://127.0.0.1:8080/openai")
        }
        assertEquals("UNSAFE_FOUNDRY_ENDPOINT_REJECTED", unsafeLoopback.code)
        
        // Domain mismatch
        val unsafeDomain = kotlin.test.assertFailsWith<EnterpriseRuntimeExecutionException> {
            // HTTPS is not enough here, because a host outside the accepted domain is still
            // refused.
            RealEnterpriseFoundryHttpTransport.validateSafeFoundryEndpointUrl("https://attacker.example.com/openai")
        }
        assertEquals("UNSAFE_FOUNDRY_ENDPOINT_REJECTED", unsafeDomain.code)

        // Customer Connected Foundry without credentials -> resolve returns null
        val noCredential = EnterpriseInferenceExecutor.resolveFoundryCredential(
            EnterpriseFoundryDeploymentTarget(
                id = "fnd-cust-1",
                resourceUrl = "https://cust.openai.azure.com",
                credentialRef = "gpt-4o",
                deploymentName = "gpt-4o",
                credentialSecretRef = null,
                customerConnectedFoundryRef = "CUSTOMER_CONNECTED_FOUNDRY"
            )
        )
        // A customer-connected target without credentialSecretRef resolves to no credential and
        // does not throw.
        assertEquals(null, noCredential)

        // Verify history list apis respond
        val historyResponse = client.get("/api/account/tenants/ent-acme/model-policy/history")
        assertEquals(HttpStatusCode.OK, historyResponse.status)
        val aiHistoryResponse = client.get("/api/account/tenants/ent-acme/ai-platform/model-policy/history")
        assertEquals(HttpStatusCode.OK, aiHistoryResponse.status)
        
        // Verify ledger apis respond
        val ledgerResponse = client.get("/api/account/tenants/ent-acme/model-usage-ledger")
        assertEquals(HttpStatusCode.OK, ledgerResponse.status)
        val aiLedgerResponse = client.get("/api/account/tenants/ent-acme/ai-platform/model-usage-ledger")
        assertEquals(HttpStatusCode.OK, aiLedgerResponse.status)
        
        // Verify deployment rollback api
        val rollbackResponse = client.post("/api/account/tenants/ent-acme/foundry/deployments/fnd-acme-1/rollback") {
            contentType(ContentType.Application.Json)
            setBody("{\"reason\":\"Revert deployment\"}")
        }
        assertEquals(HttpStatusCode.OK, rollbackResponse.status)
        
        // Verify update status api
        val statusResponse = client.post("/api/account/tenants/ent-acme/ai-platform/foundry/deployments/fnd-acme-1/status") {
            contentType(ContentType.Application.Json)
            setBody("{\"status\":\"ACTIVE\"}")
        }
        assertEquals(HttpStatusCode.OK, statusResponse.status)
    } finally {
        // The supervisor may have started a serving process for the fallback, so it is closed
        // before the temp root is deleted.
        supervisor.close()
        tempRoot.toFile().deleteRecursively()
    }
}
