/*
 * Serves the executive consultation path with POST and GET after both path ids pass the identifier
 * check in `consultationIds`. POST reads the body's message, schema version and optional
 * invocation key and calls `coordinator.consultExecutive`. It answers the reply's fields, a replay
 * flag and the whole reply message. GET answers the thread from
 * `coordinator.executiveConsultationThread`. On both routes an `EnterpriseCallRefused` is answered
 * with its own status, code and message.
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The hosted executive consultation of the signed-in account: `POST` sends a message
 * (`message`, `schemaVersion`, optional `invocationKey`) and answers the executive's reply; `GET`
 * gives the account's own thread with that executive in the organisation.
 */
fun Route.executiveConsultationRoutes(coordinator: AccountAuthCoordinator) {
    val path = "/api/account/tenants/{tenantId}/executives/{executiveId}/messages"
    post(path) {
        val (tenantId, executiveId) = call.consultationIds() ?: return@post
        val body = parseObject(call.receiveText())
        // A missing, null or blank message gets a 400. A number primitive is accepted as its text,
        // so `5` gives `"5"`.
        val message = (body["message"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "message is required"))
        // A missing or non-integer `schemaVersion` gives 1, while a string such as `"2"` still
        // reads as 2.
        val schemaVersion = body["schemaVersion"]?.jsonPrimitive?.intOrNull ?: 1
        // A blank invocation key counts as none.
        val invocationKey = (body["invocationKey"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val (reply, replayed) = try {
            // The coordinator returns the reply together with a flag saying whether it was
            // replayed, and the flag is echoed in `replayed`.
            coordinator.consultExecutive(tenantId, executiveId, message, schemaVersion, invocationKey)
        } catch (e: EnterpriseCallRefused) {
            return@post call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message))
        }
        call.respondText(buildJsonObject {
            put("tenantId", tenantId); put("accountId", reply.accountId); put("executiveId", executiveId)
            // `modelId` and `invocationKey` are left out when null, while `message` carries the
            // whole reply.
            put("response", reply.content); reply.modelId?.let { put("modelId", it) }
            put("schemaVersion", reply.schemaVersion); reply.invocationKey?.let { put("invocationKey", it) }
            put("replayed", replayed); put("message", consultationJson.encodeToJsonElement(ExecutiveConsultationMessage.serializer(), reply))
        }.toString(), ContentType.Application.Json)
    }
    get(path) {
        val (tenantId, executiveId) = call.consultationIds() ?: return@get
        val (accountId, messages) = try {
            // The account id comes from the coordinator's answer, not from the request.
            coordinator.executiveConsultationThread(tenantId, executiveId)
        } catch (e: EnterpriseCallRefused) {
            return@get call.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message))
        }
        call.respondText(buildJsonObject {
            put("tenantId", tenantId); put("accountId", accountId); put("executiveId", executiveId)
            put("messages", JsonArray(messages.map { consultationJson.encodeToJsonElement(ExecutiveConsultationMessage.serializer(), it) }))
        }.toString(), ContentType.Application.Json)
    }
}

// Every field is written, the default schema version too.
private val consultationJson = Json { encodeDefaults = true }

/**
 * This is the same identifier rule used for path segments in the enterprise routes.
 */
private val CONSULTATION_SEGMENT = Regex("[A-Za-z0-9._-]{1,128}")

private suspend fun RoutingCall.consultationIds(): Pair<String, String>? {
    val ids = listOf("tenantId", "executiveId").map { parameters[it] }
    // Both ids must pass, and either failing gives a single 400 naming both. The check establishes
    // that neither is null before the `!!`.
    if (ids.all { it != null && CONSULTATION_SEGMENT.matches(it) && it != "." && it != ".." }) return ids[0]!! to ids[1]!!
    respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", "tenantId and executiveId must be plain identifiers"))
    return null
}
