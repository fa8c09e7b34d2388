/*
 * Tests AdoptionService against a real SQLite file in a fresh directory for each test, wiring it
 * to the real BackupService and repositories so that backups, transactions and reopen behaviour
 * are real. setUp builds every service through openServices, then seeds the workspace, the guest
 * user and the personal tenant that each test adopts. The tests check five things: a backup is
 * taken before the mapping row is written, a repeat adoption changes nothing, a different account
 * is refused, a failed transaction is rolled back, and the mapping survives a reopen. One further
 * test checks that conversation, agent and memory rows are left untouched. tearDown closes the
 * database and deletes the directory, so tests share no state.
 */
package app.host.account

import app.host.backup.BackupService
import app.host.governance.StorageGovernanceService
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.ModuleRepository
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AdoptionServiceTest {
    /**
     * Root of this test's files: the database, attachments and, as the first test shows, a backups
     * subdirectory.
     */
    private lateinit var dataDir: File
    private lateinit var attachmentDir: File
    private lateinit var dbPath: String
    /**
     * Reassigned whenever openServices runs, so after a reopen every service field points at the
     * new connection.
     */
    private lateinit var database: Database
    private lateinit var backupService: BackupService
    private lateinit var adoptionService: AdoptionService
    private lateinit var conversationRepository: ConversationRepository
    private lateinit var memoryRepository: MentalThinkingRecordRepository

    @BeforeEach
    fun setUp() {
        // A random UUID suffix keeps each test's database and backups apart, even when runs
        // overlap or a previous tearDown did not finish.
        dataDir = File("build/test-data/adoption-service-${UUID.randomUUID()}").also(File::mkdirs)
        attachmentDir = File(dataDir, "attachments").also(File::mkdirs)
        dbPath = File(dataDir, "app.db").absolutePath
        // Services must exist before seeding, because the workspace, user and tenant rows below
        // are written through them.
        openServices()
        conversationRepository.ensureWorkspace(WORKSPACE_ID, "Local Workspace", dataDir.absolutePath)
        conversationRepository.ensureUser("user-local", "Guest")
        // Registers the personal tenant under LOCAL_TENANT_ID, which every test passes to adopt.
        ModuleRepository(database).createTenant(
            id = LOCAL_TENANT_ID,
            slug = "local:$WORKSPACE_ID",
            name = "Local Workspace",
            workspaceId = WORKSPACE_ID,
            isPersonal = true,
        )
    }

    @AfterEach
    fun tearDown() {
        // runCatching keeps a failing close from skipping the directory deletion on the next line.
        runCatching { database.close() }
        dataDir.deleteRecursively()
    }

    @Test
    fun `backup is created before the adoption mapping is written`() {
        val adopted = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.Adopted>(adopted)

        // Backups are read straight from disk under backups/<backupId>, using the id returned in
        // the Adopted result.
        val backupDatabase = File(dataDir, "backups/${adopted.backupId}/database.sqlite")
        assertTrue(backupDatabase.isFile, "pre-adoption backup exists")
        // Zero rows in the backup's local_tenant_map proves the snapshot was taken before the
        // insert. The query also needs that table to exist already in the backup, otherwise it
        // would throw rather than return 0.
        assertEquals(0L, countRows(backupDatabase, "local_tenant_map"), "the pre-mutation backup does not contain the later mapping")
        assertEquals(
            LocalTenantMap(
                localTenantId = LOCAL_TENANT_ID,
                accountId = ACCOUNT_A,
                cloudTenantId = CLOUD_TENANT_A,
                mappedAt = adopted.mapping.mappedAt,
            ),
            adoptionService.mappingFor(LOCAL_TENANT_ID),
        )
    }

    @Test
    fun `same account and Personal Workspace adoption is idempotent`() {
        val first = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.Adopted>(first)
        // Snapshot of the backup list, compared after the repeat call to prove no second backup
        // was made.
        val backupsAfterFirstAdoption = backupService.listBackups()

        val repeated = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.AlreadyAdopted>(repeated)
        assertEquals(first.mapping, repeated.mapping)
        // The fixed clock gives both calls the same mappedAt, so comparing the mapping objects
        // above compares every field.
        assertEquals(backupsAfterFirstAdoption, backupService.listBackups(), "idempotent no-op creates no new backup")
        assertEquals(1L, countRows(database, "local_tenant_map"))
    }

    @Test
    fun `a second account cannot remap the same local tenant`() {
        val first = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.Adopted>(first)

        // Both the account and the cloud tenant differ from the first call; the existing mapping
        // must be reported back unchanged rather than overwritten.
        val conflict = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_B, CLOUD_TENANT_B)
        assertIs<AdoptionResult.Conflict>(conflict)
        assertEquals(first.mapping, conflict.existing)
        assertEquals(first.mapping, adoptionService.mappingFor(LOCAL_TENANT_ID))
        assertEquals(1L, countRows(database, "local_tenant_map"))
    }

    @Test
    fun `a failing statement rolls back an in-flight adoption mapping`() {
        // Writing to a table that does not exist makes the adoption transaction fail after its insert.
        val failingService = newAdoptionService {
            // The hook receives the adoption's own connection, so this failing statement runs
            // inside the same transaction as the mapping insert.
            it.createStatement().use { statement ->
                statement.executeUpdate("INSERT INTO missing_adoption_fault_table VALUES (1)")
            }
        }

        // Any exception type is accepted, because the test only cares that the failure escapes
        // adopt.
        assertFailsWith<Exception> {
            failingService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        }

        assertNull(failingService.mappingFor(LOCAL_TENANT_ID), "the failed transaction left no mapping")
        assertEquals(0L, countRows(database, "local_tenant_map"))
        // A backup exists even though the adoption failed, which shows the backup is taken before
        // the transaction that was rolled back.
        assertTrue(backupService.listBackups().isNotEmpty(), "rollback still has its pre-mutation backup")
    }

    @Test
    fun `adoption mapping survives a database reopen`() {
        val adopted = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.Adopted>(adopted)

        database.close()
        // Rebuilds every service, because the old instances still hold the closed Database.
        openServices()

        assertEquals(adopted.mapping, adoptionService.mappingFor(LOCAL_TENANT_ID))
        // AlreadyAdopted after the reopen shows that the idempotence check reads the stored row,
        // not in-memory state.
        val repeated = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.AlreadyAdopted>(repeated)
    }

    @Test
    fun `adoption preserves guest conversations agents and memory without reassignment`() {
        val conversationId = conversationRepository.createConversation(
            id = "guest-conversation",
            type = ConversationType.ONE_TO_ONE,
            title = "Guest conversation",
            participantIds = emptyList(),
            createdBy = "user-local",
        )
        seedGuestAgent()
        seedGuestMemory()
        // Row counts for the protected tables, taken before adoption and compared after adoption
        // and sign-out.
        val beforeCounts = protectedRowCounts()

        val adopted = adoptionService.adopt(LOCAL_TENANT_ID, ACCOUNT_A, CLOUD_TENANT_A)
        assertIs<AdoptionResult.Adopted>(adopted)
        // Sign-out runs before the checks so they cover its effects too; the final assertion
        // expects the account mapping to remain after it.
        adoptionService.unadoptOnSignOut()

        assertEquals(beforeCounts, protectedRowCounts(), "adoption does not touch local content tables")
        assertEquals(
            "Guest conversation",
            assertNotNull(conversationRepository.getConversation(conversationId, "user-local")).title,
            "guest conversation stays visible after adoption and sign-out",
        )
        assertEquals(ACCOUNT_A, adoptionService.mappingFor(LOCAL_TENANT_ID)?.accountId)
    }

    /**
     * Opens the database file at dbPath, creating it on the first call, and builds the full
     * service graph on that single connection. Storage and backup are given the same paths so
     * backups copy this test's own files.
     */
    private fun openServices() {
        database = Database.open(dbPath)
        conversationRepository = ConversationRepository(database)
        memoryRepository = MentalThinkingRecordRepository(database)
        val attachmentRepository = AttachmentRepository(database)
        val providerRepository = ProviderRepository(database)
        val storage = StorageGovernanceService(
            database = database,
            attachmentRepository = attachmentRepository,
            providerRepository = providerRepository,
            runtimeDataDir = dataDir.absolutePath,
            attachmentRootPath = attachmentDir.absolutePath,
            appDatabasePath = dbPath,
        )
        backupService = BackupService(
            database = database,
            storage = storage,
            runtimeDataDir = dataDir.absolutePath,
            appDatabasePath = dbPath,
            attachmentRootPath = attachmentDir.absolutePath,
        )
        adoptionService = newAdoptionService()
    }

    /**
     * A fixed clock makes mappedAt deterministic. The optional hook is null in normal use; the
     * rollback test passes one to inject a failure after the insert.
     */
    private fun newAdoptionService(
        afterInsertForTesting: ((Connection) -> Unit)? = null,
    ): AdoptionService = AdoptionService(
        database = database,
        backupService = backupService,
        now = { MAPPED_AT },
        afterInsertForTesting = afterInsertForTesting,
    )

    private fun seedGuestAgent() {
        // One ISO-8601 string from Instant.toString is used for both created_at and updated_at.
        val now = Clock.System.now().toString()
        // Raw SQL seeds an agent row directly; the parameter indexes follow the column list in
        // order.
        database.withConnection { connection ->
            connection.prepareStatement(
                """
                INSERT INTO agent_definition(
                    id, workspace_id, name, avatar_color, role, persona, default_model_id,
                    is_local, presence, created_at, updated_at
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, "agent-guest")
                statement.setString(2, WORKSPACE_ID)
                statement.setString(3, "Guest Agent")
                statement.setString(4, "#6366f1")
                statement.setString(5, "Coordinator")
                statement.setString(6, "Guest agent persona")
                statement.setString(7, "model-local")
                // is_local is stored as the integer 1.
                statement.setInt(8, 1)
                statement.setString(9, "ONLINE")
                statement.setString(10, now)
                statement.setString(11, now)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Seeds one memory record owned by the guest user in the local workspace, going through the
     * repository.
     */
    private fun seedGuestMemory() {
        val now = Clock.System.now()
        memoryRepository.insert(
            MentalThinkingRecordDto(
                id = "memory-guest",
                type = MentalThinkingRecordTypeDto.DECISION,
                title = "Guest memory",
                summary = "Created before account adoption",
                body = "Guest-owned local memory remains local.",
                status = MentalThinkingRecordStateDto.ACTIVE,
                ownerUserId = "user-local",
                workspaceId = WORKSPACE_ID,
                tags = listOf("guest"),
                createdAt = now,
                updatedAt = now,
                dedupeHash = "guest-memory-hash",
            ),
        )
    }

    /**
     * The result maps each table name to its count, so one equality check compares all three
     * tables.
     */
    private fun protectedRowCounts(): Map<String, Long> = listOf(
        "conversation",
        "agent_definition",
        "mt_record",
    ).associateWith { table -> countRows(database, table) }

    /**
     * Counts rows through the live Database connection; a result set with no row yields 0.
     */
    private fun countRows(database: Database, table: String): Long = database.withConnection { connection ->
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM $table").use { rows ->
                if (rows.next()) rows.getLong(1) else 0L
            }
        }
    }

    /**
     * Opens a separate plain JDBC connection to a backup file, which is a different database from
     * the live one.
     */
    private fun countRows(databaseFile: File, table: String): Long =
        DriverManager.getConnection("jdbc:sqlite:${databaseFile.absolutePath}").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT COUNT(*) FROM $table").use { rows ->
                    if (rows.next()) rows.getLong(1) else 0L
                }
            }
        }

    /**
     * Fixed ids shared by the setup code and all the assertions; the two accounts and cloud
     * tenants exist to drive the conflict case.
     */
    private companion object {
        const val WORKSPACE_ID = "ws-local"
        const val LOCAL_TENANT_ID = "tenant-local"
        const val ACCOUNT_A = "account-a"
        const val ACCOUNT_B = "account-b"
        const val CLOUD_TENANT_A = "cloud-tenant-a"
        const val CLOUD_TENANT_B = "cloud-tenant-b"
        /**
         * Returned by the injected clock, so every mapping these tests create has this exact
         * mappedAt.
         */
        const val MAPPED_AT = "2026-08-26T00:00:00Z"
    }
}
