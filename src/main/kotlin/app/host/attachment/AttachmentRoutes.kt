/*
 * Serves attachment upload and download over HTTP on top of AttachmentService. The POST reads one
 * multipart file into memory and passes its name, type and bytes to upload. It then maps a
 * Rejected result to that status and an error body. The GET returns stored bytes under the
 * recorded MIME type.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

/** Upload (multipart field `file`) and download of a conversation's attachments. */
fun Route.attachmentRoutes(service: AttachmentService) {
    post("/api/attachments") {
        val conversationId = call.request.queryParameters["conversationId"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "conversationId is required"))
        // Holds file name, content type and bytes of the first matching part.
        var file: Triple<String, String, ByteArray>? = null
        call.receiveMultipart(formFieldLimit = AttachmentService.MAX_FILE_BYTES + 1L).forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file" && file == null) {
                val bytes = part.provider().readRemaining().readByteArray()
                file = Triple(part.originalFileName ?: "attachment", part.contentType?.toString() ?: "application/octet-stream", bytes)
            }
            // Every part is disposed, kept or skipped.
            part.dispose()
        }
        val (name, type, bytes) = file ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "A file part is required"))
        when (val result = service.upload(conversationId, name, type, bytes)) {
            is AttachmentService.UploadResult.Ready -> call.respond(result.attachment)
            is AttachmentService.UploadResult.Rejected -> call.respond(HttpStatusCode.fromValue(result.status), ErrorResponse(result.code, result.message))
        }
    }
    get("/api/attachments/{id}") {
        val id = call.parameters["id"]!!
        // A missing parameter becomes an empty string rather than a 400.
        val conversationId = call.request.queryParameters["conversationId"].orEmpty()
        val attachment = service.get(id, conversationId)
        val bytes = service.bytes(id, conversationId)
        // Either a missing record or missing stored bytes gives 404.
        if (attachment == null || bytes == null) return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "Attachment $id does not exist"))
        // The stored type is already lower-cased with parameters stripped by upload.
        call.respondBytes(bytes, ContentType.parse(attachment.mimeType))
    }
}
