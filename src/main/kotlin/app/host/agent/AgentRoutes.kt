package app.host.agent

import app.host.api.invalid
import app.host.api.receiveValid
import app.host.HostJson
import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.DuplicateAgentRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SetAgentEnabledRequest
import app.shared.contracts.http.UpdateAgentRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The local workspace's agents: list, read, create, edit, duplicate, enable or disable, delete and
 * test. Writes carry their idempotency key in the body as the contract types do; a test, which has
 * no body type, takes it as the `Idempotency-Key` header. A stale revision or a reused key answers
 * 409, an unusable model 400.
 */
fun Route.agentRoutes(agents: AgentService) {
    route("/api/agents") {
        get { call.respond(agents.list()) }
        get("/authority") { call.respond(agents.authority()) }
        post {
            val request = call.receiveValid<CreateAgentRequest>() ?: return@post
            if (request.name.isBlank()) return@post call.invalid("An agent needs a name")
            // The service's refusals end up in acting. It catches IllegalArgumentException itself,
            // so a stale revision or a reused key answers 409 here, not the 400 the
            // application-wide handler would give.
            call.acting { call.respond(HttpStatusCode.Created, agents.create(request)) }
        }
        route("/{id}") {
            get { call.respond(agents.profile(call.id) ?: return@get call.notFound()) }
            patch {
                val request = call.receiveValid<UpdateAgentRequest>() ?: return@patch
                // A null name leaves the name as it is; only an explicit blank one is refused.
                if (request.name?.isBlank() == true) return@patch call.invalid("An agent needs a name")
                // return@acting leaves the block once 404 has been sent, so acting sees no
                // exception.
                call.acting { call.respond(agents.update(call.id, request) ?: return@acting call.notFound()) }
            }
            delete {
                when (val deleted = agents.delete(call.id)) {
                    AgentService.DeleteResult.Deleted -> call.respond(HttpStatusCode.NoContent)
                    AgentService.DeleteResult.NotFound -> call.notFound()
                    is AgentService.DeleteResult.ActiveRuns -> call.respond(
                        HttpStatusCode.Conflict, ErrorResponse("AGENT_ACTIVE_RUNS", "Agent ${call.id} has ${deleted.count} run(s) in progress"),
                    )
                }
            }
            post("/duplicate") {
                val request = call.receiveValid<DuplicateAgentRequest>() ?: return@post
                if (request.name.isBlank()) return@post call.invalid("An agent needs a name")
                call.acting { call.respond(HttpStatusCode.Created, agents.duplicate(call.id, request) ?: return@acting call.notFound()) }
            }
            // Enable and disable share one handler; only the target state differs.
            for ((action, enabled) in listOf("enable" to true, "disable" to false)) {
                post("/$action") {
                    // The body is optional: without one the change carries no key and no expected revision.
                    val text = call.receiveText()
                    // A body that is present but does not decode is refused; it is never treated
                    // as if it were absent.
                    val request = if (text.isBlank()) null else runCatching { HostJson.decodeFromString<SetAgentEnabledRequest>(text) }
                        .getOrElse { return@post call.invalid("A valid SetAgentEnabledRequest body is required") }
                    call.acting { call.respond(agents.setEnabled(call.id, enabled, request) ?: return@acting call.notFound()) }
                }
            }
            get("/availability") { call.respond(agents.availability(agents.profile(call.id) ?: return@get call.notFound())) }
            post("/test") {
                val key = call.request.header("Idempotency-Key")?.takeIf { it.isNotBlank() }
                    ?: return@post call.invalid("A test needs an Idempotency-Key")
                // Checked here so an unknown agent answers 404. testAgent would otherwise return a
                // failed result for it.
                if (agents.profile(call.id) == null) return@post call.notFound()
                // modelId is optional. Without it the service uses the first available of the
                // primary and fallback models.
                call.acting { call.respond(agents.testAgent(call.id, call.request.queryParameters["modelId"], key)) }
            }
        }
    }
}

/**
 * Every route in this block sits under {id}, so the parameter is always present.
 */
private val RoutingCall.id: String get() = parameters["id"]!!

/**
 * Unlike the shared notFound, this one names the agent taken from the path.
 */
private suspend fun RoutingCall.notFound() = respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Agent $id does not exist"))

/** Answers the service's refusals: its own code as 409 or, for a model that cannot be assigned, 400. */
private suspend fun RoutingCall.acting(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: AgentActionRejectedException) {
        respond(HttpStatusCode.Conflict, ErrorResponse(e.code, e.message.orEmpty()))
    } catch (e: AgentService.ModelAssignmentRejectedException) {
        respond(HttpStatusCode.BadRequest, ErrorResponse(e.code, e.message.orEmpty()))
    } catch (e: IllegalArgumentException) {
        // A stale revision or an idempotency key already used for another request.
        respond(HttpStatusCode.Conflict, ErrorResponse("CONFLICT", e.message.orEmpty()))
    }
}
