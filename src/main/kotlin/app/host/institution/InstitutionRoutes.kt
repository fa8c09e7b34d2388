package app.host.institution

import app.host.hq.HqAccessAuthorizer
import app.host.hq.withHqAccess
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RevokeGateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable

/** What a cell saw in canonical main, whether its hypothesis still holds and what it does next. */
@Serializable
data class RebaseMissionCellRequest(val canonicalChange: String, val hypothesisHolds: Boolean, val nextAction: String)

/**
 * The self-compiling institution's mission cells: the operating company's own business, so for
 * the host's owner or Founder HQ staff only ([access], as on the commercial business routes; a
 * customer gets 403 `HQ_ACCESS_DENIED`). Install below `protectRoutes`. An objective compiles into
 * its competing cells (an objective the `MissionFidelityGate` finds off mission answers 400
 * `INVALID_REQUEST`, no cell stored) from the stored genome of [genomes]: the body's genome only
 * initialises version 1 while none is stored, so no body replaces the company's genome. Cells and
 * their genealogy are listed; a cell is killed with a reason in the signed-in human's name, or
 * rebased onto a canonical change. An unknown cell answers 404 `NOT_FOUND`, a killed one 409
 * `MISSION_CELL_KILLED`. Probes and mutations take code (the probe to run, the change to make), so
 * they stay program calls and are not served here.
 */
fun Route.institutionRoutes(access: HqAccessAuthorizer, compiler: CompanyCompiler, genomes: GenomeService, runtime: MissionCellRuntime) {
    post("/compilations") {
        owner(access) {
            val input = call.receive<CompanyCompiler.CompileInput>()
            // The stored genome wins over the body's, and the copy makes the compiler see the
            // stored one.
            val genome = genomes.current(input.genome.genomeId) ?: genomes.initialise(input.genome)
            call.respond(HttpStatusCode.Created, compiler.compile(input.copy(genome = genome)))
        }
    }
    get("/cells") { owner(access) { call.respond(runtime.cells()) } }
    get("/genealogy") { owner(access) { call.respond(runtime.genealogy()) } }
    post("/cells/{missionCellId}/kill") {
        owner(access) { human ->
            call.respond(runtime.kill(call.parameters["missionCellId"]!!, call.receive<RevokeGateRequest>().reason, human))
        }
    }
    post("/cells/{missionCellId}/rebase") {
        owner(access) {
            val request = call.receive<RebaseMissionCellRequest>()
            // The `!!` holds because the route path always binds missionCellId.
            call.respond(runtime.rebase(call.parameters["missionCellId"]!!, request.canonicalChange, request.hypothesisHolds, request.nextAction))
        }
    }
}

/**
 * Maps the runtime's exceptions to responses: NoSuchElementException (unknown cell) to 404,
 * IllegalArgumentException from `require` to 400, IllegalStateException from `check` (a killed
 * cell) to 409. Any other exception is not caught here.
 */
private suspend fun RoutingContext.owner(access: HqAccessAuthorizer, block: suspend (userId: String) -> Unit) =
    withHqAccess(access) { context ->
        try {
            // The signed-in human's user id is what kill records as the actor.
            block(context.human.userId)
        } catch (missing: NoSuchElementException) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", missing.message ?: "not found"))
        } catch (invalid: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "invalid request"))
        } catch (killed: IllegalStateException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("MISSION_CELL_KILLED", killed.message ?: "killed"))
        }
    }
