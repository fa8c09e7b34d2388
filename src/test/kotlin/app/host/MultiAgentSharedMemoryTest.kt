/*
 * Runs acceptance checks on the shared record store, using agents simulated as coroutines that
 * call one MentalThinkingService. Each test works against a fresh temporary database and vault
 * directory. A test first configures the vault in read-write mode with a records folder. It then
 * grants capabilities through PermissionService, seeds or creates records through the service, and
 * checks outcomes by reading rows back through MentalThinkingRecordRepository. The service and the
 * repositories share one Database handle, so grants, records and conflicts all go to the same
 * store, which tearDown closes. Coroutines started with async and no dispatcher run on
 * runBlocking's single thread, so they overlap only where the calls they make suspend.
 */
package app.host

import app.host.conversation.RealtimeBroadcaster
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PathSecurityService
import app.host.mentalthinking.PermissionService
import app.host.persistence.Database
import app.host.persistence.MentalThinkingConfigRepository
import app.host.persistence.MentalThinkingConflictRepository
import app.host.persistence.MentalThinkingPermissionRepository
import app.host.persistence.MentalThinkingPublicationRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.MentalThinkingReferenceRepository
import app.shared.contracts.http.ConfigureMentalThinkingRequest
import app.shared.contracts.http.CreateRecordRequest
import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.GrantPermissionRequest
import app.shared.contracts.http.MentalThinkingModeDto
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.UpdateRecordRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Multi-agent shared memory acceptance tests.
 *
 * These tests check that many agents operating concurrently on a shared memory layer preserve
 * data integrity, permission boundaries, and recoverability. They drive the same
 * [MentalThinkingService] / repository paths directly, so "concurrency" is N coroutines
 * (representing agents) calling the same service.
 */
class MultiAgentSharedMemoryTest {

    /**
     * JUnit 5 creates a new instance for each test method by default, so these directories, the
     * database and every service below are rebuilt for each test and are not shared across tests.
     */
    private val tempDir = createTempDir("colter-multi-agent-test")
    /**
     * The database file lives inside tempDir. The restart test opens a second database file in the
     * same directory.
     */
    private val db = Database.open(tempDir.absolutePath + "/app.db")
    /**
     * This is the vault root that configureWorkspace points the service at. It is a separate
     * directory from tempDir, which holds the database file.
     */
    private val vaultDir = createTempDir("colter-multi-agent-vault")

    private val broadcaster = RealtimeBroadcaster()
    private val pathSecurity = PathSecurityService()
    private val permissionRepository = MentalThinkingPermissionRepository(db)
    private val recordRepository = MentalThinkingRecordRepository(db)
    private val conflictRepository = MentalThinkingConflictRepository(db)
    private val publicationRepository = MentalThinkingPublicationRepository(db)

    /**
     * Built on the same db as the repositories above, but it is not given the permission
     * repository. Grants made through permissionService are stored in that same database.
     */
    private val mtService = MentalThinkingService(
        db,
        MentalThinkingConfigRepository(db),
        recordRepository,
        MentalThinkingReferenceRepository(db),
        conflictRepository,
        publicationRepository,
        pathSecurity,
        broadcaster,
    )
    private val permissionService = PermissionService(permissionRepository)

    /**
     * Runs after each test. The database is closed first so its file in tempDir is no longer in
     * use when the directories are deleted.
     */
    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.delete()
        vaultDir.delete()
    }

    /**
     * Points the service at vaultDir in READ_WRITE mode with a single records folder. Every test
     * that creates or seeds records calls this first, and the assertion stops the test if
     * configure returns anything but Ok.
     */
    private fun configureWorkspace() {
        val result = mtService.configure(
            ConfigureMentalThinkingRequest(
                path = vaultDir.absolutePath,
                mode = MentalThinkingModeDto.READ_WRITE,
                folders = listOf("records"),
            ),
        )
        assertTrue(result is MentalThinkingService.Result.Ok)
    }

    /**
     * Creates a DECISION record tagged shared, titled "multi-agent decision #<idSuffix>" with body
     * "body of record <idSuffix>". So seedRecord(0) yields the body that the read tests compare
     * against, and the titles are what the search test queries for.
     */
    private fun seedRecord(idSuffix: Int, owner: String = "anchor-author"): String {
        val r = mtService.createRecord(
            CreateRecordRequest(
                recordType = MentalThinkingRecordTypeDto.DECISION,
                title = "multi-agent decision #$idSuffix",
                summary = "shared memory record summary",
                body = "body of record $idSuffix",
                tags = listOf("shared"),
            ),
            caller = owner,
        )
        // The cast throws ClassCastException if createRecord did not return Ok, which fails the
        // test at the seed step rather than later.
        return (r as MentalThinkingService.Result.Ok).value.id
    }

    // ── Proof 1: concurrent readers of valid committed state ──────────────────────────────────

    @Test
    fun concurrent_reads_return_the_same_content_hash_and_version() = runBlocking {
        configureWorkspace()
        val id = seedRecord(0)
        val agents = (1..10).map { "agent-$it" }
        // Gives each of agent-1 through agent-10 a SHARED_READ_WRITE grant before any read is
        // issued.
        agents.forEach {
            permissionService.grant(
                GrantPermissionRequest(it, MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE),
                "test",
            )
        }

        // No dispatcher is given, so the ten reads run on runBlocking's thread. All of them are
        // started before the first one is awaited.
        val reads = coroutineScope {
            agents.map { agent -> async { mtService.read(id, agent) } }.map { it.await() }
        }

        assertEquals(agents.size, reads.size)
        // The first result is the reference. Each cast throws if a read was not Ok, so a denied or
        // failed read also fails the test.
        val first = (reads.first() as MentalThinkingService.Result.Ok).value
        assertTrue(reads.all { (it as MentalThinkingService.Result.Ok).value.contentHash == first.contentHash })
        assertTrue(reads.all { (it as MentalThinkingService.Result.Ok).value.version == first.version })
        assertTrue(reads.all { (it as MentalThinkingService.Result.Ok).value.body == "body of record 0" })
    }

    // ── Proof 2: a reader never observes a torn/partial write ─────────────────────────────────

    @Test
    fun single_writer_many_readers_never_see_an_intermediate_version() = runBlocking {
        configureWorkspace()
        val id = seedRecord(0)
        val readers = (1..10).map { "reader-$it" }
        readers.forEach {
            permissionService.grant(
                GrantPermissionRequest(it, MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE),
                "test",
            )
        }
        // Read before the writer starts so expectedVersion matches the stored version. The
        // assertions below take the seeded version to be 1.
        val initial = recordRepository.findById(id)!!

        // Dispatchers.IO puts the writer on a separate thread, so it can run in parallel with the
        // readers, which stay on runBlocking's thread.
        val writerJob = async(Dispatchers.IO) {
            mtService.updateBody(
                recordId = id,
                request = UpdateRecordRequest(
                    title = "updated title by writer",
                    summary = "updated summary",
                    body = "updated body by writer",
                ),
                expectedVersion = initial.version,
                caller = "agent-writer",
            )
        }
        // Each reader's result is unwrapped to the record right away, so a non-Ok read throws
        // inside its async block and fails the scope.
        val reads = coroutineScope {
            readers.map { reader ->
                async { (mtService.read(id, reader) as MentalThinkingService.Result.Ok).value }
            }.map { it.await() }
        }
        val writerResult = writerJob.await()
        assertTrue(writerResult is MentalThinkingService.Result.Ok)

        // Reducing to a set keeps only the distinct versions. For example, reads of 1, 1, 2, 2
        // give {1, 2}, and any other number fails the check below.
        val seenVersions = reads.map { it.version }.toSet()
        // Allowed versions: only the initial (1) and the post-write (2). No intermediate value.
        assertTrue(seenVersions.all { it == 1 || it == 2 })

        val after = recordRepository.findById(id)!!
        // One committed update moves the record from version 1 to version 2. Any extra increment
        // would show up here.
        assertEquals(2, after.version)
        assertEquals("updated body by writer", after.body)
    }

    // ── Proof 3: concurrent writers on the same file + base version is deterministic ──────────

    @Test
    fun concurrent_writers_to_same_base_version_produces_exactly_one_winner() = runBlocking {
        configureWorkspace()
        val id = seedRecord(0)
        val dto = recordRepository.findById(id)!!
        // Read once and shared by all ten writers, so every update claims the same base version.
        val baseVersion = dto.version

        val agents = (1..10).map { "writer-$it" }
        // Atomic counters keep the tallies correct whichever threads the async blocks end up
        // running on.
        val successCount = AtomicInteger(0)
        val conflictCount = AtomicInteger(0)
        coroutineScope {
            agents.map { agent ->
                async {
                    // The test expects the service to accept this expectedVersion only once. Ten
                    // writers should give one Ok and nine non-Ok results.
                    val result = mtService.updateBody(
                        recordId = id,
                        request = UpdateRecordRequest(
                            title = "concurrent edit",
                            summary = "s",
                            body = "concurrent edit by $agent",
                        ),
                        expectedVersion = baseVersion,
                        caller = agent,
                    )
                    when (result) {
                        is MentalThinkingService.Result.Ok -> successCount.incrementAndGet()
                        // Any non-Ok result counts as a rejected writer.
                        else -> conflictCount.incrementAndGet()
                    }
                }
            }.forEach { it.await() }
        }

        assertEquals(1, successCount.get())
        // With 10 agents this expects 9 rejections, so success plus rejection accounts for every
        // writer.
        assertEquals(agents.size - 1, conflictCount.get())

        // The committed record is whatever the winner wrote.
        val after = recordRepository.findById(id)!!
        // Only the prefix is checked because which writer wins depends on scheduling.
        assertTrue(after.body.startsWith("concurrent edit by writer-"))
    }

    // ── Proof 4: concurrent edits to *different* files all commit independently ───────────────

    @Test
    fun concurrent_edits_to_different_files_all_commit_independently() = runBlocking {
        configureWorkspace()
        val agents = (1..10).map { "independent-$it" }
        agents.forEach {
            permissionService.grant(
                GrantPermissionRequest(it, MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE),
                "test",
            )
        }

        // Each agent creates its own record, so no two creates share a target and all ten are
        // expected to commit.
        val created = coroutineScope {
            agents.map { agent ->
                async {
                    mtService.createRecord(
                        CreateRecordRequest(
                            recordType = MentalThinkingRecordTypeDto.DECISION,
                            title = "independent record by $agent",
                            summary = "s",
                            body = "independent body from $agent",
                        ),
                        caller = agent,
                    )
                }
            }.map { it.await() }
        }

        assertEquals(10, created.size)
        created.forEach {
            val r = it as MentalThinkingService.Result.Ok
            // Re-reading from the repository confirms that each row was stored, not just returned
            // by the service.
            val record = recordRepository.findById(r.value.id)!!
            assertTrue(record.body.startsWith("independent body from "))
        }
    }

    // ── Proof 5: permission boundaries hold against another agent's private data ──────────────

    @Test
    fun agent_cannot_read_another_agents_private_record_without_permission() {
        configureWorkspace()
        // agent-A gets AGENT_PRIVATE_READ_WRITE, and agent-B gets a NO_ACCESS grant, not just no
        // grant at all.
        permissionService.grant(
            GrantPermissionRequest(agentId = "agent-A", capability = MentalThinkingPermissionCapabilityDto.AGENT_PRIVATE_READ_WRITE),
            "test",
        )
        // agent-B has explicitly NO access
        permissionService.grant(
            GrantPermissionRequest(agentId = "agent-B", capability = MentalThinkingPermissionCapabilityDto.NO_ACCESS),
            "test",
        )

        // Created by agent-A with no workspace and empty tags. This is the private record whose
        // access is checked below.
        val r = mtService.createRecord(
            CreateRecordRequest(
                recordType = MentalThinkingRecordTypeDto.DECISION,
                title = "agent-A private record",
                summary = "private",
                body = "private body of agent-A",
                tags = emptyList(),
            ),
            caller = "agent-A",
        )
        val idA = (r as MentalThinkingService.Result.Ok).value.id
        val record = recordRepository.findById(idA)!!

        assertTrue(permissionService.canRead("agent-A", record))
        assertFalse(permissionService.canRead("agent-B", record))
        // Checks writing into agent-A's area with no workspace. agent-B must be refused this as
        // well as reading.
        assertFalse(permissionService.canWrite("agent-B", workspaceId = null, targetAgentId = "agent-A"))
    }

    // ── Proof 5b: workspace isolation (cross-context read is forbidden) ───────────────────────

    @Test
    fun workspace_isolation_prevents_cross_workspace_read() {
        configureWorkspace()

        // Each agent's grant is limited to one workspace: agent-A to ws-1 and agent-B to ws-2.
        permissionService.grant(
            GrantPermissionRequest(
                agentId = "agent-A",
                capability = MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE,
                workspaceId = "ws-1",
            ),
            "test",
        )
        permissionService.grant(
            GrantPermissionRequest(
                agentId = "agent-B",
                capability = MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE,
                workspaceId = "ws-2",
            ),
            "test",
        )

        val now = kotlinx.datetime.Clock.System.now()
        // Built by hand with fixed hashes and file paths, then inserted through the repository
        // instead of createRecord, so each record carries an explicit workspaceId and owner
        // matching the grants above.
        val rec1 = MentalThinkingRecordDto(
            id = "mt-ws1-${UUID.randomUUID()}",
            recordType = MentalThinkingRecordTypeDto.DECISION,
            title = "ws1 decision",
            summary = "s",
            body = "body-ws-1",
            state = MentalThinkingRecordStateDto.DRAFT,
            owner = "agent-A",
            workspaceId = "ws-1",
            createdAt = now,
            updatedAt = now,
            contentHash = "hash-ws-1",
            filePath = "records/mt-ws1.md",
        )
        val rec2 = MentalThinkingRecordDto(
            id = "mt-ws2-${UUID.randomUUID()}",
            recordType = MentalThinkingRecordTypeDto.DECISION,
            title = "ws2 decision",
            summary = "s",
            body = "body-ws-2",
            state = MentalThinkingRecordStateDto.DRAFT,
            owner = "agent-B",
            workspaceId = "ws-2",
            createdAt = now,
            updatedAt = now,
            contentHash = "hash-ws-2",
            filePath = "records/mt-ws2.md",
        )
        recordRepository.insert(rec1)
        recordRepository.insert(rec2)

        // The four checks cover each agent against its own workspace's record and the other
        // workspace's record.
        assertTrue(permissionService.canRead("agent-A", rec1))
        assertFalse(permissionService.canRead("agent-A", rec2))
        assertTrue(permissionService.canRead("agent-B", rec2))
        assertFalse(permissionService.canRead("agent-B", rec1))
    }

    // ── Proof 5c: a revoked permission denies future access ────────────────────────────────────

    @Test
    fun revoked_permission_is_revalidated_and_denies_future_access() {
        configureWorkspace()
        permissionService.grant(
            GrantPermissionRequest("agent-X", MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE),
            "test",
        )
        // Owned by user-local rather than agent-X, so agent-X is never the owner in this check.
        val id = seedRecord(0, owner = "user-local")
        val record = recordRepository.findById(id)!!
        assertTrue(permissionService.canRead("agent-X", record))

        // Revoke and confirm the grant is no longer honored.
        permissionService.revoke("agent-X", null)
        // The same record object read before the revoke is reused, so the change in the answer
        // comes only from the permission data.
        assertFalse(permissionService.canRead("agent-X", record))
    }

    // ── Proof 6: stale state does not corrupt committed data ──────────────────────────────────

    @Test
    fun marking_stale_does_not_modify_prior_committed_body_hash() {
        configureWorkspace()
        val id = seedRecord(0)
        val before = recordRepository.findById(id)!!

        // Only the freshness flag is changed. The assertions below require the body and content
        // hash to stay as they were.
        val r = mtService.markFreshness(id, FreshnessStateDto.STALE)
        assertTrue(r is MentalThinkingService.Result.Ok)

        val after = recordRepository.findById(id)!!
        assertEquals(before.body, after.body)
        assertEquals(before.contentHash, after.contentHash)
        // Both body and hash are compared with the snapshot taken before the freshness change.
        assertEquals(FreshnessStateDto.STALE, after.freshness)
    }

    // ── Proof 7: restart preserves committed state and rebuilds the search index ──────────────

    @Test
    fun restart_preserves_committed_versions_and_rebuilds_index_from_records() {
        // Build up committed state.
        val fileDb = tempDir.absolutePath + "/restart-probe.db"
        // Uses its own database file and service, so the reopen below does not involve the
        // per-test db.
        val db1 = Database.open(fileDb)
        val repo1 = MentalThinkingRecordRepository(db1)
        val confRepo1 = MentalThinkingConfigRepository(db1)
        val pathSec = PathSecurityService()
        // Vault root for this test's service, deleted at the end of the test.
        val cfgRoot = createTempDir("colter-restart-vault")
        val mt1 = MentalThinkingService(
            db1, confRepo1, repo1,
            MentalThinkingReferenceRepository(db1),
            MentalThinkingConflictRepository(db1),
            MentalThinkingPublicationRepository(db1),
            pathSec, RealtimeBroadcaster(),
        )
        val cfg = mt1.configure(
            ConfigureMentalThinkingRequest(
                path = cfgRoot.absolutePath,
                mode = MentalThinkingModeDto.READ_WRITE,
                folders = listOf("records"),
            ),
        )
        assertTrue(cfg is MentalThinkingService.Result.Ok)

        val created = mt1.createRecord(
            CreateRecordRequest(
                recordType = MentalThinkingRecordTypeDto.DECISION,
                title = "restart probe",
                summary = "s",
                body = "committed before restart",
            ),
            caller = "agent-1",
        )
        val idBefore = (created as MentalThinkingService.Result.Ok).value.id
        val versionBefore = repo1.findById(idBefore)!!.version
        // db1 is closed before the same file is reopened, so db2 sees the state stored in the file
        // rather than sharing a handle with db1.
        db1.close()

        // "Restart" — reopen the database file. The committed row must still be present and readable.
        val db2 = Database.open(fileDb)
        val repo2 = MentalThinkingRecordRepository(db2)
        // A fresh repository on the reopened file must still find the row with the same id,
        // version and body.
        val after = repo2.findById(idBefore)!!
        assertEquals(versionBefore, after.version)
        assertEquals("committed before restart", after.body)
        assertEquals(idBefore, after.id)

        // Reindexing rebuilds the index from the stored records.
        val reindexed = repo2.reindex()
        // Only one record was created in this database file, so exactly one is expected to be
        // indexed.
        assertEquals(1, reindexed.recordsIndexed)

        db2.close()
        cfgRoot.delete()
    }

    // ── Proof 8: 25-agent concurrent reads ─────────────────────────────────────────────────────

    @Test
    fun twenty_five_agents_concurrent_reads_complete_cleanly() = runBlocking {
        configureWorkspace()
        val id = seedRecord(0)
        // Same pattern as the ten-reader test, scaled to 25 agents, all granted before any read.
        val agents = (1..25).map { "agent-$it" }
        agents.forEach {
            permissionService.grant(
                GrantPermissionRequest(it, MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE),
                "test",
            )
        }

        val reads = coroutineScope {
            agents.map { agent -> async { mtService.read(id, agent) } }.map { it.await() }
        }

        assertEquals(25, reads.size)
        val first = (reads.first() as MentalThinkingService.Result.Ok).value
        assertTrue(reads.all { (it as MentalThinkingService.Result.Ok).value.contentHash == first.contentHash })
        assertTrue(reads.all { (it as MentalThinkingService.Result.Ok).value.body == "body of record 0" })
    }

    // ── Proof 9: 50-agent stress run — many simultaneous reads retaining attribution ────────

    @Test
    fun fifty_agent_stress_run_simultaneous_reads_and_independent_writes() = runBlocking {
        configureWorkspace()
        val anchorId = seedRecord(0)
        val agents = (1..50).map { "stress-$it" }
        agents.forEach {
            permissionService.grant(
                GrantPermissionRequest(it, MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE),
                "test",
            )
        }

        // The whole batch runs on a dedicated fixed-size pool that is closed afterwards.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(16).asCoroutineDispatcher()
        val created = AtomicInteger(0)
        // The pool has 16 threads, so unlike the runBlocking tests these reads can run in
        // parallel. asCoroutineDispatcher returns a Closeable dispatcher, so the finally block
        // shuts the pool down even when an assertion fails.
        try {
            // Everything in this block runs on the pool's threads instead of runBlocking's thread.
            kotlinx.coroutines.withContext(pool) {
                coroutineScope {
                    // Many concurrent reads of the shared anchor (all succeed, all see the same body).
                    agents.map { agent ->
                        async { mtService.read(anchorId, agent) }
                    }.map { it.await() }.forEach { readResult ->
                        val ok = readResult as MentalThinkingService.Result.Ok
                        // A failed read throws at the cast above, and a differing body fails here,
                        // before any writes start.
                        assertEquals("body of record 0", ok.value.body)
                    }
                    // Independent writes, one after another. Every commit must succeed and remain attributable.
                    agents.forEach { agent ->
                        val r = mtService.createRecord(
                            CreateRecordRequest(
                                recordType = MentalThinkingRecordTypeDto.DECISION,
                                title = "stress record by $agent",
                                summary = "s",
                                body = "stress body from $agent",
                            ),
                            caller = agent,
                        )
                        // The writes run in a plain forEach, so the 50 creates happen one after
                        // another. Only Ok results are counted.
                        if (r is MentalThinkingService.Result.Ok) created.incrementAndGet()
                    }
                }
            }
        } finally {
            (pool as? java.io.Closeable)?.close()
        }

        // Fifty agents each create one record, so all 50 creates must return Ok.
        assertEquals(50, created.get())
        // Anchor intact throughout.
        val anchor = recordRepository.findById(anchorId)!!
        // Checked after all the writes, to confirm that creating new records never changed the
        // anchor's body.
        assertEquals("body of record 0", anchor.body)
    }

    // ── Proof 10: every committed record retains its attributed owner + content hash ─────────

    @Test
    fun every_committed_record_has_content_hash_and_author() {
        configureWorkspace()
        // Each record gets a different owner, authored-agent-1 through authored-agent-10, so every
        // row carries its own attribution.
        val ids = (1..10).map { seedRecord(it, owner = "authored-agent-$it") }
        ids.forEach { id ->
            val record = recordRepository.findById(id)!!
            // This checks only that a content hash is present, not its value.
            assertTrue(record.contentHash.isNotBlank(), "every committed record must have a content hash")
            assertTrue(record.owner.isNotBlank(), "every committed record must have an attributed owner")
        }
    }

    // ── Proof 11: search yields structured results with full provenance ──────────────────────

    @Test
    fun search_returns_records_with_complete_state_and_hash() {
        configureWorkspace()
        seedRecord(1)
        seedRecord(2)
        // The query matches the titles "multi-agent decision #1" and "#2" of the two seeds. The
        // limit of 10 is above the two records present.
        val r = mtService.search(
            MentalThinkingSearchRequest(query = "multi-agent", limit = 10),
        )
        assertTrue(r.items.isNotEmpty())
        // Every returned item must carry a non-blank hash and owner. An empty result already fails
        // the assertion above.
        r.items.forEach { result ->
            assertTrue(result.record.contentHash.isNotBlank())
            assertTrue(result.record.owner.isNotBlank())
        }
    }

    /**
     * Starts one getRecord call per element of agents on Dispatchers.IO and waits for all of them
     * with awaitAll. The agent values only set how many reads run, because getRecord receives just
     * the id. The cast checks only that a result is Ok, not its generic type.
     */
    suspend fun readAllRecords(
        agents: List<String>,
        id: String,
    ): List<MentalThinkingService.Result.Ok<MentalThinkingRecordDto>> = coroutineScope {
        agents.map { _ ->
            async(Dispatchers.IO) {
                mtService.getRecord(id) as MentalThinkingService.Result.Ok<MentalThinkingRecordDto>
            }
        }.awaitAll()
    }
}
