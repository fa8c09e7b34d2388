/*
 * Ktor routes for the proof gates and the backup drill. Under /proof-gates, each handler first
 * calls initialiseRegistry so that the gate rows exist, and then reads from or acts through
 * CommercialProofService. Writes record the signed-in user as the actor. The guarded helper turns
 * service exceptions into 409, 400 or 404 responses. Under /backups, one route writes a manifest
 * file next to each backup, and the other reads that file back by backup id to restore the backup
 * into backupDir/replicas.
 */
package app.host.commercial

import app.host.securityPrincipal
import app.shared.contracts.http.CommercialProofGateDetail
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.MarkGateWorkingRequest
import app.shared.contracts.http.ProveGateRequest
import app.shared.contracts.http.RevokeGateRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.io.File
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * The commercial proof registry and the commercial backup drill, for a signed-in human (install
 * below `protectRoutes`). The registry is initialised on first use; a proof is recorded in the
 * caller's name. A gate rule's refusal answers 409 `PROOF_DENIED`, a malformed request 400.
 * Backups go to [backupDir]; a drill restores one into a replica beside it and reports the checks.
 */
fun Route.commercialProofRoutes(proof: CommercialProofService, backups: CommercialBackupService, backupDir: File) {
    route("/proof-gates") {
        get {
            proof.initialiseRegistry()
            // The scope defaults to "host" when the query parameter is absent.
            call.respond(proof.summary(call.request.queryParameters["scope"] ?: "host", Clock.System.now()))
        }
        get("/{gateId}") {
            proof.initialiseRegistry()
            val gateId = call.parameters["gateId"]!!
            guarded { CommercialProofGateDetail(proof.gate(gateId), proof.events(gateId)) }
        }
        post("/{gateId}/prove") {
            proof.initialiseRegistry()
            // The body is received outside guarded, so parse failures are not mapped by guarded.
            val request = call.receive<ProveGateRequest>()
            // The caller's user id is recorded as the verifier.
            guarded { proof.prove(call.parameters["gateId"]!!, request.evidenceRefs, call.actor(), request.confidence) }
        }
        post("/{gateId}/revoke") {
            proof.initialiseRegistry()
            val request = call.receive<RevokeGateRequest>()
            guarded { proof.revoke(call.parameters["gateId"]!!, call.actor(), request.reason) }
        }
        post("/{gateId}/working") {
            proof.initialiseRegistry()
            val request = call.receive<MarkGateWorkingRequest>()
            // A PROVEN or REVOKED target status fails a require and gives 400, while moving a
            // PROVEN gate gives 409.
            guarded { proof.markWorking(call.parameters["gateId"]!!, request.status, call.actor(), request.reason) }
        }
    }
    route("/backups") {
        post {
            val manifest = backups.backup(backupDir)
            // The file name <backupId>.manifest.json is the one the replica route looks up.
            File(backupDir, "${manifest.backupId}.manifest.json").writeText(json.encodeToString(CommercialBackupManifest.serializer(), manifest))
            call.respond(HttpStatusCode.Created, manifest)
        }
        post("/{backupId}/replica") {
            val backupId = call.parameters["backupId"]!!
            val manifestFile = File(backupDir, "$backupId.manifest.json")
            // An id outside the pattern, such as "../x", gets the same 404 as a missing manifest.
            if (!BACKUP_ID.matches(backupId) || !manifestFile.isFile) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse("BACKUP_NOT_FOUND", "No commercial backup $backupId"))
                return@post
            }
            // ignoreUnknownKeys lets manifests with extra fields still decode.
            val manifest = json.decodeFromString(CommercialBackupManifest.serializer(), manifestFile.readText())
            guarded { backups.restoreToReplica(manifest, File(backupDir, "replicas")) }
        }
    }
}

private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
/**
 * matches() checks the whole id, so "commercial-backup-123-ab12cd" passes, but uppercase hex or
 * more than 8 hex digits fail.
 */
private val BACKUP_ID = Regex("commercial-backup-[0-9]{1,14}-[0-9a-f]{1,8}")

/**
 * This is called inside guarded, so a missing principal's IllegalStateException becomes a 404.
 */
private fun ApplicationCall.actor(): String =
    checkNotNull(securityPrincipal) { "commercial routes must be installed below protectRoutes" }.human.userId

/**
 * The function is inline and reified so that respond sees the concrete body type T.
 */
private suspend inline fun <reified T : Any> io.ktor.server.routing.RoutingContext.guarded(block: () -> T) {
    try {
        call.respond(block())
    } catch (denied: ProofGateException) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("PROOF_DENIED", denied.message ?: "denied"))
    } catch (invalid: IllegalArgumentException) {
        // require failures in the services arrive here and answer 400.
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "invalid request"))
    } catch (missing: IllegalStateException) {
        // Missing records and failed check calls both answer 404.
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", missing.message ?: "not found"))
    }
}
