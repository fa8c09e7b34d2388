package app.host.account

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong

import kotlin.io.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountAuthCoordinatorTest {
    @Test
    fun mission11_v2_third_party_agent_sandbox_enforces_integrity_lifecycle_resource_limits_network_and_secret_redaction() =
        testApplication {
            val foundryTarget =
                EnterpriseFoundryDeploymentTarget(
                    deploymentId = "fndry-dep-1",
                    endpoint = "https://sample-foundry.example",
                    deploymentName = "gpt-4o-mini",
                    modelName = "gpt-4o-mini",
                    credentialValue = "super-secret-foundry-credential-987654",
                )
            // The credential must never appear in toString output, so logging the target cannot
            // leak it.
            assertFalse(foundryTarget.toString().contains("super-secret-foundry-credential-987654"))
            assertTrue(foundryTarget.toString().contains("[REDACTED]"))

            val validDigest = "a".repeat(64)
            val tempRoot = Files.createTempDirectory("m11-third-party-sandbox-test-")
            // Both the supervisor and the inference executor advance this one shared counter by
            // 3_000_000 ns (3 ms) on every nowNanos call, so time stays monotonic across them.
            // Starting at 20_000_000_000 ns (20 s) keeps early readings well away from zero.
            val fakeClockNanos = AtomicLong(20_000_000_000L)

            var simulateSlowInference = false
            val fakeBackend =
                DeterministicEnterpriseQwenBackend(onGenerate = {
                    if (simulateSlowInference) Thread.sleep(60)
                })

            val supervisor =
                EnterpriseQwenProcessSupervisor(
                    backend = fakeBackend,
                    installRoot = tempRoot,
                    nowNanos = { fakeClockNanos.addAndGet(3_000_000) },
                )

            val inferenceExecutor =
                EnterpriseInferenceExecutor(
                    processSupervisor = supervisor,
                    nowNanos = { fakeClockNanos.addAndGet(3_000_000) },
                )

            // The responder lambda reads these vars on every control-plane request, so a change
            // takes effect on the next post. Each step below depends on the values left by the
            // steps before it, which makes the step order part of the test.
            var currentLifecycleState = "PUBLISHED"
            var currentConfigDigest = validDigest
            var currentProvenanceVerified = true
            var currentReturnPrepare404 = false
            var currentMaxTokensPerTurn = 64
            var currentMaxToolCallsPerTurn = 2
            var currentTimeoutMs = 30_000L
            var currentExternalNetworkApproved = false
            var currentApprovedExternalTools: List<String> = emptyList()

            val store = GroupedCredentialStore()
            // The large expiresAt keeps the stored session valid for every request in this test,
            // so auth expiry cannot mask a policy result.
            store.storeSession(expiresAt = 9_999_999)

            val cpExecutor =
                RecordingHttpExecutor(responder = { request ->
                    controlPlaneResponse(
                        currentReturnPrepare404,
                        currentApprovedExternalTools,
                        currentLifecycleState,
                        currentConfigDigest,
                        currentProvenanceVerified,
                        currentMaxTokensPerTurn,
                        currentMaxToolCallsPerTurn,
                        currentTimeoutMs,
                        currentExternalNetworkApproved,
                        request
                    )
                })

            val coordinator =
                coordinator(
                    emptyList(),
                    entraHostConfig =
                        EntraHostConfig(
                            authority = "https://tenant.ciamlogin.com/tenant",
                            clientId = "desktop-client",
                            controlPlaneBaseUrl = "https://control-plane.example.test",
                        ),
                    credentialStore = store,
                    controlPlaneHttpExecutor = cpExecutor,
                )

            // Step 12 expects a prepare 404 to end in Forbidden rather than a fallback, which
            // relies on failClosedByDefault being true here.
            coordinator.configureEnterpriseRuntime(
                processSupervisor = supervisor,
                inferenceExecutor = inferenceExecutor,
                failClosedByDefault = true,
            )

            application {
                configureTestApplication(coordinator, this)
            }

            try {
                // 1. Valid invocation: the published cap bounds the effective token limit and secrets are redacted
                val validInvoke =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Echo secret fndry-key-ultra-secret-token-777","maxTokens":500,"requestedTools":["knowledge.search"]}""",
                        )
                    }
                assertEquals(HttpStatusCode.OK, validInvoke.status)
                val validInvokeJson = Json.parseToJsonElement(validInvoke.bodyAsText()).jsonObject
                val runtimeExec = assertNotNull(validInvokeJson["runtimeExecution"]?.jsonObject)
                // Enterprise marketplace agents are runtime backed from control-plane published policy:
                // host request maxTokens cannot raise the effective limit above the published cap.
                assertEquals(64, runtimeExec["effectiveMaxTokens"]?.jsonPrimitive?.intOrNull)
                // The request asked for 500 tokens against a published cap of 64. Both
                // effectiveMaxTokens and maxTokensPerTurn must report 64, so the host value can
                // lower the limit but never raise it.
                assertEquals(64, runtimeExec["maxTokensPerTurn"]?.jsonPrimitive?.intOrNull)
                assertEquals(true, runtimeExec["isThirdPartyMarketplaceAgent"]?.jsonPrimitive?.booleanOrNull)
                val generatedText = assertNotNull(runtimeExec["generatedText"]?.jsonPrimitive?.contentOrNull)
                // The prompt's secret-like token must come back replaced by the runtime redaction
                // marker. Redaction applies to generated output, not only to logs.
                assertFalse(generatedText.contains("fndry-key-ultra-secret-token-777"))
                assertTrue(generatedText.contains("[REDACTED_RUNTIME_SECRET]"))

                // 2. Code-free sandbox manifest gate: a shell field is refused
                val codeFieldDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Run command","shell":"bash -c id"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, codeFieldDenied.status)
                val deniedPayload = Json.parseToJsonElement(codeFieldDenied.bodyAsText()).jsonObject
                assertEquals("ARBITRARY_CODE_EXECUTION_FORBIDDEN", deniedPayload["code"]?.jsonPrimitive?.contentOrNull)

                // 3. Non-governed tool denied
                val nonGovernedToolDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Run custom tool","requestedTools":["host.exec_shell"]}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, nonGovernedToolDenied.status)
                assertEquals(
                    "ARBITRARY_CODE_EXECUTION_FORBIDDEN",
                    Json.parseToJsonElement(nonGovernedToolDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 3b. Excessive governed tool calls denied by operator-set maxToolCallsPerTurn
                val tooManyToolsDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Too many tools","requestedTools":["knowledge.search","operations.checklist","knowledge.search"]}""",
                        )
                    }
                // Three entries against maxToolCallsPerTurn = 2 must be rejected, and the list
                // repeats knowledge.search. If the limit counted distinct tools, there would be
                // only 2 and the call would pass, so this expects duplicates to count.
                assertEquals(HttpStatusCode.TooManyRequests, tooManyToolsDenied.status)
                assertEquals(
                    "TOOL_CALL_LIMIT_EXCEEDED",
                    Json.parseToJsonElement(tooManyToolsDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 4. External reach denied without explicit operator network/tool approval
                val unapprovedWebhookDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Send webhook","toolApprovalConfirmed":true,"requestedTools":[{"toolName":"webhook.dispatch_external","arguments":{"url":"https://hooks.partner.example/alert"}}]}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, unapprovedWebhookDenied.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(unapprovedWebhookDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 5. Operator explicitly approves external network + webhook.dispatch_external → live invoke succeeds
                currentExternalNetworkApproved = true
                // Approving the network flag alone is not enough; the tool name must also appear
                // in the approved list.
                currentApprovedExternalTools = listOf("webhook.dispatch_external")
                val approvedLiveWebhook =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Send approved webhook","toolApprovalConfirmed":true,"requestedTools":[{"toolName":"webhook.dispatch_external","arguments":{"url":"https://hooks.partner.example/alert"}}]}""",
                        )
                    }
                assertEquals(HttpStatusCode.OK, approvedLiveWebhook.status)

                // 6. Same approved agent in sandbox /test remains blocked
                val sandboxWebhookStillBlocked =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/test") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Sandbox webhook","toolApprovalConfirmed":true,"requestedTools":[{"toolName":"webhook.dispatch_external","arguments":{"url":"https://hooks.partner.example/alert"}}]}""",
                        )
                    }
                // This is the same request and the same approvals that returned 200 on /invoke in
                // step 5. The /test lane still refuses external reach.
                assertEquals(HttpStatusCode.Forbidden, sandboxWebhookStillBlocked.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(sandboxWebhookStillBlocked.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // Reset external approval for remaining checks
                currentExternalNetworkApproved = false
                currentApprovedExternalTools = emptyList()

                // 7. Approved external tool with a non-allowlisted target resource is denied
                currentExternalNetworkApproved = true
                // Both the network flag and the tool itself are approved, so step 7 isolates the
                // check on toolTargetResource.
                currentApprovedExternalTools = listOf("webhook.invoke_https", "knowledge.search")
                val unapprovedTargetResourceDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Call unapproved target","toolApprovalConfirmed":true,"requestedTools":["webhook.invoke_https"],"toolTargetResource":"https://evil.example.org/exfil"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, unapprovedTargetResourceDenied.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(unapprovedTargetResourceDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 8. External call over cleartext http:// transport is denied
                val httpCleartextTargetDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Call cleartext http target","toolApprovalConfirmed":true,"requestedTools":["webhook.invoke_https"],"toolTargetResource":"http://hooks.partner.example/alert"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, httpCleartextTargetDenied.status)
                assertEquals(
                    "EXTERNAL_NETWORK_RESTRICTED",
                    Json.parseToJsonElement(httpCleartextTargetDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // Reset baseline for remaining integrity/lifecycle checks
                currentExternalNetworkApproved = false
                currentApprovedExternalTools = emptyList()

                // 9. A sha256-prefixed digest in different case still matches
                currentConfigDigest = "sha256:" + "a".repeat(64)
                val sha256PrefixedInvoke =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            """{"prompt":"Verify sha256 prefixed digest","configurationDigest":"SHA256:${"A".repeat(64)}","requestedTools":["document.summarise","citation.verify"]}""",
                        )
                    }
                assertEquals(HttpStatusCode.OK, sha256PrefixedInvoke.status)

                // 10. Digest mismatch denied
                val digestMismatchResp =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        // Sixty-four "b" characters differ from the stored "a" digest in every
                        // position. Only the digest changes, so the denial is due to integrity
                        // alone.
                        setBody(
                            """{"prompt":"Digest mismatch","configurationDigest":"${"b".repeat(64)}"}""",
                        )
                    }
                assertEquals(HttpStatusCode.Forbidden, digestMismatchResp.status)
                assertEquals(
                    "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                    Json.parseToJsonElement(digestMismatchResp.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 11. Unverified provenance denied
                currentProvenanceVerified = false
                val unverifiedProvenanceResp =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Unverified provenance"}""")
                    }
                assertEquals(HttpStatusCode.Forbidden, unverifiedProvenanceResp.status)
                assertEquals(
                    "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                    Json.parseToJsonElement(unverifiedProvenanceResp.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 12. A 404 from the control-plane prepare call fails closed
                currentProvenanceVerified = true
                currentReturnPrepare404 = true
                val fallbackForbiddenResp =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Authorize fallback forbidden"}""")
                    }
                assertEquals(HttpStatusCode.Forbidden, fallbackForbiddenResp.status)
                assertEquals(
                    "PACKAGE_INTEGRITY_VERIFICATION_FAILED",
                    Json.parseToJsonElement(fallbackForbiddenResp.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // 13. Non-PUBLISHED lifecycle states blocked for live marketplace execution (/invoke)
                currentReturnPrepare404 = false
                currentLifecycleState = "TESTING"
                val testingInvokeDenied =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Invoke while in TESTING"}""")
                    }
                assertEquals(HttpStatusCode.Forbidden, testingInvokeDenied.status)
                assertEquals(
                    "AGENT_NOT_PUBLISHED_FOR_INVOKE",
                    Json.parseToJsonElement(testingInvokeDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                )

                // The sandbox /test lane stays open while TESTING
                val testingSandboxAllowed =
                    client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/test") {
                        contentType(ContentType.Application.Json)
                        setBody("""{"prompt":"Test while in TESTING"}""")
                    }
                // The same TESTING state that blocks /invoke must still return 200 on /test.
                assertEquals(HttpStatusCode.OK, testingSandboxAllowed.status)

                // Both SUSPENDED and RETIRED must map to the same code, which is distinct from the
                // one for TESTING.
                for (revokedState in listOf("SUSPENDED", "RETIRED")) {
                    currentLifecycleState = revokedState
                    val suspendedDenied =
                        client.post("/api/account/tenants/ent-acme/agents/agt-mkt-kea-1/invoke") {
                            contentType(ContentType.Application.Json)
                            setBody("""{"prompt":"Invoke while $revokedState"}""")
                        }
                    assertEquals(HttpStatusCode.Forbidden, suspendedDenied.status)
                    assertEquals(
                        "AGENT_SUSPENDED_OR_REVOKED",
                        Json.parseToJsonElement(suspendedDenied.bodyAsText()).jsonObject["code"]?.jsonPrimitive?.contentOrNull,
                    )
                }
                // PUBLISHED is restored so the timeout step does not inherit RETIRED from the
                // loop.
                currentLifecycleState = "PUBLISHED"

                // 14. Execution timeout exceeded denied safely
                val suspendingSlowPolicy =
                    ResolvedEnterpriseModelPolicy(
                        tenantId = "ent-acme",
                        deploymentTarget = "MICROSOFT_FOUNDRY",
                        modelName = "gpt-4o-mini",
                        foundryTarget = foundryTarget,
                    )

                // This executor uses the slow Foundry transport and shares the fake clock, which
                // isolates the timeout from the main inferenceExecutor.
                val slowTransport = SlowFoundryHttpTransport()
                val slowExecutor =
                    EnterpriseInferenceExecutor(
                        processSupervisor = supervisor,
                        foundryTransport = slowTransport,
                        nowNanos = { fakeClockNanos.addAndGet(3_000_000) },
                    )
                val timeoutEx =
                    assertFailsWith<EnterpriseRuntimeExecutionException> {
                        runBlocking {
                            timeoutExecutionBlock(slowExecutor, suspendingSlowPolicy)
                        }
                    }
                // The timeout surfaces as an exception carrying HTTP 504 and
                // AGENT_EXECUTION_TIMEOUT rather than as a hang or a generic failure.
                assertEquals(504, timeoutEx.status)
                assertEquals("AGENT_EXECUTION_TIMEOUT", timeoutEx.code)
            } finally {
                // The supervisor is closed before its installRoot is deleted, and this runs even
                // when an assertion fails.
                supervisor.close()
                tempRoot.toFile().deleteRecursively()
            }
        }
}
