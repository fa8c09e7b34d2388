/*
 * Exercises the attachment upload route and text grounding for CSV and Markdown files against a
 * Ktor test application. The first test builds the whole stack in a temporary directory: a
 * database, the conversation and attachment repositories and services sharing one broadcaster, and
 * the attachment routes. It then creates a conversation through the service and posts multipart
 * uploads to it, checking the status code and error code for each case. The other two tests run
 * multiTurnContinuityScenario and liveLocalLlamaScenario inside runBlocking, so their suspending
 * work blocks the JUnit thread until it finishes.
 */
package app.host.attachment

import app.host.conversation.ConversationService
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import kotlin.io.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * Upload validation and grounding tests for local CSV and Markdown attachments.
 */
class LocalTextAttachmentGroundingTest {

    /**
     * The server's ContentNegotiation and the test's own response decoding share this instance.
     * ignoreUnknownKeys lets AttachmentDto and ErrorResponse decode even when the server sends
     * extra fields.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * One upload is accepted and four are rejected, all sent to the same conversation. The
     * rejection reasons are a NUL byte, non-UTF-8 bytes, blank text and oversize.
     */
    @Test
    fun csv_and_markdown_upload_validation_rejects_binary_NUL_bytes__empty_text__and_oversized_files_while_accepting_valid_UTF_8() =
        testApplication {
            // Both the database file and the attachment storage root live under this directory, so
            // deleting it in the finally block removes everything the test wrote.
            val tempDir = Files.createTempDirectory("colter-attachment-validation")
            val dbPath = tempDir.resolve("app.db").toString()
            val db = Database.open(dbPath)
            val conversationRepo = ConversationRepository(db)
            // The seeded user id is the same value that currentUserId returns to
            // ConversationService.
            conversationRepo.ensureWorkspace("ws-local", "Local", tempDir.toString())
            conversationRepo.ensureUser("user-local", "Local user")
            val broadcaster = RealtimeBroadcaster()
            // resolvePeer answers null for every lookup, so the test depends on no peer data.
            val conversationService = ConversationService(
                repository = conversationRepo,
                broadcaster = broadcaster,
                resolvePeer = { _, _ -> null },
                currentUserId = { "user-local" },
            )
            val attachmentRepo = AttachmentRepository(db)
            // Both services get the same broadcaster instance. storageRoot points inside tempDir
            // so that stored uploads are cleaned up with it.
            val attachmentService = AttachmentService(
                repo = attachmentRepo,
                conversations = conversationRepo,
                broadcaster = broadcaster,
                storageRoot = tempDir.resolve("attachments").toString(),
            )
            application {
                install(ContentNegotiation) { json(json) }
                // attachmentRoutes serves /api/attachments using the service built above.
                routing { attachmentRoutes(attachmentService) }
            }

            // The conversation is created by calling the service directly rather than over HTTP.
            val conv = conversationService.createConversation(
                CreateConversationRequest("conv-val-1", ConversationType.ONE_TO_ONE, null, null, ConversationMode.QUICK_CHAT),
            )
            // assertIs smart-casts conv, which is why conv.value can be read on the next line.
            assertIs<ServiceResult.Ok<String>>(conv)
            val convId = conv.value

            // The finally block closes the database and removes the temp directory even when an
            // assertion fails part-way.
            try {
                // Valid UTF-8 CSV is accepted.
                val csv = client.post("/api/attachments?conversationId=$convId") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                append("file", "Product,Q4 Gross Margin\nCabinet Food,58%\n".toByteArray(StandardCharsets.UTF_8), Headers.build {
                                    append(HttpHeaders.ContentType, "text/csv")
                                    // The filename travels in Content-Disposition alongside an
                                    // explicit text/csv content type.
                                    append(HttpHeaders.ContentDisposition, "filename=\"q4-margins.csv\"")
                                })
                            },
                        ),
                    )
                }
                // The response body is passed as the assertion message, so a failure shows the
                // server's error text.
                assertEquals(HttpStatusCode.OK, csv.status, csv.bodyAsText())
                val attachment = json.decodeFromString(AttachmentDto.serializer(), csv.bodyAsText())
                // The stored mime type must match the declared text/csv.
                assertEquals("text/csv", attachment.mimeType)

                // Binary file with NUL byte rejected.
                val nulBytes = byteArrayOf(0x50, 0x72, 0x6F, 0x00, 0x64, 0x0A) // "Pro\u0000d\n"
                val invalid = client.post("/api/attachments?conversationId=$convId") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                append("file", nulBytes, Headers.build {
                                    append(HttpHeaders.ContentType, "text/csv")
                                    append(HttpHeaders.ContentDisposition, "filename=\"corrupt.csv\"")
                                })
                            },
                        ),
                    )
                }
                // A NUL byte makes the upload fail with 422 even though the content type and
                // extension claim CSV.
                assertEquals(HttpStatusCode.UnprocessableEntity, invalid.status)
                assertEquals("INVALID_TEXT_ATTACHMENT", json.decodeFromString(ErrorResponse.serializer(), invalid.bodyAsText()).code)

                // Invalid UTF-8 bytes rejected.
                val badUtf8 = byteArrayOf(0x23, 0x20, 0xFF.toByte(), 0xFE.toByte()) // "# <bad>"
                val invalidUtf8 = client.post("/api/attachments?conversationId=$convId") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                // This case is sent as text/markdown with a .md name and expects
                                // the same INVALID_TEXT_ATTACHMENT code as the CSV case, so the
                                // rejection is not tied to CSV.
                                append("file", badUtf8, Headers.build {
                                    append(HttpHeaders.ContentType, "text/markdown")
                                    append(HttpHeaders.ContentDisposition, "filename=\"bad.md\"")
                                })
                            },
                        ),
                    )
                }
                assertEquals(HttpStatusCode.UnprocessableEntity, invalidUtf8.status)
                assertEquals("INVALID_TEXT_ATTACHMENT", json.decodeFromString(ErrorResponse.serializer(), invalidUtf8.bodyAsText()).code)

                // Whitespace-only text rejected as empty.
                val empty = client.post("/api/attachments?conversationId=$convId") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                // This content is valid UTF-8 but contains only spaces, a newline
                                // and a tab. It gets its own code, EMPTY_TEXT_ATTACHMENT, rather
                                // than INVALID_TEXT_ATTACHMENT.
                                append("file", "   \n\t  ".toByteArray(StandardCharsets.UTF_8), Headers.build {
                                    append(HttpHeaders.ContentType, "text/markdown")
                                    append(HttpHeaders.ContentDisposition, "filename=\"empty.md\"")
                                })
                            },
                        ),
                    )
                }
                assertEquals(HttpStatusCode.UnprocessableEntity, empty.status)
                assertEquals("EMPTY_TEXT_ATTACHMENT", json.decodeFromString(ErrorResponse.serializer(), empty.bodyAsText()).code)

                // Oversized file rejected.
                val oversizedBytes = ByteArray(2048 * 1024 + 4096) { 0x61 } // 2MiB + 4KiB of 'a'
                val tooLarge = client.post("/api/attachments?conversationId=$convId") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                append("file", oversizedBytes, Headers.build {
                                    append(HttpHeaders.ContentType, "text/csv")
                                    append(HttpHeaders.ContentDisposition, "filename=\"huge.csv\"")
                                })
                            },
                        ),
                    )
                }
                // Size rejection uses 413 rather than the 422 used for content problems.
                assertEquals(HttpStatusCode.PayloadTooLarge, tooLarge.status)
                assertEquals("ATTACHMENT_TOO_LARGE_FOR_LOCAL_MODEL", json.decodeFromString(ErrorResponse.serializer(), tooLarge.bodyAsText()).code)
            } finally {
                db.close()
                // The Boolean result of deleteRecursively is not checked, so a failed cleanup does
                // not fail the test.
                tempDir.toFile().deleteRecursively()
            }
        }

    /**
     * The test body is entirely the suspending multiTurnContinuityScenario, run to completion
     * under runBlocking.
     */
    @Test
    fun rfc4180_csv_and_markdown_grounding_supports_multi_turn_continuity__4k_token_truncation__secret_redaction__loopback_only_enforcement__and_agent_or_quick_chat_attribution() = runBlocking {
        multiTurnContinuityScenario()
    }

    /**
     * The test body is entirely liveLocalLlamaScenario, run under runBlocking like the previous
     * test.
     */
    @Test
    fun live_local_llama_server_qwen2_5_1_5b_gguf_answers_accurately_from_attached_q4_margins_csv_and_q4_notes_md_on_loopback() = runBlocking {
        liveLocalLlamaScenario()
    }
}
