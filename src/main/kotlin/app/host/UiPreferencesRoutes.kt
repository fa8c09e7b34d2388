/*
 * Serves the stored UI preferences and takes writes to them. A PUT body is read as text, checked
 * for size and parsed into a JSON object whose keys must all be known. It then takes one of two
 * paths: the versioned path builds a full request for `repository.update`, while the legacy path
 * merges the given fields over `repository.get()` and calls `updateLegacy`. Validation failures
 * arrive as IllegalArgumentException and are answered 400, and the repository's outcome is then
 * mapped to a response.
 */
package app.host

import app.host.persistence.UiPreferencesRepository
import app.host.persistence.UiPreferencesUpdateResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The limit counts UTF-8 bytes, not characters, so 2049 two-byte characters (4098 bytes) are
 * refused.
 */
private const val MAX_BODY_BYTES = 4096
/**
 * Any other key makes the whole body 400 "unknown field".
 */
private val FIELDS = setOf("version", "idempotencyKey", "expectedRevision", "appearance", "textsize", "welcomeSeen")

/**
 * `GET /api/ui-preferences` and `PUT /api/ui-preferences`. A PUT is either the legacy partial
 * write (merged over the stored values) or, when it names a version, key or revision, a complete
 * versioned write (version 2). Bodies are bounded and strict: unknown fields and invalid values
 * are refused with 400.
 */
fun Route.uiPreferencesRoutes(repository: UiPreferencesRepository) {
    get("/api/ui-preferences") {
        call.respond(repository.get())
    }
    put("/api/ui-preferences") {
        val text = call.receiveText()
        val body = runCatching {
            require(text.toByteArray().size <= MAX_BODY_BYTES) { "body too large" }
            // Malformed JSON, a non-object body and a stray key all end in the same 400.
            Json.parseToJsonElement(text).jsonObject.also { obj -> require(obj.keys.all { it in FIELDS }) { "unknown field" } }
        }.getOrElse { return@put call.respond(HttpStatusCode.BadRequest, mapOf("error" to (it.message ?: "invalid body"))) }
        val outcome = runCatching {
            // Any one of these three keys commits the body to version 2, so a body with only
            // idempotencyKey fails for lacking version instead of being merged.
            if (body.keys.any { it == "version" || it == "idempotencyKey" || it == "expectedRevision" }) {
                versioned(repository, body)
            } else {
                // Absent fields keep their stored values: {"textsize":"large"} over
                // system/default/false writes system/large/false.
                val stored = repository.get()
                repository.updateLegacy(
                    UiPreferences(
                        body.string("appearance") ?: stored.appearance,
                        body.string("textsize") ?: stored.textsize,
                        body["welcomeSeen"]?.let { requireNotNull(it.jsonPrimitive.booleanOrNull) } ?: stored.welcomeSeen,
                    ),
                )
            }
        }.getOrElse {
            // Only validation errors become 400, and any other exception is rethrown.
            if (it !is IllegalArgumentException) throw it
            return@put call.respond(HttpStatusCode.BadRequest, mapOf("error" to (it.message ?: "invalid body")))
        }
        when (outcome) {
            is UiPreferencesUpdateResult.Applied -> call.respond(outcome.response)
            is UiPreferencesUpdateResult.Stale -> call.respond(HttpStatusCode.Conflict, mapOf("error" to "STALE_REVISION", "revision" to outcome.currentRevision.toString()))
            UiPreferencesUpdateResult.IdempotencyConflict -> call.respond(HttpStatusCode.Conflict, mapOf("error" to "IDEMPOTENCY_CONFLICT"))
            is UiPreferencesSnapshot -> call.respond(outcome)
            else -> error("unexpected outcome")
        }
    }
}

/**
 * An absent field gives null, but a present non-string, including JSON null, is refused rather
 * than treated as absent.
 */
private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.let { p ->
    require(p.isString) { "$name must be a string" }
    p.content
}

private fun versioned(repository: UiPreferencesRepository, body: JsonObject): UiPreferencesUpdateResult {
    require(body["version"]?.jsonPrimitive?.intOrNull == 2) { "version must be 2" }
    // Every field is required here, and a blank idempotencyKey counts as missing.
    val request = UiPreferencesUpdateRequest(
        version = 2,
        idempotencyKey = requireNotNull(body.string("idempotencyKey")?.takeIf { it.isNotBlank() }) { "idempotencyKey is required" },
        expectedRevision = requireNotNull(body["expectedRevision"]?.jsonPrimitive?.longOrNull) { "expectedRevision is required" },
        appearance = requireNotNull(body.string("appearance")) { "appearance is required" },
        textsize = requireNotNull(body.string("textsize")) { "textsize is required" },
        welcomeSeen = requireNotNull(body["welcomeSeen"]?.jsonPrimitive?.booleanOrNull) { "welcomeSeen is required" },
    )
    return repository.update(request)
}
