/*
 * Exercises the mental-thinking record routes and the compaction routes through signedInModule in
 * a Ktor test application. Requests are sent as raw JSON through the file's json helper, and
 * replies are decoded with HostJson. The record test points the host at a temporary vault before
 * it creates a record. The compaction test needs nothing beyond sign-in.
 */
package app.host.mentalthinking

import app.host.HostJson
import app.host.signedInModule
import app.shared.contracts.http.CompactionRequestDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CreateRecordResponse
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingSearchResponse
import app.shared.contracts.http.RequestCompactionResponse
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.util.UUID
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class MentalThinkingRoutesTest {
    /**
     * A random eight-character marker makes each title and compaction target unique to this test
     * instance, so searches and lookups match only what this test wrote.
     */
    private val marker = UUID.randomUUID().toString().take(8)

    /** A record is written to the vault, edited at its version (a stale version refused) and found by search. */
    @Test
    fun a_memory_record_is_edited_at_its_version_and_found() = testApplication {
        signedInModule()
        val vault = Files.createTempDirectory("mt-vault").toString()
        // Opens the vault READ_WRITE with one notes folder; the response is not checked.
        client.put("/api/mental-thinking/config") { json("""{"path":"$vault","mode":"READ_WRITE","folders":["notes"]}""") }
        val created = client.post("/api/mental-thinking/records") {
            json("""{"recordType":"DECISION","title":"Ship $marker","summary":"s","body":"first"}""")
        }
        val record = HostJson.decodeFromString<CreateRecordResponse>(created.bodyAsText())
        // Pins expectedVersion to the version the create returned, so the same URL is current for
        // one edit and stale after it.
        val edit = "/api/mental-thinking/records/${record.id}?expectedVersion=${record.version}"
        // An edit at the current version yields version 2. Repeating it with the now-stale version
        // is refused with 409, and the body stays "second".
        assertEquals(2, HostJson.decodeFromString<MentalThinkingRecordDto>(client.patch(edit) { json("""{"body":"second"}""") }.bodyAsText()).version)
        assertEquals(HttpStatusCode.Conflict, client.patch(edit) { json("""{"body":"stale"}""") }.status)

        // The query is lower case while the title starts with "Ship". Exactly one record, carrying
        // the edited body, must come back.
        val found = client.post("/api/mental-thinking/search") { json("""{"query":"ship $marker"}""") }
        assertEquals(listOf("second"), HostJson.decodeFromString<MentalThinkingSearchResponse>(found.bodyAsText()).items.map { it.record.body })
    }

    /** A user's compaction request waits as REQUESTED until cancelled. */
    @Test
    fun a_compaction_request_is_read_back_and_cancelled() = testApplication {
        signedInModule()
        val asked = client.post("/api/compactions") { json("""{"targetType":"CONVERSATION","targetId":"conv-$marker"}""") }
        val id = HostJson.decodeFromString<RequestCompactionResponse>(asked.bodyAsText()).compactionId
        // A new request reads back in state REQUESTED under its target type and id.
        assertEquals(CompactionStateDto.REQUESTED, HostJson.decodeFromString<CompactionRequestDto>(client.get("/api/compactions/CONVERSATION/conv-$marker").bodyAsText()).state)
        assertEquals(HttpStatusCode.OK, client.post("/api/compactions/$id/cancel").status)
        // The first cancel succeeds; cancelling the same id again is refused with 409.
        assertEquals(HttpStatusCode.Conflict, client.post("/api/compactions/$id/cancel").status)
    }
}

/**
 * Sends the string unchanged with a JSON content type.
 */
private fun io.ktor.client.request.HttpRequestBuilder.json(body: String) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
