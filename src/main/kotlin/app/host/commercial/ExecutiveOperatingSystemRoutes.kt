package app.host.commercial

import app.host.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.TenantContext
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.File
import java.nio.file.Files

/**
 * The company operating system for the signed-in human's tenant (install below `protectRoutes`):
 * the snapshot, and new handoffs under the common contract. A handoff asking to override a
 * control answers 400 `HANDOFF_REFUSED`; commercial or external work comes back raised to
 * founder approval.
 */
fun Route.executiveOperatingSystemRoutes(os: ExecutiveOperatingSystemService) {
    route("/executive-os") {
        get { call.respond(os.getOperatingSystemSnapshot(call.tenantId())) }
        post("/handoffs") {
            // The body is received outside the try, so a malformed body is not answered as
            // HANDOFF_REFUSED; only an IllegalArgumentException from the service is.
            val request = call.receive<CreateCommonHandoffRequest>()
            try {
                call.respond(HttpStatusCode.Created, os.createCommonHandoff(call.tenantId(), request))
            } catch (refused: IllegalArgumentException) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("HANDOFF_REFUSED", refused.message ?: "refused"))
            }
        }
    }
}

/**
 * CALDER's finance workspace for the signed-in human's tenant (install below `protectRoutes`, beside
 * the operating system whose loop issues CALDER's invoices and credit releases): the saved context,
 * ledger previews and commits, scenarios and board packs (read back as JSON, HTML or the PDF file),
 * the canonical finance CSV import and its baseline analysis. Everything is written in the caller's
 * name and audited by the services; a refused request answers 400 `INVALID_REQUEST`, a missing model
 * or pack 404 `NOT_FOUND`.
 */
fun Route.calderWorkspaceRoutes(calder: CalderPortalService, imports: FinanceImportService, baseline: CalderBaselineAnalysisService) {
    route("/calder") {
        get("/workspace") { call.respond(calder.loadWorkspace(call.tenantId())) }
        put("/context") {
            val context = call.receive<CalderPortalService.CalderFinancialContextDto>()
            guarded(HttpStatusCode.OK) { calder.saveContext(call.tenantId(), call.actor(), context) }
        }
        post("/imports/preview") {
            val request = call.receive<CalderImportPreviewRequest>()
            guarded(HttpStatusCode.OK) { calder.previewImport(call.tenantId(), request) }
        }
        post("/imports") {
            val request = call.receive<CalderImportPreviewRequest>()
            guarded(HttpStatusCode.Created) { calder.commitImport(call.tenantId(), call.actor(), request) }
        }
        post("/scenarios") {
            val request = call.receive<CalderScenarioSaveRequestDto>()
            guarded(HttpStatusCode.Created) { calder.saveScenario(call.tenantId(), call.actor(), request) }
        }
        post("/board-packs") {
            val request = call.receive<CalderBoardPackGenerateRequest>()
            guarded(HttpStatusCode.Created) { calder.generateBoardPack(call.tenantId(), call.actor(), request) }
        }
        get("/board-packs/{packId}") {
            // The route template always binds packId, so the assertion holds here.
            val packId = call.parameters["packId"]!!
            calder.getBoardPack(call.tenantId(), packId)?.let { call.respond(it) } ?: call.packNotFound(packId)
        }
        get("/board-packs/{packId}/html") {
            val packId = call.parameters["packId"]!!
            calder.renderBoardPackHtml(call.tenantId(), packId)?.let { call.respondText(it, ContentType.Text.Html) } ?: call.packNotFound(packId)
        }
        get("/board-packs/{packId}/pdf") {
            val packId = call.parameters["packId"]!!
            // After the 404 the handler returns, so no header or body follows it.
            val pdf = calder.renderBoardPackPdf(call.tenantId(), packId) ?: return@get call.packNotFound(packId)
            // The download is named after the pack id plus ".pdf".
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, "$packId.pdf").toString(),
            )
            call.respondBytes(pdf, ContentType.Application.Pdf)
        }
        // The canonical finance CSV (record_type,date,period,...,source_ref) is imported as the file it was sent as.
        post("/finance-imports") {
            // File(...).name keeps only the last path segment, so "a/../x.csv" becomes "x.csv" and
            // the file stays inside the temporary directory.
            val name = File(call.request.queryParameters["fileName"] ?: "finance-import.csv").name
            val csv = call.receiveText()
            val dir = Files.createTempDirectory("calder-finance-import").toFile()
            try {
                // An empty fileName parameter yields an empty name, which falls back to the
                // default.
                val file = File(dir, name.ifBlank { "finance-import.csv" }).apply { writeText(csv) }
                // The import and its response run inside the try, so the file exists while it is
                // read; the directory is removed afterwards even when the import throws.
                guarded(HttpStatusCode.Created) { imports.importCsv(call.calderContext(), file) }
            } finally {
                dir.deleteRecursively()
            }
        }
        post("/baseline") {
            val fxRate = call.request.queryParameters["fxRate"]
            // A missing fxRate passes null; one that is not a decimal, such as "abc", fails
            // requireNotNull inside guarded and answers 400 with that message.
            guarded(HttpStatusCode.OK) { baseline.analyze(call.calderContext(), fxRate = fxRate?.let { requireNotNull(it.toBigDecimalOrNull()) { "fxRate $it is not a decimal" } }) }
        }
    }
}

private suspend fun ApplicationCall.packNotFound(packId: String) =
    respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "No board pack $packId for this tenant"))

/**
 * IllegalArgumentException (require) answers 400 and IllegalStateException (check) 404; any other
 * exception propagates. The block runs inside the try, so failures of actor(), calderContext() or
 * the service map the same way.
 */
private suspend inline fun <reified T : Any> RoutingContext.guarded(status: HttpStatusCode, block: () -> T) {
    try {
        call.respond(status, block())
    } catch (invalid: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "invalid request"))
    } catch (missing: IllegalStateException) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", missing.message ?: "not found"))
    }
}

/** The caller acting in CALDER's workspace. */
private fun ApplicationCall.actor(): String =
    checkNotNull(securityPrincipal) { "CALDER routes must be installed below protectRoutes" }.human.userId

/**
 * Imports and baseline runs act in the "CALDER_PORTAL" environment under the caller's tenant and
 * user id.
 */
private fun ApplicationCall.calderContext() = TenantContext(tenantId(), actor(), "CALDER_PORTAL")

/** The caller's tenant: its first membership (the owner of a local host is in "local"). */
private fun ApplicationCall.tenantId(): String =
    checkNotNull(securityPrincipal) { "executive OS routes must be installed below protectRoutes" }.human.tenantMemberships.first()
