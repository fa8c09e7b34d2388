package app.host.governance

import app.shared.contracts.http.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal class DurableStorageRoutesTest4(private val durableStorage: DurableStorageService) {
    suspend operator fun invoke(client: HttpClient) {

        // The write is expected to fail here, and the failure must surface as 503.
        val create = client.post("/api/storage/durability/markers")
        assertEquals(HttpStatusCode.ServiceUnavailable, create.status)
        assertEquals("STORAGE_MARKER_WRITE_FAILED", create.body<ErrorResponse>().code)
        // After the failed marker write, the service must no longer report itself ready.
        assertTrue(!durableStorage.isReady())
    }
}
