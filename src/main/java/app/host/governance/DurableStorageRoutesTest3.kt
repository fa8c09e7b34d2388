package app.host.governance

import app.shared.contracts.http.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

internal class DurableStorageRoutesTest3 {
    suspend operator fun invoke(client: HttpClient) {

        // The "!" is what makes this id fail validation, so the route answers 400 before any
        // marker lookup happens.
        val invalid = client.get("/api/storage/durability/markers/not-valid!")
        assertEquals(HttpStatusCode.BadRequest, invalid.status)
        assertEquals("VALIDATION_ERROR", invalid.body<ErrorResponse>().code)

        // A well-formed id with no stored marker must give 404, which is distinct from the
        // validation failure above.
        val missing = client.get("/api/storage/durability/markers/durability-missing")
        assertEquals(HttpStatusCode.NotFound, missing.status)
        assertEquals("MARKER_NOT_FOUND", missing.body<ErrorResponse>().code)
    }
}
