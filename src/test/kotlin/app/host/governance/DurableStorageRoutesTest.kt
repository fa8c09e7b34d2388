/*
 * Drives the host's durable-storage, backup and cleanup HTTP routes through Ktor's in-memory test
 * application. Each test gets a fresh temporary directory, a SQLite-backed Database and the
 * storage governance and backup services built on it in setUp, and all of it is closed and removed
 * in tearDown. boot installs the host routes with a chosen principal, DurableStorageService and
 * hosted flag, then passes a JSON-aware client to the test body. The tests cover authentication
 * and role checks, marker round trips, invalid, missing and corrupt marker ids, unready storage,
 * hosted backup refusal and orphan attachment cleanup. Some tests then call the extra helpers at
 * the end of the file to repeat checks with other id forms.
 */
package app.host.governance

import app.host.backup.BackupService
import app.host.persistence.AttachmentRepository
import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.CleanupPreviewDto
import app.shared.contracts.http.CleanupRequestDto
import app.shared.contracts.http.CleanupResultDto
import app.shared.contracts.http.DurabilityMarkerDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StorageCategory
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.collections.listOf
import kotlin.io.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DurableStorageRoutesTest {
    /**
     * Holds every file one test creates: the database, attachments and durable roots all live
     * under it.
     */
    private lateinit var tempRoot: Path
    private lateinit var database: Database
    private lateinit var storageGovernanceService: StorageGovernanceService
    private lateinit var backupService: BackupService
    /**
     * A fixed clock feeds the storage service's now lambda and the principal's expiry and
     * denormalization time, so timestamps are the same on every run.
     */
    private val now = Instant.parse("2026-09-08T06:00:00Z")

    @BeforeEach
    fun setUp() {
        // A new directory per test keeps markers, attachments and database rows from leaking
        // between tests.
        tempRoot = Files.createTempDirectory("colter-durable-routes")
        val databasePath = tempRoot.resolve("app.db").toString()
        val attachmentsPath = tempRoot.resolve("attachments").toString()
        database = Database.open(databasePath)
        // The overrides point the blob root, attachment root and SQLite path into tempRoot, so the
        // service only reads and deletes inside this test's directory.
        storageGovernanceService = StorageGovernanceService(
            database = database,
            attachmentRepository = AttachmentRepository(database),
            providerRepository = ProviderRepository(database),
            blobRootOverride = tempRoot.toString(),
            attachmentRootOverride = attachmentsPath,
            sqlitePathOverride = databasePath,
        )
        // The backup service shares the same database and governance service, so backups and
        // cleanup see the same state.
        backupService = BackupService(
            database = database,
            storageGovernanceService = storageGovernanceService,
            blobRootOverride = tempRoot.toString(),
            sqlitePathOverride = databasePath,
            attachmentRootOverride = attachmentsPath,
        )
    }

    @AfterEach
    fun tearDown() {
        // The database is closed first so its file is no longer held open when the directory tree
        // is removed.
        database.close()
        tempRoot.toFile().deleteRecursively()
    }

    /**
     * A null principal means no authenticated human, so both routes must answer 401 even though
     * storage is ready.
     */
    @Test
    fun unauthenticated_marker_creation_and_retrieval_fail_closed() = boot(
        principal = null,
        durableStorageService = readyStorage(),
    ) { client ->
        val create = client.post("/api/storage/durability/markers")
        val get = client.get("/api/storage/durability/markers/marker-123")

        assertEquals(HttpStatusCode.Unauthorized, create.status)
        assertEquals("AUTHENTICATION_REQUIRED", create.body<ErrorResponse>().code)
        assertEquals(HttpStatusCode.Unauthorized, get.status)
        assertEquals("AUTHENTICATION_REQUIRED", get.body<ErrorResponse>().code)
        client.durableStorageRoutesTest7()
    }

    /**
     * An authenticated EXECUTIVE_USER still lacks the needed role, so both routes answer 403
     * rather than 401.
     */
    @Test
    fun ordinary_user_cannot_create_or_retrieve_durability_markers() = boot(
        principal = human(HumanRole.EXECUTIVE_USER),
        durableStorageService = readyStorage(),
    ) { client ->
        val create = client.post("/api/storage/durability/markers")
        val get = client.get("/api/storage/durability/markers/marker-123")

        assertEquals(HttpStatusCode.Forbidden, create.status)
        assertEquals("AUTHORIZATION_DENIED", create.body<ErrorResponse>().code)
        assertEquals(HttpStatusCode.Forbidden, get.status)
        assertEquals("AUTHORIZATION_DENIED", get.body<ErrorResponse>().code)
        DurableStorageRoutesTest5()(client)
    }

    /**
     * The marker is read back by the id the create call returned, and the whole DTO must match
     * what was written.
     */
    @Test
    fun owner_creates_and_retrieves_the_same_integrity_checked_marker() = boot(
        principal = human(HumanRole.OWNER),
        durableStorageService = readyStorage(),
    ) { client ->
        val create = client.post("/api/storage/durability/markers")
        val created = create.body<DurabilityMarkerDto>()
        val retrieve = client.get("/api/storage/durability/markers/${created.markerId}")
        val retrieved = retrieve.body<DurabilityMarkerDto>()

        assertEquals(HttpStatusCode.Created, create.status)
        assertEquals(created, retrieved)
        // Creates a second marker and also checks that its revision comes from the
        // currentBootRevision lambda and that its path ends in the id plus ".json".
        client.durableStorageRoutesTest6()
    }

    /**
     * OPERATOR is accepted here, unlike EXECUTIVE_USER. "bad id" contains a space and is rejected
     * before lookup, while "missing" is well formed but has no file, giving 404.
     */
    @Test
    fun invalid_and_missing_marker_ids_return_bounded_errors() = boot(
        principal = human(HumanRole.OPERATOR),
        durableStorageService = readyStorage(),
    ) { client ->
        val invalid = client.get("/api/storage/durability/markers/bad id")
        val missing = client.get("/api/storage/durability/markers/missing")

        assertEquals(HttpStatusCode.BadRequest, invalid.status)
        assertEquals("MARKER_ID_INVALID", invalid.body<ErrorResponse>().code)
        assertEquals(HttpStatusCode.NotFound, missing.status)
        assertEquals("MARKER_NOT_FOUND", missing.body<ErrorResponse>().code)
    }

    @Test
    fun unavailable_durable_storage_returns_service_unavailable_without_a_success_shaped_fallback() {
        // This root is never created and initialize is never called, so the service is not ready
        // and creating a marker must fail with 503.
        val missingRoot = tempRoot.resolve("missing")
        val unavailable = storage(missingRoot)

        boot(human(HumanRole.OWNER), unavailable) { client ->
            val response = client.post("/api/storage/durability/markers")
            assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
            assertEquals("DURABLE_STORAGE_UNREADY", response.body<ErrorResponse>().code)
        }
    }

    @Test
    fun marker_write_failure_returns_service_unavailable_and_makes_storage_unready() {
        val storage = readyStorage()
        // Places a plain file where the markers directory is expected, so the route's marker write
        // cannot succeed.
        tempRoot.resolve("durable/.colter-storage/markers").writeText("not-a-directory")

        boot(human(HumanRole.OWNER), storage) { client ->
            val response = client.post("/api/storage/durability/markers")
            assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
            assertEquals("MARKER_WRITE_FAILED", response.body<ErrorResponse>().code)
            // The failed write also changes the service's own status, read here from the same
            // instance the routes use.
            assertFalse(storage.status().ready)
            assertEquals(StorageAvailability.UNAVAILABLE_STORAGE_DEGRADED, storage.status().availability)
        }
    }

    @Test
    fun corrupt_marker_returns_conflict_rather_than_being_treated_as_missing() {
        val storage = readyStorage()
        // The marker is created on the service directly, before boot, and its file is then
        // overwritten with JSON whose markerId disagrees.
        val marker = storage.createMarker()
        tempRoot.resolve("durable").resolve(marker.logicalPath).writeText("""{"markerId":"wrong"}""")

        boot(human(HumanRole.OWNER), storage) { client ->
            val response = client.get("/api/storage/durability/markers/${marker.markerId}")
            // Content that does not match its id gives 409, which is kept apart from the 404 for
            // an absent marker.
            assertEquals(HttpStatusCode.Conflict, response.status)
            assertEquals("MARKER_CORRUPT", response.body<ErrorResponse>().code)
        }
    }

    /**
     * With hostedMode set, the backup route refuses with 501 instead of running a SQLite-only
     * backup.
     */
    @Test
    fun hosted_backup_refuses_the_incomplete_SQLite_only_recovery_path() = boot(
        principal = human(HumanRole.OWNER),
        durableStorageService = readyStorage(),
        hostedMode = true,
    ) { client ->
        val response = client.post("/api/backups")
        assertEquals(HttpStatusCode.NotImplemented, response.status)
        assertEquals("HOSTED_BACKUP_COORDINATION_REQUIRED", response.body<ErrorResponse>().code)
    }

    @Test
    fun owner_previews_then_cleans_orphan_attachment_files() = boot(
        principal = human(HumanRole.OWNER),
        durableStorageService = readyStorage(),
    ) { client ->
        val attachments = tempRoot.resolve("attachments").also { Files.createDirectories(it) }
        attachments.resolve("orphan-a").writeText("a")
        attachments.resolve("orphan-b").writeText("bb")
        val preview = client.get("/api/storage/cleanup/preview").body<CleanupPreviewDto>()
        // 3 bytes is "a" (1) plus "bb" (2).
        assertEquals(3L, preview.totalReclaimableBytes)
        val result = client.post("/api/storage/cleanup") {
            contentType(ContentType.Application.Json)
            setBody(CleanupRequestDto(StorageCategory.ATTACHMENTS, listOf("orphan-a", "orphan-b", "missing")))
        }.body<CleanupResultDto>()
        // Both orphans go; the unknown id is refused on its own.
        assertEquals(2, result.deleted)
        // Failures come back as "id: reason" strings, one per refused id, and the ids that succeed
        // still count toward deleted.
        assertEquals(listOf("missing: unknown attachment file"), result.failures)
    }

    /**
     * The root is created and initialize is called so the service starts ready; storage(root)
     * alone leaves it unready.
     */
    private fun readyStorage(): DurableStorageService {
        val root = tempRoot.resolve("durable")
        Files.createDirectories(root)
        return storage(root).apply { initialize() }
    }

    /**
     * The lambdas fix the boot revision, mount type and clock, so marker contents can be
     * predicted; the revision is checked in durableStorageRoutesTest6.
     */
    private fun storage(root: Path): DurableStorageService = DurableStorageService(
        intendedRoot = root,
        required = true,
        runtimeSessionId = "session-test",
        currentBootRevision = { "revision-test" },
        resolveMountType = { "cifs" },
        now = { now },
    )

    /**
     * tenantId comes from the role name, and notAfter is now plus 3,600,000 ms (one hour), so the
     * session stays valid for the whole test.
     */
    private fun human(role: HumanRole): AuthenticatedHuman = AuthenticatedHuman(
        externalUserId = "user-${role.name.lowercase()}",
        tenantId = role.name,
        hostedSubject = "stub-idp",
        hostedTenantMemberships = listOf("colter"),
        effectiveRoles = listOf(role),
        notAfter = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 3_600_000),
        roleConfirmed = true,
        denormalizedAt = now,
    )

    /**
     * testApplication starts the server, and block runs as a suspend body with the client built
     * below.
     */
    private fun boot(
        principal: AuthenticatedHuman?,
        durableStorageService: DurableStorageService,
        hostedMode: Boolean = false,
        block: suspend (HttpClient) -> Unit,
    ) = testApplication {
        application {
            // The server uses the same testJson as the client, so both sides agree on defaults,
            // unknown keys and the discriminator.
            install(ContentNegotiation) {
                json(testJson)
            }
            installHostRoutes(
                principal = principal,
                storageGovernanceService = storageGovernanceService,
                backupService = backupService,
                durableStorageService = durableStorageService,
                hostedMode = hostedMode,
            )
        }
        val client = createClient {
            install(ClientContentNegotiation) { json(testJson) }
        }
        block(client)
    }

    /**
     * Initialized when the test instance is built, before any test calls boot. encodeDefaults
     * writes default fields, ignoreUnknownKeys tolerates extra fields in responses, and
     * polymorphic types use "kind" as the discriminator.
     */
    private val testJson = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        classDiscriminator = "kind"
    }
}

/**
 * Checks an id containing "!" and a well-formed id with no marker, each with its own expected
 * status and code.
 */
internal class DurableStorageRoutesTest3 {
    suspend operator fun invoke(client: HttpClient) {

        val invalid = client.get("/api/storage/durability/markers/not-valid!")
        assertEquals(HttpStatusCode.BadRequest, invalid.status)
        assertEquals("VALIDATION_ERROR", invalid.body<ErrorResponse>().code)

        val missing = client.get("/api/storage/durability/markers/durability-missing")
        assertEquals(HttpStatusCode.NotFound, missing.status)
        assertEquals("MARKER_NOT_FOUND", missing.body<ErrorResponse>().code)
    }
}

/**
 * Keeps the storage instance so readiness can be checked after the failed create.
 */
internal class DurableStorageRoutesTest4(private val durableStorage: DurableStorageService) {
    suspend operator fun invoke(client: HttpClient) {

        val create = client.post("/api/storage/durability/markers")
        assertEquals(HttpStatusCode.ServiceUnavailable, create.status)
        assertEquals("STORAGE_MARKER_WRITE_FAILED", create.body<ErrorResponse>().code)
        assertTrue(!durableStorage.isReady())
    }
}

/**
 * Checks only the 403 status for both routes, without reading the error code.
 */
internal class DurableStorageRoutesTest5 {
    suspend operator fun invoke(client: HttpClient) {

        val post = client.post("/api/storage/durability/markers")
        assertEquals(HttpStatusCode.Forbidden, post.status)

        val get = client.get("/api/storage/durability/markers/durability-any")
        assertEquals(HttpStatusCode.Forbidden, get.status)
    }
}

/**
 * Round trip through the client, requiring 201 on create and 200 on read.
 */
private suspend fun HttpClient.durableStorageRoutesTest6() {
    val createResponse = post("/api/storage/durability/markers")
    assertEquals(HttpStatusCode.Created, createResponse.status)
    val created: DurabilityMarkerDto = createResponse.body()

    val readResponse = get("/api/storage/durability/markers/${created.markerId}")
    assertEquals(HttpStatusCode.OK, readResponse.status)
    val recovered: DurabilityMarkerDto = readResponse.body()

    assertEquals(created, recovered)
    assertEquals("revision-test", recovered.revision)
    assertTrue(recovered.logicalPath.endsWith("${created.markerId}.json"))
}

/**
 * Checks only the 401 status for both routes.
 */
private suspend fun HttpClient.durableStorageRoutesTest7() {
    assertEquals(HttpStatusCode.Unauthorized, post("/api/storage/durability/markers").status)
    assertEquals(HttpStatusCode.Unauthorized, get("/api/storage/durability/markers/durability-any").status)
}

/**
 * Expects both create and read to answer 503 with STORAGE_NOT_READY, whatever the id.
 */
private suspend fun HttpClient.durableStorageRoutesTest8() {
    val createResponse = post("/api/storage/durability/markers")
    assertEquals(HttpStatusCode.ServiceUnavailable, createResponse.status)
    val createError: ErrorResponse = createResponse.body()
    assertEquals("STORAGE_NOT_READY", createError.code)

    val readResponse = get("/api/storage/durability/markers/durability-missing")
    assertEquals(HttpStatusCode.ServiceUnavailable, readResponse.status)
    val readError: ErrorResponse = readResponse.body()
    assertEquals("STORAGE_NOT_READY", readError.code)
}
