/*
 * Checks that backup and restore HTTP routes and the executive repository's tenant-scoped queries
 * keep tenants apart. The route tests go through boot, which starts an in-process Ktor application
 * with protectRoutes and storageRoutes. It can put an AuthenticatedHuman into routing attributes
 * before those routes are installed, and it hands the test a client whose JSON settings match the
 * server's. The repository tests seed rows straight into SQLite through db.withConnection, then
 * call the tenant-scoped ExecutiveRepository methods and compare what each tenant gets back. Every
 * test gets its own temporary directory and database from the field initializers, and tearDown
 * closes and removes them.
 */
package app.host.security

import app.host.backup.BackupService
import app.host.governance.StorageGovernanceService
import app.host.governance.storageRoutes
import app.host.persistence.AttachmentRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.ProviderRepository
import app.host.protectRoutes
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus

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
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey

import java.io.File
import java.nio.file.Files

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Cross-tenant isolation tests.
 *
 *  1. **Backup/Restore route guard**
 *     `GET /api/backups`, `POST /api/backups`, `POST /api/restore/validate` and
 *     `POST /api/restore` are forbidden to ordinary tenant users, permitted for
 *     OWNER and unauthorized without a principal.
 *
 *  2. **Executive repository tenant scoping**
 *     `ExecutiveRepository.loadEvidenceForTenant`,
 *     `loadWorkItemForTenant`, and `updateWorkItemStatusForTenant`
 *     must not expose or mutate another tenant's data.
 */
class CrossTenantIsolationTest {

    /**
     * JUnit 5 by default builds a fresh instance per test method, so this directory and the
     * database under it are new for every test.
     */
    private val tempDir = Files.createTempDirectory("colter-cross-tenant")
    /**
     * The data and attachment directories are created eagerly because the services below receive
     * their absolute paths.
     */
    private val dataDir = File("${tempDir}/data").also { it.mkdirs() }
    private val attachmentDir = File(dataDir, "attachments").also { it.mkdirs() }
    /**
     * This one path feeds Database.open, StorageGovernanceService and BackupService, so all three
     * work on the same database file.
     */
    private val dbPath = "${dataDir.absolutePath}/app.db"
    private val db = Database.open(dbPath)
    private val executiveRepo: ExecutiveRepository = ExecutiveRepository(db)
    private val storageGovernanceService = StorageGovernanceService(
        db = db,
        attachmentRepository = AttachmentRepository(db),
        providerRepository = ProviderRepository(db),
        dataDir = dataDir.absolutePath,
        attachmentDir = attachmentDir.absolutePath,
        dbPath = dbPath,
    )
    private val backupService = BackupService(
        db = db,
        storageGovernanceService = storageGovernanceService,
        dataDir = dataDir.absolutePath,
        dbPath = dbPath,
        attachmentDir = attachmentDir.absolutePath,
    )
    /**
     * The audit service receives a lambda that returns the connection handed out by the shared
     * db's withConnection.
     */
    private val audit = SecurityAuditService(connection = { db.withConnection { it } })

    /**
     * Captured once, so every seeded timestamp and the session expiry share the same instant.
     */
    private val now = Clock.System.now()

    /**
     * Builds a principal whose session ends 3_600_000 ms, one hour, after now, with MFA marked
     * verified. Only id, tenants and roles vary between callers.
     */
    private fun human(
        id: String,
        tenants: List<String>,
        roles: List<HumanRole>,
    ) = AuthenticatedHuman(
        userId = id,
        displayName = id,
        identityProvider = "stub-idp",
        tenantMemberships = tenants,
        roleMemberships = roles,
        sessionExpiresAt = Instant.fromEpochMilliseconds(
            now.toEpochMilliseconds() + 3_600_000L,
        ),
        mfaVerified = true,
        createdAt = now,
    )

    /**
     * Both principals belong only to tenant-a and differ just in role. The 403 in tests 1–4
     * against the 200 in test 5 therefore comes from EXECUTIVE_USER versus OWNER, not from tenant
     * membership.
     */
    private val tenantAUser = human("tenant-a-user", tenants = listOf("tenant-a"), roles = listOf(HumanRole.EXECUTIVE_USER))
    private val owner = human("owner-1", tenants = listOf("tenant-a"), roles = listOf(HumanRole.OWNER))

    @AfterEach
    fun tearDown() {
        // The database is closed before its directory is deleted, so the file is no longer held
        // open while it is removed.
        db.close()
        tempDir.toFile().deleteRecursively()
    }

    /**
     * Runs block against a fresh test server. A null principal leaves the attribute unset, which
     * is the unauthenticated case in test 6.
     */
    private fun boot(principal: AuthenticatedHuman?, block: suspend (HttpClient) -> Unit) {
        testApplication {
            application {
                install(ContentNegotiation) {
                    json(
                        Json {
                            encodeDefaults = true
                            ignoreUnknownKeys = true
                            classDiscriminator = "kind"
                        },
                    )
                }
                routing {
                    // The attribute is written before protectRoutes and storageRoutes are
                    // registered in this routing block.
                    if (principal != null) {
                        attributes.put(
                            AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"),
                            SecurityPrincipal(principal),
                        )
                    }
                    // protectRoutes is set up ahead of storageRoutes with no public routes. The
                    // status codes the tests expect reflect this guard rather than the storage
                    // handlers themselves.
                    protectRoutes(
                        publicRoutes = null,
                        securityAudit = audit,
                        softwareVersion = "sec-1.0-test",
                    )
                    storageRoutes(storageGovernanceService, backupService)
                }
            }
            // The client's JSON settings copy the server's, including the "kind" discriminator, so
            // both sides encode bodies the same way.
            val client = createClient {
                install(ClientContentNegotiation) {
                    json(
                        Json {
                            encodeDefaults = true
                            ignoreUnknownKeys = true
                            classDiscriminator = "kind"
                        },
                    )
                }
            }
            // Runs inside testApplication, so the client's requests reach the in-process server
            // and not a network port.
            block(client)
        }
    }

    // ---- Test 1: EXECUTIVE_USER cannot list backups ----

    @Test
    fun ordinary_tenant_user_is_forbidden_from_listing_backups() {
        boot(tenantAUser) { client ->
            val resp = client.get("/api/backups")
            assertEquals(
                HttpStatusCode.Forbidden,
                resp.status,
                "tenant-A user must not list backups",
            )
        }
    }

    // ---- Test 2: EXECUTIVE_USER cannot create a backup ----

    @Test
    fun ordinary_tenant_user_is_forbidden_from_creating_backup() {
        boot(tenantAUser) { client ->
            val resp = client.post("/api/backups")
            assertEquals(
                HttpStatusCode.Forbidden,
                resp.status,
                "tenant-A user must not create (export) a whole-DB backup",
            )
        }
    }

    // ---- Test 3: EXECUTIVE_USER cannot validate a restore ----

    @Test
    fun ordinary_tenant_user_is_forbidden_from_validate_restore() {
        boot(tenantAUser) { client ->
            val resp = client.post("/api/restore/validate") {
                contentType(ContentType.Application.Json)
                // No backup with this id is created in the test. The expected 403 must therefore
                // come from the role check, not from a missing-backup response.
                setBody("""{"backupId":"backup-nonexistent","confirmOverwrite":false}""")
            }
            assertEquals(
                HttpStatusCode.Forbidden,
                resp.status,
                "tenant-A user must not validate a restore",
            )
        }
    }

    // ---- Test 4: EXECUTIVE_USER cannot execute a restore ----

    @Test
    fun ordinary_tenant_user_is_forbidden_from_executing_restore() {
        boot(tenantAUser) { client ->
            val resp = client.post("/api/restore") {
                contentType(ContentType.Application.Json)
                // Overwrite is confirmed here, so the refusal cannot rest on a missing
                // confirmation.
                setBody("""{"backupId":"backup-nonexistent","confirmOverwrite":true}""")
            }
            assertEquals(
                HttpStatusCode.Forbidden,
                resp.status,
                "tenant-A user must not execute a whole-DB restore",
            )
        }
    }

    // ---- Test 5: OWNER CAN list and create backups ----

    @Test
    fun owner_is_permitted_to_list_and_create_backups() {
        boot(owner) { client ->
            val list = client.get("/api/backups")
            assertEquals(
                HttpStatusCode.OK,
                list.status,
                "OWNER must be able to list backups",
            )
            // Creation follows listing on the same client, against the same empty data directory.
            val create = client.post("/api/backups")
            assertEquals(
                HttpStatusCode.OK,
                create.status,
                "OWNER must be able to create a backup",
            )
            // Reads the raw body as a string and parses it as a JSON object. Only the presence of
            // backupId is checked, not its value.
            val body = Json.parseToJsonElement(create.body<String>()).jsonObject
            assertNotNull(body["backupId"], "create backup must return a backupId")
        }
    }

    // ---- Test 6: Unauthenticated requests are 401 ----

    @Test
    fun unauthenticated_caller_is_unauthorized_for_backups() {
        boot(null) { client ->
            val first = client.get("/api/backups")
            // Without a principal the expected status is 401 rather than 403.
            assertEquals(HttpStatusCode.Unauthorized, first.status)

            // The write route must also answer 401, not only the read route.
            val second = client.post("/api/backups")
            assertEquals(HttpStatusCode.Unauthorized, second.status)
        }
    }

    // ---- Test 7: loadEvidenceForTenant excludes other tenants ----

    @Test
    fun loadEvidenceForTenant_excludes_other_tenants_evidence() {
        val execId = "axiom"
        seedExecutiveInstance(execId)
        // The objectives carry the tenant. The evidence insert below has no tenant column, so each
        // evidence row's only tie to a tenant is its objective_id.
        val objA = seedObjective(execId, "OBJ-A", tenantId = "tenant-a")
        val objB = seedObjective(execId, "OBJ-B", tenantId = "tenant-b")
        seedEvidence(execId, "EV-A", objA)
        seedEvidence(execId, "EV-B", objB)

        // Same executive id for both calls, so the two results can differ only by tenant.
        val forA = executiveRepo.loadEvidenceForTenant(execId, "tenant-a")
        val forB = executiveRepo.loadEvidenceForTenant(execId, "tenant-b")

        assertTrue(
            forA.any { it.id.toString() == "EV-A" },
            "tenant-a must see its own evidence",
        )
        assertTrue(
            forA.none { it.id.toString() == "EV-B" },
            "tenant-a must NOT see tenant-b evidence",
        )
        assertTrue(
            forB.any { it.id.toString() == "EV-B" },
            "tenant-b must see its own evidence",
        )
        assertTrue(
            forB.none { it.id.toString() == "EV-A" },
            "tenant-b must NOT see tenant-a evidence",
        )
    }

    // ---- Test 8: loadWorkItemForTenant hides other tenants ----

    @Test
    fun loadWorkItemForTenant_returns_null_for_foreign_tenant_item() {
        val execId = "axiom"
        seedExecutiveInstance(execId)
        val workA = seedWorkItem(execId, "tenant-a")
        val workB = seedWorkItem(execId, "tenant-b")

        // The result is nullable, so a missing row would show up as a null tenantId and fail this
        // check.
        val item = executiveRepo.loadWorkItemForTenant(workA, "tenant-a")
        assertEquals("tenant-a", item?.tenantId)

        // Reading a real row under the wrong tenant must give null, the same answer as for an
        // absent row.
        val crossTenantRead = executiveRepo.loadWorkItemForTenant(workA, "tenant-b")
        assertNull(crossTenantRead, "tenant-b must not read tenant-a's work item")

        // Checks the reverse direction too, so a one-sided filter would not pass.
        val crossTenantRead2 = executiveRepo.loadWorkItemForTenant(workB, "tenant-a")
        assertNull(crossTenantRead2, "tenant-a must not read tenant-b's work item")
    }

    // ---- Test 9: updateWorkItemStatusForTenant refuses foreign tenant ----

    @Test
    fun updateWorkItemStatusForTenant_refuses_foreign_tenant_item() {
        val execId = "axiom"
        seedExecutiveInstance(execId)
        val workA = seedWorkItem(execId, "tenant-a")

        // Attempt to update tenant-a's work item as tenant-b
        val refused = executiveRepo.updateWorkItemStatusForTenant(
            workItemId = workA,
            tenantId = "tenant-b",
            newStatus = WorkItemStatus.IN_PROGRESS,
        )
        // A refused update must return null rather than throwing.
        assertNull(refused, "tenant-b must not mutate tenant-a's work item")

        // Verify status unchanged
        val status = WorkItemStatus.QUEUED
        // Uses the unscoped loadWorkItem to read the stored row directly, proving the refused
        // update left it untouched.
        val item = executiveRepo.loadWorkItem(workA)
        assertEquals(status, item?.status)

        // Attempt the same as tenant-a should succeed
        val accepted = executiveRepo.updateWorkItemStatusForTenant(
            workItemId = workA,
            tenantId = "tenant-a",
            newStatus = WorkItemStatus.IN_PROGRESS,
        )
        assertNotNull(accepted, "tenant-a must be able to transition its own work item")
        // assertNotNull above smart-casts accepted to non-null, so status can be read without a
        // safe call.
        assertEquals(WorkItemStatus.IN_PROGRESS, accepted.status)
    }

    // ---- Helpers ----

    private fun seedExecutiveInstance(execId: String) {
        // INSERT OR REPLACE lets a test seed the same executive id more than once without a key
        // conflict.
        db.withConnection { c ->
            c.prepareStatement("""
                INSERT OR REPLACE INTO executive_instance(id, manifest_version, status, created_at, updated_at) VALUES(?,?,?,?,?)
            """.trimIndent()).use { ps ->
                ps.setString(1, execId)
                // Fixed manifest version "1" and status "ACTIVE", with both timestamps set to now.
                ps.setString(2, "1")
                ps.setString(3, "ACTIVE")
                ps.setString(4, now.toString())
                ps.setString(5, now.toString())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns the id it was given, so callers can pass it straight to seedEvidence or into a
     * WorkItem.
     */
    private fun seedObjective(
        execId: String,
        id: String,
        tenantId: String,
    ): String {
        db.withConnection { c ->
            c.prepareStatement("""INSERT OR REPLACE INTO executive_objective(id, executive_id, title, description, status,
                   parent_objective_id, child_objective_ids, acceptance_criteria, created_at, updated_at, completed_at, tenant_id)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, id)
                ps.setString(2, execId)
                ps.setString(3, "obj $id")
                ps.setString(4, "desc")
                ps.setString(5, "PROPOSED")
                // No parent objective, and completed_at below is also null, so the objective stays
                // open.
                ps.setNull(6, java.sql.Types.VARCHAR)
                // The child ids and acceptance criteria columns are set to empty JSON arrays,
                // "[]".
                ps.setString(7, "[]")
                ps.setString(8, "[]")
                ps.setString(9, now.toString())
                ps.setString(10, now.toString())
                ps.setNull(11, java.sql.Types.VARCHAR)
                // tenant_id is the only column filled from tenantId. It is the single difference
                // between OBJ-A and OBJ-B.
                ps.setString(12, tenantId)
                ps.executeUpdate()
            }
        }
        return id
    }

    private fun seedEvidence(
        execId: String,
        id: String,
        objectiveId: String,
    ) {
        db.withConnection { c ->
            c.prepareStatement("""INSERT OR REPLACE INTO executive_evidence(id, executive_id, objective_id, work_item_id, kind,
                   summary, content_hash, content_ref, published_at, executive_version, runtime_environment, commit_sha)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, id)
                ps.setString(2, execId)
                ps.setString(3, objectiveId)
                // work_item_id is left null, so the evidence hangs off the objective alone.
                ps.setNull(4, java.sql.Types.VARCHAR)
                ps.setString(5, "TECHNICAL_EVIDENCE")
                ps.setString(6, "evidence $id")
                // Hash, reference and commit fields are built from the id, so each evidence row
                // stays distinct.
                ps.setString(7, "hash-$id")
                ps.setString(8, "file://evidence/$id")
                ps.setString(9, now.toString())
                // executive_version is stored as the integer 1, and runtime_environment as "test".
                ps.setInt(10, 1)
                ps.setString(11, "test")
                ps.setString(12, "sha-$id")
                ps.executeUpdate()
            }
        }
    }

    private fun seedWorkItem(
        execId: String,
        tenantId: String,
    ): Id {
        // System.nanoTime makes the id unique, so two calls for the same tenant do not collide
        // under INSERT OR REPLACE.
        val id = Id("WI-$tenantId-${System.nanoTime()}")
        // Each work item gets its own new objective in the same tenant, with a separately
        // timestamped id.
        val objectiveId = seedObjective(execId, "OBJ-$tenantId-${System.nanoTime()}", tenantId = tenantId)
        // Built with status QUEUED; test 9 relies on that as the starting status.
        val item = WorkItem(
            id = id,
            executiveId = execId,
            objectiveId = objectiveId,
            title = "work for $tenantId",
            objectiveDescription = "desc",
            status = WorkItemStatus.QUEUED,
            priority = 1,
            kind = WorkItemKind.OBSERVATION,
            childWorkItemIds = emptyList(),
            budget = TokenBudget(100L, 100L, 200L),
            estimatedCost = 10_000L,
            createdAt = now,
            tenantId = tenantId,
        )
        // Unlike the objectives and evidence, work items are written through the repository's own
        // insertWorkItem.
        executiveRepo.insertWorkItem(item)
        return id
    }
}
