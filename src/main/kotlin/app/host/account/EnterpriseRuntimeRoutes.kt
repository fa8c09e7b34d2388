/*
 * Registers the organisation-scoped enterprise routes twice, once under each prefix, and answers
 * each call in one of three ways. Most routes relay to the account control plane through
 * `coordinator.controlPlaneCall` via `forward`, which answers the control plane's body or its
 * failure. Agent runs go through `runAgent`, which runs on the host runtime first and then reports
 * the run to the control plane. Knowledge source verify and sync look the source up in the control
 * plane's list, then call `coordinator.knowledgeConnector` with the caller's token. Every handler
 * validates `tenantId`, and any other id, through `segment` before it builds a control plane path.
 */
package app.host.account

import app.host.account.EnterpriseAgentRuntime.Companion.parseObject
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The enterprise routes of the signed-in account, per organisation (`/api/account/tenants/{t}/...`,
 * also under `ai-platform/`): agent runs (`agents/{id}/invoke`, the sandbox lane `agents/{id}/test`,
 * conversations and their turns) on the host's model runtime, the runtime benchmark, the model
 * usage ledger, and the policy, deployment, rollback and audit calls the account control plane
 * answers. Who may do what in an organisation is the control plane's decision.
 */
fun Route.enterpriseRuntimeRoutes(coordinator: AccountAuthCoordinator) {
    // The same handler set is registered under both prefixes, so a change to one route applies to
    // both paths.
    for (prefix in listOf("/api/account/tenants/{tenantId}", "/api/account/tenants/{tenantId}/ai-platform")) route(prefix) {
        get("/model-policy/resolve") {
            val tenantId = call.tenant() ?: return@get
            // Only the header's presence is checked, so any value, even an empty one, is refused.
            if (call.request.headers["X-Model-Override"] != null) {
                return@get call.respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_MODEL_POLICY_DENIED", "The model is set by the organisation's policy"))
            }
            // Only query parameter names are compared with `OVERRIDE_FIELDS`; their values play no
            // part.
            if (call.request.queryParameters.names().any { it in EnterpriseAgentRuntime.OVERRIDE_FIELDS }) {
                return@get call.respond(HttpStatusCode.Forbidden, ErrorResponse("MODEL_OVERRIDE_FORBIDDEN", "The model is set by the organisation's policy"))
            }
            // Only these three parameters reach the control plane, in this order, each
            // URL-encoded. For example `?surface=x&departmentId=a b&foo=1` becomes
            // `departmentId=a+b&surface=x`.
            val query = listOf("departmentId", "agentId", "surface").mapNotNull { name ->
                call.request.queryParameters[name]?.let { "$name=${java.net.URLEncoder.encode(it, Charsets.UTF_8)}" }
            }.joinToString("&")
            // With none of the three present, the path is sent with no `?`.
            call.forward(coordinator, "/tenants/$tenantId/model-policy/resolve" + if (query.isEmpty()) "" else "?$query", null)
        }
        post("/model-policy/resolve") {
            val tenantId = call.tenant() ?: return@post
            if (call.request.headers["X-Model-Override"] != null) {
                return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_MODEL_POLICY_DENIED", "The model is set by the organisation's policy"))
            }
            // The body is read once as text so the same text can be checked for override keys and
            // then forwarded unchanged.
            val body = call.receiveText()
            // Only the top-level keys of the body are checked; nested objects are not searched.
            if (parseObject(body).keys.any { it in EnterpriseAgentRuntime.OVERRIDE_FIELDS }) {
                return@post call.respond(HttpStatusCode.Forbidden, ErrorResponse("MODEL_OVERRIDE_FORBIDDEN", "The model is set by the organisation's policy"))
            }
            call.forward(coordinator, "/tenants/$tenantId/model-policy/resolve", body)
        }
        get("/model-policy/history") {
            val tenantId = call.tenant() ?: return@get
            call.forward(coordinator, "/tenants/$tenantId/model-policy/history", null)
        }
        get("/model-usage-ledger") {
            val tenantId = call.tenant() ?: return@get
            // The rows stay on this host; the control plane's answer for the tenant says whether the caller is a member.
            val member = coordinator.controlPlaneCall("/tenants/$tenantId", null)
            if (member is AccountAuthControlPlaneResult.Failure) return@get call.respond(HttpStatusCode.fromValue(member.status), ErrorResponse(member.code, member.message))
            // When the host has no model runtime, the member still gets an empty `entries` array
            // rather than an error.
            call.respondText(
                buildJsonObject { put("tenantId", tenantId); put("entries", coordinator.enterpriseRuntime?.usageLedger(tenantId) ?: JsonArray(emptyList())) }.toString(),
                ContentType.Application.Json,
            )
        }
        get("/tool-execution-audit") {
            val tenantId = call.tenant() ?: return@get
            // For example, `limit=900` gives 500, `limit=0` gives 1, and a missing or non-numeric
            // limit gives 50.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
            call.forward(coordinator, "/tenants/$tenantId/tool-execution-audit?limit=$limit", null)
        }
        // Three paths share one handler. The validated id replaces `{id}`, so
        // `/enterprise-agents/{id}/rollback` with id `a1` becomes
        // `/tenants/t/enterprise-agents/a1/rollback`, and a blank body is sent as `{}`.
        for (path in listOf("/foundry/deployments/{id}/rollback", "/foundry/deployments/{id}/status", "/enterprise-agents/{id}/rollback")) {
            post(path) {
                val tenantId = call.tenant() ?: return@post
                val id = call.segment("id") ?: return@post
                call.forward(coordinator, "/tenants/$tenantId" + path.replace("{id}", id), call.receiveText().ifBlank { "{}" })
            }
        }
        post("/agents/{agentId}/invoke") {
            val tenantId = call.tenant() ?: return@post
            val agentId = call.segment("agentId") ?: return@post
            // The agent id from the path is passed in, so it takes precedence over any `agentId`
            // in the body.
            call.runAgent(coordinator, tenantId, agentId, "INVOKE", null, "/tenants/$tenantId/agents/$agentId/invoke")
        }
        post("/agents/{agentId}/test") {
            val tenantId = call.tenant() ?: return@post
            val agentId = call.segment("agentId") ?: return@post
            // This is the same run as invoke, but in the `TEST` lane and reported to the `test`
            // path.
            call.runAgent(coordinator, tenantId, agentId, "TEST", null, "/tenants/$tenantId/agents/$agentId/test")
        }
        post("/conversations") {
            val tenantId = call.tenant() ?: return@post
            // With no path agent id, `runAgent` takes `agentId` from the body, and no conversation
            // id is passed.
            call.runAgent(coordinator, tenantId, null, "CONVERSATION", null, "/tenants/$tenantId/conversations")
        }
        post("/conversations/{conversationId}/turns") {
            val tenantId = call.tenant() ?: return@post
            val conversationId = call.segment("conversationId") ?: return@post
            // The conversation id is validated before it is passed to the runtime and into the
            // report path.
            call.runAgent(coordinator, tenantId, null, "CONVERSATION", conversationId, "/tenants/$tenantId/conversations/$conversationId/turns")
        }
        // The conversation's messages: a message is a turn (`message` read as `prompt`).
        post("/conversations/{conversationId}/messages") {
            val tenantId = call.tenant() ?: return@post
            val conversationId = call.segment("conversationId") ?: return@post
            // Messages use the turn path and lane, because `runAgent` copies `message` into
            // `prompt` when `prompt` is absent.
            call.runAgent(coordinator, tenantId, null, "CONVERSATION", conversationId, "/tenants/$tenantId/conversations/$conversationId/turns")
        }
        get("/conversations/{conversationId}/messages") {
            val tenantId = call.tenant() ?: return@get
            val conversationId = call.segment("conversationId") ?: return@get
            // Reading the messages forwards to the conversation resource itself, not to a
            // `messages` path.
            call.forward(coordinator, "/tenants/$tenantId/conversations/$conversationId", null)
        }
        get("/usage") {
            val tenantId = call.tenant() ?: return@get
            call.forward(coordinator, "/tenants/$tenantId/usage", null)
        }
        post("/qwen-runtime/benchmark") {
            val tenantId = call.tenant() ?: return@post
            // The runtime check comes before the body is read, so an unconfigured host answers 503
            // whatever the body holds.
            val runtime = coordinator.enterpriseRuntime
                ?: return@post call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("MODEL_PROVIDER_UNAVAILABLE", "No model runtime is configured on this host"))
            val body = parseObject(call.receiveText())
            // Entries that are not integers are dropped, so `[5, "x", 20]` gives `[5, 20]`. A
            // missing `concurrencyLevels`, or one that is not an array, gives `[1, 10, 25, 50]`.
            val levels = (body["concurrencyLevels"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull } ?: listOf(1, 10, 25, 50)
            try {
                // `maxTokens` defaults to 32, and `activeEmployees` is passed as null when it is
                // absent or not an integer.
                val result = runtime.benchmark(tenantId, levels, body["maxTokens"]?.jsonPrimitive?.intOrNull ?: 32, body["activeEmployees"]?.jsonPrimitive?.intOrNull)
                call.respondText(result.toString(), ContentType.Application.Json)
            } catch (e: EnterpriseCallRefused) {
                call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message))
            }
        }
        // Knowledge sources: the registered source is opened with the caller's own Microsoft 365
        // token (never stored or forwarded); a sync reports the permitted items to the control plane.
        for (sources in listOf("/knowledge/sources", "/knowledge-sources")) {
            // The two actions under the two source prefixes make four routes, each capturing its
            // own `action` for the branch below.
            for (action in listOf("verify-connection", "sync")) post("$sources/{sourceId}/$action") {
                val tenantId = call.tenant() ?: return@post
                val sourceId = call.segment("sourceId") ?: return@post
                val request = parseObject(call.receiveText())
                // The source must appear in the control plane's list for this tenant. A failure of
                // that call is relayed, and a source that is not listed gets a 404.
                val source = when (val listed = coordinator.controlPlaneCall("/tenants/$tenantId/knowledge/sources", null)) {
                    is AccountAuthControlPlaneResult.Failure ->
                        return@post call.respond(HttpStatusCode.fromValue(listed.status), ErrorResponse(listed.code, listed.message))
                    is AccountAuthControlPlaneResult.Success -> knowledgeSources(listed.value).firstOrNull { it.text("sourceId") == sourceId }
                } ?: return@post call.respond(HttpStatusCode.NotFound, ErrorResponse("KNOWLEDGE_SOURCE_NOT_FOUND", "No knowledge source $sourceId"))
                // Registered string values win, and the request's values are used only when the
                // source lacks them. If neither has one, an empty string is passed.
                val connectorType = source.text("connectorType") ?: request.text("connectorType").orEmpty()
                val externalUri = source.text("externalUri") ?: request.text("externalUri").orEmpty()
                // A blank token counts as no token.
                val token = request.text("accessToken")?.takeIf { it.isNotBlank() }
                val answer = try {
                    // Without a token no connector call is made, whichever action was asked for.
                    if (token == null) buildJsonObject {
                        put("sourceId", sourceId); put("connectorVerified", false); put("status", "UNVERIFIED_CONFIGURED_ONLY")
                    } else if (action == "verify-connection") {
                        val verification = coordinator.knowledgeConnector.verifyConnectorPermissions(connectorType, externalUri, token)
                        buildJsonObject {
                            put("sourceId", sourceId); put("connectorVerified", verification.verified); put("status", verification.status)
                            verification.graphDriveId?.let { put("graphDriveId", it) }
                            verification.httpStatus?.let { put("httpStatus", it) }
                        }
                    } else {
                        val sync = coordinator.knowledgeConnector.syncAuthorizedDriveItems(connectorType, externalUri, token)
                        val report = buildJsonObject {
                            put("sourceId", sourceId); put("connectorVerified", sync.verified); put("status", sync.status)
                            sync.graphDriveId?.let { put("graphDriveId", it) }
                            put("syncedItems", kotlinx.serialization.json.Json.encodeToJsonElement(sync.syncedItems))
                            put("quarantinedItemIds", JsonArray(sync.quarantinedItemIds.map { kotlinx.serialization.json.JsonPrimitive(it) }))
                        }
                        // `&&` short-circuits, so an unverified sync is never sent to the control
                        // plane and is reported as not recorded.
                        val recorded = sync.verified &&
                            coordinator.controlPlaneCall("/tenants/$tenantId/knowledge/sources/$sourceId/sync", report.toString()) is AccountAuthControlPlaneResult.Success
                        // The recorded flag is added only to the answer; the report sent to the
                        // control plane does not include it.
                        JsonObject(report + ("recordedAtControlPlane" to kotlinx.serialization.json.JsonPrimitive(recorded)))
                    }
                } catch (e: EnterpriseRuntimeExecutionException) {
                    // The exception's message may be null, in which case the error code doubles as
                    // the message.
                    return@post call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message ?: e.code))
                }
                call.respondText(answer.toString(), ContentType.Application.Json)
            }
            post("$sources/{sourceId}/revoke") {
                val tenantId = call.tenant() ?: return@post
                val sourceId = call.segment("sourceId") ?: return@post
                // A blank body is forwarded as `{}`.
                call.forward(coordinator, "/tenants/$tenantId/knowledge/sources/$sourceId/revoke", call.receiveText().ifBlank { "{}" })
            }
        }
    }
}

/** The sources of a control plane source list (an array, or an object holding `sources`). */
private fun knowledgeSources(body: String): List<JsonObject> {
    // A body that does not parse as JSON becomes null here, and therefore an empty list.
    val element = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(body) }.getOrNull()
    // The list is accepted either as a bare array or as an object's `sources` array; any other
    // shape gives no sources.
    val array = element as? JsonArray ?: (element as? JsonObject)?.get("sources") as? JsonArray
    // Entries that are not objects are dropped.
    return array.orEmpty().filterIsInstance<JsonObject>()
}

/**
 * Only JSON string primitives yield text, so numbers, booleans and JSON null all read as null.
 */
private fun JsonObject.text(name: String): String? =
    (this[name] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Runs an agent for the request body and reports the run to the control plane at [reportPath]
 * (the organisation's record of it); the caller gets the run whether or not that report landed.
 */
private suspend fun RoutingCall.runAgent(
    coordinator: AccountAuthCoordinator,
    tenantId: String,
    agentId: String?,
    lane: String,
    conversationId: String?,
    reportPath: String,
) {
    // Without a runtime the call answers 503 before the body is read.
    val runtime = coordinator.enterpriseRuntime
        ?: return respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("MODEL_PROVIDER_UNAVAILABLE", "No model runtime is configured on this host"))
    val request = parseObject(receiveText()).let { body ->
        val message = body["message"]
        // A `prompt` that is already present wins. `{"message":"hi"}` becomes
        // `{"message":"hi","prompt":"hi"}`.
        if (body["prompt"] == null && message != null) JsonObject(body + ("prompt" to message)) else body
    }
    val run = try {
        // The path agent id wins over the body's `agentId`, which is used only when the route has
        // none.
        runtime.runAgent(tenantId, agentId ?: request["agentId"]?.jsonPrimitive?.content, lane, request, conversationId)
    } catch (e: EnterpriseCallRefused) {
        // A refusal ends the call before anything is reported to the control plane.
        return respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message))
    }
    // On a duplicate key the run's value replaces the request's, since `Map.plus` keeps the
    // right-hand entry.
    val report = JsonObject(request + run)
    // The outcome of the report is only recorded in the answer; a failure here does not fail the
    // call.
    val recorded = coordinator.controlPlaneCall(reportPath, report.toString())
    // The answer holds the run's fields and the flag, but not the request's fields.
    val answer = JsonObject(run + ("recordedAtControlPlane" to kotlinx.serialization.json.JsonPrimitive(recorded is AccountAuthControlPlaneResult.Success)))
    respondText(answer.toString(), ContentType.Application.Json)
}

/**
 * A successful blank body is answered as `{}`. A failure is answered with its status, code and
 * message.
 */
private suspend fun RoutingCall.forward(coordinator: AccountAuthCoordinator, path: String, jsonBody: String?) {
    when (val result = coordinator.controlPlaneCall(path, jsonBody)) {
        is AccountAuthControlPlaneResult.Success -> respondText(result.value.ifBlank { "{}" }, ContentType.Application.Json)
        is AccountAuthControlPlaneResult.Failure -> respond(HttpStatusCode.fromValue(result.status), ErrorResponse(result.code, result.message))
    }
}

/**
 * The pattern is 1 to 128 letters, digits, dots, underscores or hyphens, so `/`, `?`, `%` and
 * spaces are all refused.
 */
private val SAFE_SEGMENT = Regex("[A-Za-z0-9._-]{1,128}")

/** The path segment [name], answered 400 when it is not a plain identifier (it becomes part of a control plane URL). */
private suspend fun RoutingCall.segment(name: String): String? {
    val value = parameters[name]
    // `.` and `..` match the pattern but would change the control plane path, so they are refused
    // separately; `...` is accepted.
    if (value != null && SAFE_SEGMENT.matches(value) && value != "." && value != "..") return value
    // The 400 is sent here, so callers only return on null and must not respond again.
    respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "$name is not a valid identifier"))
    return null
}

/**
 * The tenant id goes through the same identifier check as every other path id.
 */
private suspend fun RoutingCall.tenant(): String? = segment("tenantId")
