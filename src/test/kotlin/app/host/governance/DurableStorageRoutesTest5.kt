package app.host.governance

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.assertEquals

internal class DurableStorageRoutesTest5 {
    suspend operator fun invoke(client: HttpClient) {

        // Both the create and read marker routes must be refused with 403 for this client.
        val post = client.post("/api/storage/durability/markers")
        assertEquals(HttpStatusCode.Forbidden, post.status)

        val get = client.get("/api/storage/durability/markers/durability-any")
        assertEquals(HttpStatusCode.Forbidden, get.status)
    }
}
