package app.host.account

import app.host.module.auth.HttpResponseResult
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json

/** Installs JSON and the account routes of [coordinator] on [application]. */
fun configureTestApplication(coordinator: AccountAuthCoordinator, application: Application) {
    application.install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
    application.routing { accountAuthRoutes(coordinator) }
}

/** The control plane of the third-party sandbox test: prepare describes the marketplace package as the test sets it. */
fun controlPlaneResponse(
    returnPrepare404: Boolean,
    approvedExternalTools: List<String>,
    lifecycleState: String,
    configDigest: String,
    provenanceVerified: Boolean,
    maxTokensPerTurn: Int,
    maxToolCallsPerTurn: Int,
    timeoutMs: Long,
    externalNetworkApproved: Boolean,
    request: AccountAuthCoordinatorTest.RecordedHttpRequest,
): HttpResponseResult {
    if (!request.endpoint.url.endsWith("/runtime-execution/prepare")) return HttpResponseResult(200, """{"status":"OK"}""")
    if (returnPrepare404) return HttpResponseResult(404, """{"code":"NOT_FOUND","message":"No such agent package"}""")
    val approved = approvedExternalTools.joinToString(",") { "\"$it\"" }
    return HttpResponseResult(
        200,
        """{"tenantId":"ent-acme","authorized":true,"resolvedProvider":"QWEN_DEDICATED","resolvedModelId":"qwen2.5-1.5b-instruct-q4_k_m",
           "authorizedTools":["knowledge.search","operations.checklist","document.summarise","citation.verify"],
           "marketplacePackage":{"lifecycleState":"$lifecycleState","configurationDigest":"$configDigest","provenanceVerified":$provenanceVerified,
             "maxTokensPerTurn":$maxTokensPerTurn,"maxToolCallsPerTurn":$maxToolCallsPerTurn,"executionTimeoutMs":$timeoutMs,
             "externalNetworkApproved":$externalNetworkApproved,"approvedExternalTools":[$approved],
             "externalNetworkTools":["webhook.dispatch_external","webhook.invoke_https"],"approvedExternalTargets":["https://hooks.partner.example"]}}""",
    )
}

/** A Foundry that answers nothing for five seconds. */
class SlowFoundryHttpTransport : EnterpriseFoundryHttpTransport {
    override val isCustomTestTransport = true

    override fun openStreamingChatCompletion(url: String, headers: Map<String, String>, requestBodyJson: String, timeoutMs: Int): java.io.BufferedReader {
        Thread.sleep(5_000)
        return "data: [DONE]\n".reader().buffered()
    }

    override fun executeValidationPing(url: String, headers: Map<String, String>, requestBodyJson: String, timeoutMs: Int): Pair<Int, String> {
        Thread.sleep(5_000)
        return 200 to "{}"
    }
}
