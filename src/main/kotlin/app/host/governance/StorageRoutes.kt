/*
 * Registers the authenticated storage, durability-marker, backup and restore endpoints on a Ktor
 * application. installHostRoutes sets up JSON content negotiation, creates a path-transparent
 * child route, stores an optional injected principal on it, applies protectRoutes, and adds the
 * handlers from storageRoutes. Each handler calls authorized first and, for backups and restores,
 * local next. These helpers send the 401, 403 or 501 themselves and return false, so the handler
 * only has to return. Every error body goes through refuse as an ErrorResponse carrying a
 * machine-readable code.
 */
package app.host.governance

import app.host.HostJson
import app.host.InjectedPrincipalKey
import app.host.backup.BackupService
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.host.securityPrincipal
import app.shared.contracts.http.BackupListResponse
import app.shared.contracts.http.CleanupRequestDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RestoreRequestDto
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RouteSelector
import io.ktor.server.routing.RouteSelectorEvaluation
import io.ktor.server.routing.RoutingResolveContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

/**
 * A caller passes if any one of its role memberships is in the set, so an owner satisfies both
 * sets.
 */
private val OPERATORS = setOf(HumanRole.OWNER, HumanRole.OPERATOR)
private val OWNERS = setOf(HumanRole.OWNER)

/**
 * The host routes behind authentication: storage governance, durability markers, backup and
 * restore. They sit on a branch of their own (matching every path, consuming none), so
 * `protectRoutes` guards these routes without putting the public ones of `module()` behind it.
 * [principal] is an already-authenticated caller handed in by the embedding process; the program
 * passes null and callers sign in with a bearer token ([bootstrapToken] for the local owner).
 */
fun Application.installHostRoutes(
    principal: AuthenticatedHuman?,
    storageGovernanceService: StorageGovernanceService,
    backupService: BackupService,
    durableStorageService: DurableStorageService?,
    hostedMode: Boolean,
    bootstrapToken: String? = null,
) {
    // Installs content negotiation only when it is missing, because Ktor refuses a second install
    // of the same plugin on an application.
    if (pluginOrNull(ContentNegotiation) == null) install(ContentNegotiation) { json(HostJson) }
    routing {
        // Routes registered under this child keep their full paths, since its selector matches
        // without consuming any path segment.
        val hostRoutes = createChild(HostRoutesSelector)
        if (principal != null) hostRoutes.attributes.put(InjectedPrincipalKey, SecurityPrincipal(principal))
        hostRoutes.protectRoutes(null, bootstrapToken = bootstrapToken)
        hostRoutes.storageRoutes(storageGovernanceService, backupService, durableStorageService, hostedMode)
    }
}

private object HostRoutesSelector : RouteSelector() {
    /**
     * Transparent matches every request at any segment index and consumes nothing, so /api/storage
     * under this branch resolves exactly as it would at the root.
     */
    override suspend fun evaluate(context: RoutingResolveContext, segmentIndex: Int) = RouteSelectorEvaluation.Transparent
    override fun toString() = "(host routes)"
}

/**
 * Storage routes. Durability markers, backups, the retention overview and the cleanup of orphan
 * attachment files are for owners and operators; a restore, which
 * overwrites the whole database, is for owners only. In hosted mode the SQLite-only backup path
 * would miss the hosted database, so backup and restore answer 501 instead of a partial result.
 */
fun Route.storageRoutes(
    governanceService: StorageGovernanceService,
    backupService: BackupService,
    durableStorageService: DurableStorageService? = null,
    hostedMode: Boolean = false,
) {
    get("/api/storage") {
        // When authorized returns false, it has already sent the 401 or 403, so no second response
        // is attempted.
        if (authorized(OPERATORS)) call.respond(governanceService.dashboard())
    }
    get("/api/storage/retention") {
        if (authorized(OPERATORS)) call.respond(governanceService.retentionOverview())
    }
    get("/api/storage/cleanup/preview") {
        if (authorized(OPERATORS)) call.respond(governanceService.cleanupPreview())
    }
    post("/api/storage/cleanup") {
        if (!authorized(OPERATORS)) return@post
        // Any failure to read the body, such as malformed JSON or a missing field, becomes the
        // same 400 with an example of the expected shape.
        val request = runCatching { call.receive<CleanupRequestDto>() }.getOrNull()
            ?: return@post refuse(HttpStatusCode.BadRequest, "VALIDATION_ERROR", "Body must be {\"category\": \"ATTACHMENTS\", \"ids\": [...]}")
        call.respond(governanceService.executeCleanup(request))
    }
    post("/api/storage/durability/markers") {
        if (!authorized(OPERATORS)) return@post
        // A missing service and a service that is not ready both produce the same 503
        // DURABLE_STORAGE_UNREADY.
        val storage = durableStorageService?.takeIf { it.isReady() } ?: return@post unready()
        try {
            call.respond(HttpStatusCode.Created, storage.createMarker())
        } catch (e: DurableStorageUnavailableException) {
            // Only the write-failure code gets its own 503 code; any other code on this exception
            // is reported as storage unreadiness.
            if (e.code == "STORAGE_MARKER_WRITE_FAILED") {
                refuse(HttpStatusCode.ServiceUnavailable, "MARKER_WRITE_FAILED", "The durability marker could not be written")
            } else {
                unready()
            }
        }
    }
    get("/api/storage/durability/markers/{markerId}") {
        if (!authorized(OPERATORS)) return@get
        val markerId = call.parameters["markerId"].orEmpty()
        // The marker id is checked before storage readiness, so a malformed id is a 400 even while
        // storage is down.
        if (!DurableStorageService.isValidMarkerId(markerId)) {
            return@get refuse(HttpStatusCode.BadRequest, "MARKER_ID_INVALID", "Marker ids are letters, digits and dashes")
        }
        val storage = durableStorageService?.takeIf { it.isReady() } ?: return@get unready()
        try {
            // A null marker means it is absent and produces a 404; an unreadable marker is
            // reported through the exceptions below.
            val marker = storage.readMarker(markerId)
                ?: return@get refuse(HttpStatusCode.NotFound, "MARKER_NOT_FOUND", "No durability marker $markerId")
            call.respond(marker)
        } catch (e: DurabilityMarkerCorruptException) {
            // A 409 reports that the marker exists but its stored content fails the service's
            // consistency check.
            refuse(HttpStatusCode.Conflict, "MARKER_CORRUPT", "The stored durability marker does not match its content")
        } catch (e: DurableStorageUnavailableException) {
            if (e.code == "STORAGE_MARKER_READ_FAILED") {
                refuse(HttpStatusCode.ServiceUnavailable, "MARKER_READ_FAILED", "The durability marker could not be read")
            } else {
                unready()
            }
        }
    }
    get("/api/backups") {
        // Because && short-circuits, local runs only after authorization passes, so an anonymous
        // caller in hosted mode gets 401 rather than 501, and only one response is sent.
        if (authorized(OPERATORS) && local(hostedMode)) call.respond(BackupListResponse(backupService.listBackups()))
    }
    post("/api/backups") {
        if (authorized(OPERATORS) && local(hostedMode)) call.respond(backupService.createBackup())
    }
    post("/api/restore/validate") {
        // An operator reaches this route and receives 403, because only OWNER is in the set; the
        // hosted check is never reached.
        if (!authorized(OWNERS) || !local(hostedMode)) return@post
        val request = restoreRequest() ?: return@post
        val validation = backupService.validateRestore(request)
        // All three checks must hold. For example, integrity and schema passing with
        // pathTraversalSafe false gives a 422 that still carries the full validation body.
        val ok = validation.integrityOk && validation.schemaCompatible && validation.pathTraversalSafe
        call.respond(if (ok) HttpStatusCode.OK else HttpStatusCode.UnprocessableEntity, validation)
    }
    post("/api/restore") {
        if (!authorized(OWNERS) || !local(hostedMode)) return@post
        val request = restoreRequest() ?: return@post
        val result = backupService.restore(request)
        // A restore that reports restored=false is answered 422 with its result, so the caller
        // sees why it did not happen.
        call.respond(if (result.restored) HttpStatusCode.OK else HttpStatusCode.UnprocessableEntity, result)
    }
}

/** Answers 401/403 itself and returns false unless the caller holds one of [roles]. */
private suspend fun RoutingContext.authorized(roles: Set<HumanRole>): Boolean {
    // A missing principal, or a principal without a human, counts as unauthenticated and gets a
    // 401.
    val human = call.securityPrincipal?.human
    return when {
        human == null -> false.also { refuse(HttpStatusCode.Unauthorized, "AUTHENTICATION_REQUIRED", "Sign in to use this route") }
        // A human holding only AUDITOR on an OPERATORS route has no matching role, so it gets a
        // 403.
        human.roleMemberships.none { it in roles } ->
            false.also { refuse(HttpStatusCode.Forbidden, "AUTHORIZATION_DENIED", "Your role does not allow this action") }
        else -> true
    }
}

private suspend fun RoutingContext.local(hostedMode: Boolean): Boolean {
    // In hosted mode this sends 501 and the function then returns false, so the caller stops
    // without responding again.
    if (hostedMode) {
        refuse(
            HttpStatusCode.NotImplemented,
            "HOSTED_BACKUP_COORDINATION_REQUIRED",
            "Hosted backup needs coordination with the hosted database; the SQLite-only path would be incomplete",
        )
    }
    return !hostedMode
}

/**
 * On an unreadable body this sends the 400 and returns null, and callers simply return on null.
 */
private suspend fun RoutingContext.restoreRequest(): RestoreRequestDto? =
    runCatching { call.receive<RestoreRequestDto>() }.getOrNull()
        ?: null.also { refuse(HttpStatusCode.BadRequest, "VALIDATION_ERROR", "Body must be {\"backupId\": ..., \"overwriteConfirmed\": ...}") }

private suspend fun RoutingContext.unready() =
    refuse(HttpStatusCode.ServiceUnavailable, "DURABLE_STORAGE_UNREADY", "Durable storage is not ready")

private suspend fun RoutingContext.refuse(status: HttpStatusCode, code: String, message: String) =
    call.respond(status, ErrorResponse(code, message))
