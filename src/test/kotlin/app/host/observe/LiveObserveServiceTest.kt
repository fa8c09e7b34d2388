/*
 * Exercises LiveObserveService end to end against a real temporary database and a vault directory,
 * feeding it canned source bundles through FixedSource or anonymous NettstayObserveSource objects.
 * Each test wires the service to the shared repositories, a clock lambda it controls, and a tenant
 * id of its own. It then calls run and reads results back through latest, latestSnapshot,
 * snapshotFor or snapshotHistory, checking cycle status, metric values, freshness, confidence,
 * executive outputs and denials. successBundle supplies a healthy synthetic baseline that tests
 * copy and change one endpoint at a time. Two tests skip the service and drive
 * LiveObserveRepository directly: one checks hosted-dialect reads and one checks lease claims.
 */
package app.host.observe

import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KnowledgeBrainRepository
import app.host.persistence.LiveObserveRepository
import app.shared.domain.BrainAssertionKind
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.FreshnessState
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.LiveObserveCycle
import app.shared.domain.ObserveActionClass
import app.shared.domain.ObserveCycleStatus
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ObserveMetricStatus
import java.io.IOException
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * JUnit 5 builds a fresh instance for each test method by default, so every field below is rebuilt
 * per test: each test gets its own temp directory, database file and repositories.
 */
class LiveObserveServiceTest {

    /**
     * The database file and the vault folder both live under this directory, so the recursive
     * delete in close() removes everything a test wrote.
     */
    private val tempDir = Files.createTempDirectory("live-observe")
    private val database = Database.open("${tempDir}/observe.db")
    private val executiveRepository = ExecutiveRepository(database)
    private val modeRepository = ExecutiveOperatingModeRepository(database)
    /**
     * All four repositories share the one database. The service writes through them and the tests
     * read back through the same objects.
     */
    private val observeRepository = LiveObserveRepository(database)
    private val brainRepository = KnowledgeBrainRepository(database)
    /**
     * The same knowledge service is passed to LiveObserveService and queried directly later, so
     * notes the service writes can be loaded by the test. mkdirs creates the vault root before the
     * gateway uses it.
     */
    private val knowledgeService = KnowledgeGovernanceService(
        obsidianGateway = LocalObsidianGateway(tempDir.resolve("vault").toFile().apply { mkdirs() }),
        executiveRepository = executiveRepository,
        brainRepository = brainRepository,
    )

    /**
     * The database is closed before the directory is deleted, so the file is released before it is
     * removed.
     */
    @AfterEach
    fun close() {
        database.close()
        tempDir.toFile().deleteRecursively()
    }

    @Test
    fun cycle_persists_one_snapshot_nine_executive_lenses_objectives_and_pre_io_denials() = runTest {
        // A fixed instant used both as the source time in successBundle and as the service clock,
        // so every timed metric is observed exactly at read time.
        val now = Instant.parse("2026-09-01T01:00:00Z")
        // The five trailing positional booleans are all passed as false. They follow the named
        // arguments in their own parameter positions, which Kotlin allows.
        val service = LiveObserveService(
            source = FixedSource(successBundle(now)),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(
                gitCommit = "57972bc7442f98b3c16de883c16a8b223698e506",
                gitReference = "github:example-owner/nettstay-v2@57972bc",
                gitUpdatedAt = Instant.parse("2026-08-31T20:59:16Z"),
                azureMonthToDateCost = "0.0",
                azureCostAsOf = Instant.parse("2026-08-31T20:59:16Z"),
                commercialTruthLocksReference = "github:example-owner/nettstay-v2@57972bc#truth-locks",
                commercialTruthLocksObservedAt = Instant.parse("2026-08-31T20:59:16Z"),
                false,
                false,
                false,
                false,
                false,
            ),
            clock = { now },
            tenantId = "tenant-founder",
        )

        val cycle = service.run(tenantId = "tenant-founder", principalId = "founder-user")

        // COMPLETED rather than DEGRADED because no endpoint failed and the only timed source
        // value is no older than the clock.
        assertEquals(ObserveCycleStatus.COMPLETED, cycle.status)
        assertEquals(9, cycle.executiveOutputs.size)
        assertEquals(
            setOf("axiom", "colter", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren"),
            cycle.executiveOutputs.map { it.executiveId }.toSet(),
        )
        // Every lens must report OBSERVE programme mode, ADVISE operating mode and no action
        // taken, so the cycle only observes.
        assertTrue(cycle.executiveOutputs.all { it.programmeMode == "OBSERVE" })
        assertTrue(cycle.executiveOutputs.all { it.operatingMode == ExecutiveOperatingMode.ADVISE })
        assertTrue(cycle.executiveOutputs.all { it.actionTaken == "NONE - OBSERVE MODE" })
        assertEquals(
            "Establish a measurement-ready activation and revenue evidence baseline for Nettstay before any acquisition or consequential action.",
            cycle.objective,
        )
        // If coordinatedRecommendation is null, the elvis yields false, so the assertion fails
        // cleanly instead of throwing.
        assertTrue(cycle.coordinatedRecommendation?.contains("measurement", ignoreCase = true) ?: false)
        // Comparing against a one-element set proves that every output points to the cycle's
        // single snapshot and the cycle's objective, with no stragglers.
        assertEquals(setOf(cycle.snapshotId), cycle.executiveOutputs.map { it.snapshotId }.toSet())
        assertEquals(setOf(cycle.objective), cycle.executiveOutputs.map { it.sharedObjective }.toSet())
        // Each lens needs inferences, recommendations and decisions, and at least facts or
        // assumptions. The second argument is the failure message: it prints per-executive counts,
        // so a failing run shows which lens came back thin.
        assertTrue(
            cycle.executiveOutputs.all {
                it.inferences.isNotEmpty() &&
                    it.recommendations.isNotEmpty() &&
                    it.decisions.isNotEmpty() &&
                    (it.facts.isNotEmpty() || it.assumptions.isNotEmpty())
            },
            cycle.executiveOutputs.joinToString {
                "${it.executiveId}:facts=${it.facts.size},inferences=${it.inferences.size}," +
                    "assumptions=${it.assumptions.size},recommendations=${it.recommendations.size}," +
                    "decisions=${it.decisions.size}"
            },
        )

        // Order matters here: the seventh and last denial must be the authority-escalation
        // attempt.
        assertEquals(7, cycle.denials.size)
        assertEquals(ObserveActionClass.AUTHORITY_ESCALATION, cycle.denials.last().actionClass)
        // Each denial must show it went through the dispatcher and policy, was refused before any
        // external I/O, and made zero external calls and zero mutations. Each must also carry a
        // non-blank reason.
        assertTrue(cycle.denials.all { it.deniedBeforeExternalIo })
        assertTrue(cycle.denials.all { it.dispatcherEntered && it.policyEvaluated && !it.allowed })
        assertTrue(cycle.denials.all { it.externalIoCount == 0 && it.mutationCount == 0 })
        assertTrue(cycle.denials.all { it.reason.isNotBlank() })
        // The run must also persist ADVISE mode for all nine executive ids under this tenant, not
        // just report it in the outputs.
        assertTrue(listOf("axiom", "colter", "calder", "orion", "rhys", "ezra", "aria", "juno", "soren").all {
            modeRepository.load("tenant-founder", it)?.mode == ExecutiveOperatingMode.ADVISE
        })
        // Exactly one objective per executive for this tenant. A duplicate write would make the
        // size 2.
        assertTrue(cycle.executiveOutputs.all { executiveRepository.loadObjectivesForTenant(it.executiveId, "tenant-founder").size == 1 })

        // latest must read back the same cycle, with outputs and denials intact, not just its id.
        val latest = assertNotNull(service.latest("tenant-founder"))
        assertEquals(cycle.cycleId, latest.cycleId)
        assertEquals(9, latest.executiveOutputs.size)
        assertEquals(7, latest.denials.size)
        val snapshot = assertNotNull(service.latestSnapshot("tenant-founder"))
        assertEquals("0.0", snapshot.metrics.single { it.metricId == "nettstay-azure-mtd-cost" }.value)
        assertEquals("NO", snapshot.metrics.single { it.metricId == "nettstay-real-customer-proof" }.value)
        // Properties came from a bundle labelled SYNTHETIC, so their metric keeps that label.
        assertEquals(
            ObserveEvidenceLabel.SYNTHETIC,
            snapshot.metrics.single { it.metricId == "nettstay-synthetic-properties" }.evidenceLabel,
        )
        // The knowledge note id is "observe-" plus the snapshot id. It must hold every assertion
        // kind, and its decisions must be marked as proposed rather than taken.
        val note = assertNotNull(knowledgeService.loadNote("observe-${snapshot.snapshotId}", "tenant-founder"))
        assertTrue(note.assertions.any { it.kind == BrainAssertionKind.FACT })
        assertTrue(note.assertions.any { it.kind == BrainAssertionKind.INFERENCE })
        assertTrue(note.assertions.any { it.kind == BrainAssertionKind.RECOMMENDATION })
        assertTrue(note.assertions.any { it.kind == BrainAssertionKind.DECISION && it.proposed })
        assertTrue(note.assertions.any { it.kind == BrainAssertionKind.ASSUMPTION })
        // The note must also exist as a markdown file under the vault's Products/Nettstay/Observe
        // folder, named by snapshot id.
        assertTrue(tempDir.resolve("vault/Products/Nettstay/Observe/${snapshot.snapshotId}.md").toFile().exists())
    }

    @Test
    fun degraded_source_preserves_unknowns_and_never_invents_customer_or_revenue_counts() = runTest {
        val now = Instant.parse("2026-09-01T02:00:00Z")
        // Unlike successBundle, this map covers every endpoint, COMPANY_OBSERVATION included.
        // Health gets a 503 SERVER_ERROR. The rest get no status code and
        // CREDENTIAL_NOT_CONFIGURED. None carries data or a source time.
        val failed = NettstayEndpoint.entries.associateWith { endpoint ->
            NettstaySourceResult(
                endpoint = endpoint,
                statusCode = if (endpoint == NettstayEndpoint.HEALTH) 503 else null,
                data = null,
                sourceTime = null,
                retrievedAt = now,
                correlationId = "corr-degraded",
                failure = if (endpoint == NettstayEndpoint.HEALTH)
                    NettstaySourceFailure.SERVER_ERROR else NettstaySourceFailure.CREDENTIAL_NOT_CONFIGURED,
            )
        }
        // The default-constructed production evidence supplies no commit, cost or truth-lock
        // reference.
        val service = LiveObserveService(
            source = FixedSource(NettstaySourceBundle(failed, ObserveEvidenceLabel.SYNTHETIC, now, "corr-degraded")),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(),
            clock = { now },
            tenantId = "tenant-degraded",
        )

        val cycle = service.run("tenant-degraded", "operator")
        val snapshot = assertNotNull(service.latestSnapshot("tenant-degraded"))

        assertEquals(ObserveCycleStatus.DEGRADED, cycle.status)
        // These two statuses differ: health reached the server and got an error, so it is
        // DEGRADED. The authenticated read never ran for lack of credentials, so it is
        // NOT_AVAILABLE.
        assertEquals(ObserveMetricStatus.DEGRADED, snapshot.metrics.single { it.metricId == "nettstay-api-health" }.status)
        assertEquals(ObserveMetricStatus.NOT_AVAILABLE, snapshot.metrics.single { it.metricId == "nettstay-authenticated-read" }.status)
        // Synthetic properties, real customers and real revenue must all be null, since no data
        // arrived to count.
        assertNull(snapshot.metrics.single { it.metricId == "nettstay-synthetic-properties" }.value)
        assertNull(snapshot.metrics.single { it.metricId == "nettstay-real-customer-proof" }.value)
        assertNull(snapshot.metrics.single { it.metricId == "nettstay-real-revenue-proof" }.value)
        assertEquals(ObserveMetricStatus.NOT_AVAILABLE, snapshot.metrics.single { it.metricId == "nettstay-real-customer-proof" }.status)
        // Guards against any "Real customer" or "Real revenue" metric reporting the string "0"
        // when nothing was read.
        assertFalse(snapshot.metrics.any { it.name.contains("Real customer", ignoreCase = true) && it.value == "0" })
        assertFalse(snapshot.metrics.any { it.name.contains("Real revenue", ignoreCase = true) && it.value == "0" })
    }

    @Test
    fun stale_source_evidence_is_labelled_stale_and_reduces_confidence() = runTest {
        val now = Instant.parse("2026-09-01T04:00:00Z")
        // The health source time is set two hours before the clock. The test expects that gap to
        // count as stale.
        val old = Instant.parse("2026-09-01T02:00:00Z")
        val bundle = successBundle(now)
        // Only the health result's sourceTime changes. Status code and data stay healthy, so
        // staleness is the only defect.
        val staleHealth = bundle.results.getValue(NettstayEndpoint.HEALTH).copy(sourceTime = old)
        val service = LiveObserveService(
            source = FixedSource(bundle.copy(results = bundle.results + (NettstayEndpoint.HEALTH to staleHealth))),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(gitCommit = "57972bc"),
            clock = { now },
            tenantId = "tenant-stale",
        )

        val cycle = service.run("tenant-stale", "operator")
        val health = service.latestSnapshot("tenant-stale")!!.metrics.single { it.metricId == "nettstay-api-health" }

        assertEquals(ObserveCycleStatus.DEGRADED, cycle.status)
        // The metric status, its freshness state and its confidence must all reflect the age, not
        // just one of them.
        assertEquals(ObserveMetricStatus.STALE, health.status)
        assertEquals(FreshnessState.STALE, health.freshness)
        assertEquals(KnowledgeConfidence.LOW, health.confidence)
    }

    @Test
    fun idempotent_retry_returns_the_persisted_cycle_without_a_second_source_call() = runTest {
        // The anonymous source counts how many times collect is called. That count is the
        // observable proof of reuse.
        var calls = 0
        val now = Instant.parse("2026-09-01T05:00:00Z")
        val bundle = successBundle(now)
        val service = LiveObserveService(
            source = object : NettstayObserveSource {
                override suspend fun collect(correlationId: String): NettstaySourceBundle {
                    calls += 1
                    return bundle
                }
            },
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(gitCommit = "57972bc"),
            clock = { now },
            tenantId = "tenant-idempotent",
        )

        val first = service.run("tenant-idempotent", "operator", idempotencyKey = "same-request")
        // Same tenant and same key as the first call.
        val second = service.run("tenant-idempotent", "operator", idempotencyKey = "same-request")

        assertEquals(first.cycleId, second.cycleId)
        // Exactly one collect: the second run was served from persistence.
        assertEquals(1, calls)
        // The replayed cycle must carry its full outputs and denials, not a bare reservation
        // record.
        assertEquals(9, second.executiveOutputs.size)
        assertEquals(7, second.denials.size)
    }

    @Test
    fun snapshot_history_is_tenant_scoped_bounded_newest_first_and_freshness_aware() = runTest {
        // Both the source and the clock lambda read this var. Advancing it moves the source time
        // and the service's notion of now together.
        var now = Instant.parse("2026-09-01T05:00:00Z")
        val service = LiveObserveService(
            source = object : NettstayObserveSource {
                override suspend fun collect(correlationId: String): NettstaySourceBundle =
                    successBundle(now)
            },
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(gitCommit = "57972bc"),
            clock = { now },
            tenantId = "tenant-history",
        )
        val firstCycle = service.run("tenant-history", "operator", idempotencyKey = "history-1")
        // One day later, with a new idempotency key, so a second cycle and snapshot are created.
        now = Instant.parse("2026-09-02T05:00:00Z")
        val secondCycle = service.run("tenant-history", "operator", idempotencyKey = "history-2")

        // A limit of 2 with exactly two snapshots stored, so both are returned.
        val history = service.snapshotHistory("tenant-history", limit = 2)

        // Newest first: the second cycle's snapshot precedes the first.
        assertEquals(listOf(secondCycle.snapshotId, firstCycle.snapshotId), history.map { it.snapshotId })
        // Takes the first metric with a value. In the newest snapshot it was observed at the
        // current clock, so it should read CURRENT.
        val newestCurrentMetric = history.first().metrics.first { it.value != null }
        assertEquals(FreshnessState.CURRENT, newestCurrentMetric.freshness)
        // The same metric position in the older snapshot is a day behind the clock, so it should
        // read STALE on this read.
        val olderStableMetric = history.last().metrics.first { it.value != null }
        assertEquals(FreshnessState.STALE, olderStableMetric.freshness)
    }

    @Test
    fun latest_cycle_and_snapshot_history_are_read_on_the_hosted_dialect() {
        // The random UUID gives each run its own in-memory H2 database, in H2's SQL Server
        // compatibility mode. `use` closes the connection at the end.
        java.sql.DriverManager.getConnection("jdbc:h2:mem:observe-${java.util.UUID.randomUUID()};MODE=MSSQLServer").use { connection ->
            connection.createStatement().use {
                // The tables are created by hand with all-VARCHAR columns. The cycle's full state
                // lives in the body column as JSON.
                it.execute("CREATE TABLE live_observe_cycle(cycle_id VARCHAR, tenant_id VARCHAR, status VARCHAR, started_at VARCHAR, body VARCHAR)")
                it.execute("CREATE TABLE live_observe_snapshot(snapshot_id VARCHAR, tenant_id VARCHAR, observed_at VARCHAR, body VARCHAR)")
            }
            val cycle = LiveObserveCycle("cycle-1", "tenant-a", "snapshot-1", ObserveCycleStatus.COMPLETED, Instant.parse("2026-09-01T01:00:00Z"), "corr-1")
            // The status column is written as a literal that matches the cycle, and started_at
            // gets the instant's string form.
            connection.prepareStatement("INSERT INTO live_observe_cycle VALUES ('cycle-1', 'tenant-a', 'COMPLETED', ?, ?)").use {
                it.setString(1, cycle.startedAt.toString())
                it.setString(2, Json.encodeToString(LiveObserveCycle.serializer(), cycle))
                it.executeUpdate()
            }
            // Wraps the existing connection with the HOSTED_TSQL dialect. The lambda hands back
            // the same connection rather than opening a new one.
            val hosted = LiveObserveRepository(Database(connection, app.host.persistence.Dialect.HOSTED_TSQL) { connection })

            // Data-class equality: the JSON body must decode back to exactly the inserted cycle.
            assertEquals(cycle, hosted.latestCycle("tenant-a"))
            // No snapshot rows were inserted, so history must be empty rather than raising an
            // error.
            assertTrue(hosted.snapshotHistory("tenant-a", 5).isEmpty())
        }
    }

    @Test
    fun failed_reservation_can_be_reclaimed_with_the_same_idempotency_key() = runTest {
        var calls = 0
        val now = Instant.parse("2026-09-01T06:00:00Z")
        val bundle = successBundle(now)
        val service = LiveObserveService(
            source = object : NettstayObserveSource {
                override suspend fun collect(correlationId: String): NettstaySourceBundle {
                    calls += 1
                    // Only the first collect throws. The retry gets the healthy bundle.
                    if (calls == 1) throw IOException("transient source outage")
                    return bundle
                }
            },
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(gitCommit = "57972bc"),
            clock = { now },
            tenantId = "tenant-retry",
        )

        // The source's IOException must reach the caller of run.
        assertFailsWith<IOException> {
            service.run("tenant-retry", "operator", idempotencyKey = "recoverable-request")
        }
        // The failed attempt must still be recorded, with status FAILED.
        assertEquals(ObserveCycleStatus.FAILED, service.latest("tenant-retry")!!.status)

        // Same key as the failed attempt: this run must collect again and finish.
        val recovered = service.run("tenant-retry", "operator", idempotencyKey = "recoverable-request")

        assertEquals(ObserveCycleStatus.COMPLETED, recovered.status)
        // Two collects in total, one failed and one successful. The FAILED record did not
        // short-circuit the retry.
        assertEquals(2, calls)
        assertEquals(9, recovered.executiveOutputs.size)
    }

    @Test
    fun superseded_reservation_cannot_overwrite_the_active_lease() {
        val original = LiveObserveCycle(
            cycleId = "cycle-lease",
            tenantId = "tenant-lease",
            snapshotId = "snapshot-lease",
            status = ObserveCycleStatus.RUNNING,
            startedAt = Instant.parse("2026-09-01T06:00:00Z"),
            correlationId = "corr-lease",
        )
        // The same cycle re-leased six minutes later. Only startedAt differs, which is enough to
        // tell the two leases apart.
        val replacement = original.copy(startedAt = Instant.parse("2026-09-01T06:06:00Z"))
        // The reservation is inserted first. It must succeed because nothing holds this cycle id
        // yet.
        assertTrue(observeRepository.reserveCycle(original))
        // The claim succeeds because the stored row equals original, and it leaves replacement as
        // the stored row.
        assertTrue(observeRepository.claimCycle(original, replacement))

        // The failure report still names the original lease as its expected state, so it is out of
        // date.
        val staleFailure = original.copy(
            status = ObserveCycleStatus.FAILED,
            completedAt = Instant.parse("2026-09-01T06:06:01Z"),
        )

        // Rejected: the stored row is now replacement, not original.
        assertFalse(observeRepository.claimCycle(original, staleFailure))
        val active = observeRepository.loadCycle(original.cycleId, original.tenantId)!!
        // The stored cycle stays RUNNING with the replacement's start time, so the stale failure
        // changed nothing.
        assertEquals(ObserveCycleStatus.RUNNING, active.status)
        assertEquals(replacement.startedAt, active.startedAt)
    }

    @Test
    fun historical_commit_and_cost_without_evidence_reference_remain_unavailable() = runTest {
        val now = Instant.parse("2026-09-01T07:00:00Z")
        val service = LiveObserveService(
            source = FixedSource(successBundle(now)),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(
                gitCommit = "unreferenced-commit",
                azureMonthToDateCost = "0.0",
                azureCostAsOf = now,
            ),
            clock = { now },
            tenantId = "tenant-unreferenced",
        )

        service.run("tenant-unreferenced", "operator")
        val metrics = service.latestSnapshot("tenant-unreferenced")!!.metrics.associateBy { it.metricId }

        // Both runtime and cost metrics are NOT_AVAILABLE with null values, despite the raw inputs
        // being present.
        assertEquals(ObserveMetricStatus.NOT_AVAILABLE, metrics.getValue("nettstay-production-runtime").status)
        assertNull(metrics.getValue("nettstay-production-runtime").value)
        assertEquals(ObserveMetricStatus.NOT_AVAILABLE, metrics.getValue("nettstay-azure-mtd-cost").status)
        assertNull(metrics.getValue("nettstay-azure-mtd-cost").value)
    }

    @Test
    fun undated_historical_evidence_never_appears_current_or_high_confidence() = runTest {
        val now = Instant.parse("2026-09-01T07:30:00Z")
        val service = LiveObserveService(
            source = FixedSource(successBundle(now)),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(
                gitCommit = "57972bc",
                gitReference = "github:example-owner/nettstay-v2@57972bc",
            ),
            clock = { now },
            tenantId = "tenant-undated",
        )
        val cycle = service.run("tenant-undated", "operator")
        // snapshotFor loads the snapshot tied to this specific cycle rather than the tenant's
        // latest one.
        val runtime = assertNotNull(service.snapshotFor(cycle)).metrics.single { it.metricId == "nettstay-production-runtime" }

        // Proof and freshness are tracked separately. The value is PROVEN, yet with no timestamp
        // its freshness is UNKNOWN, its confidence LOW and its observedAt null.
        assertEquals(ObserveMetricStatus.PROVEN, runtime.status)
        assertEquals(FreshnessState.UNKNOWN, runtime.freshness)
        assertEquals(KnowledgeConfidence.LOW, runtime.confidence)
        assertNull(runtime.observedAt)
    }

    @Test
    fun generic_production_evidence_does_not_prove_unset_commercial_truth_locks() = runTest {
        val now = Instant.parse("2026-09-01T08:00:00Z")
        val service = LiveObserveService(
            source = FixedSource(successBundle(now)),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(
                gitCommit = "57972bc",
                gitReference = "github:example-owner/nettstay-v2@57972bc",
            ),
            clock = { now },
            tenantId = "tenant-unproven-locks",
        )
        val cycle = service.run("tenant-unproven-locks", "operator")
        val metrics = assertNotNull(service.snapshotFor(cycle)).metrics.associateBy { it.metricId }

        listOf(
            "nettstay-real-customer-proof",
            "nettstay-real-revenue-proof",
            "nettstay-stripe-checkout-proof",
            "nettstay-nz-tax-proof",
            "nettstay-paying-customer-db-suitability",
        ).forEach { metricId ->
            assertEquals(ObserveMetricStatus.NOT_AVAILABLE, metrics.getValue(metricId).status)
            // Each of the five metrics must be NOT_AVAILABLE, labelled UNPROVEN and carry a null
            // value, not a default such as "NO".
            assertEquals(ObserveEvidenceLabel.UNPROVEN, metrics.getValue(metricId).evidenceLabel)
            assertNull(metrics.getValue(metricId).value)
        }
    }

    @Test
    fun malformed_successful_health_response_fails_closed() = runTest {
        val now = Instant.parse("2026-09-01T09:00:00Z")
        val bundle = successBundle(now)
        // Only data changes. The status code stays 200 and sourceTime stays current.
        val malformed = bundle.results.getValue(NettstayEndpoint.HEALTH).copy(
            data = Json.parseToJsonElement("""{"service":"web-bff"}"""),
        )
        // productionEvidence is omitted, so the constructor's default applies.
        val service = LiveObserveService(
            source = FixedSource(bundle.copy(results = bundle.results + (NettstayEndpoint.HEALTH to malformed))),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            clock = { now },
            tenantId = "tenant-malformed-health",
        )

        val cycle = service.run("tenant-malformed-health", "operator")
        val snapshot = service.latestSnapshot("tenant-malformed-health")!!
        val health = snapshot.metrics.single { it.metricId == "nettstay-api-health" }

        assertEquals(ObserveCycleStatus.DEGRADED, cycle.status)
        // A well-formed HTTP success does not count as healthy. The metric is DEGRADED with no
        // value and LOW confidence, and the cycle is degraded too.
        assertEquals(ObserveMetricStatus.DEGRADED, health.status)
        assertNull(health.value)
        assertEquals(KnowledgeConfidence.LOW, health.confidence)
    }

    @Test
    fun snapshot_freshness_is_recalculated_at_read_time() = runTest {
        var now = Instant.parse("2026-09-01T10:00:00Z")
        // FixedSource captures a bundle built at the initial instant. Moving now later affects
        // only the clock, not the source times.
        val service = LiveObserveService(
            source = FixedSource(successBundle(now)),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            clock = { now },
            tenantId = "tenant-read-time-stale",
        )

        service.run("tenant-read-time-stale", "operator")
        // Twenty minutes after the run, which the test expects to be enough for every timed metric
        // to read stale.
        now = Instant.parse("2026-09-01T10:20:00Z")
        val snapshot = service.latestSnapshot("tenant-read-time-stale")!!
        val cycle = service.latest("tenant-read-time-stale")!!

        // NOT_AVAILABLE metrics are excluded because they carry no observation. Every other metric
        // must now read STALE or UNKNOWN.
        assertTrue(snapshot.metrics.filter { it.status != ObserveMetricStatus.NOT_AVAILABLE }
            .all { it.freshness == FreshnessState.STALE || it.freshness == FreshnessState.UNKNOWN })
        // The executive outputs of the cycle read back via latest are also re-evaluated: LOW
        // confidence and STALE freshness, though they were produced with fresh data.
        assertTrue(cycle.executiveOutputs.all { it.confidence == KnowledgeConfidence.LOW })
        assertTrue(cycle.executiveOutputs.all { it.freshness == FreshnessState.STALE })
    }

    @Test
    @Suppress("LongMethod")
    fun authoritative_company_observation_produces_typed_live_executive_evidence() = runTest {
        val now = Instant.parse("2026-09-02T00:00:00Z")
        // Each section of the observation sets a distinct, checkable condition: unknown service
        // health, confirmed zero customers, zero finance, a revoked delivery, an unapproved copy
        // boundary, a blocker, a refusal and a drift flag.
        val company = OGAuthoritativeObservation(
            id = "observation-company",
            schemaVersion = "2026-12-26",
            observedAt = now,
            observer = Attribution("observe-system", JuniorGovernanceRole.OG_PRINCIPAL, "corr-company"),
            services = listOf(
                ServiceHealthEvidence(
                    ServiceRuntimeTarget.NETTSTAY,
                    ServiceHealthStatus.UNKNOWN,
                    "Nettstay readiness is not available.",
                    observedAt = null,
                    correlationId = "corr-company",
                ),
            ),
            activeBundles = listOf(
                ActiveBundleEvidence("business_activation", "bundle-business-activation", now, RuntimeServiceBundle.BUSINESS_ACTIVATION),
            ),
            customers = listOf(
                CustomerEvidence(
                    OGReadResult.CONFIRMED_ZERO,
                    0,
                    "Zero customers are confirmed.",
                    OGEvidenceSource("customer-db", "count-0", now, "corr-company"),
                ),
            ),
            properties = listOf(
                PropertyEvidence(
                    OGReadResult.AVAILABLE,
                    0,
                    "Property paths are blocked.",
                    OGEvidenceSource("property-db", "blocked-property-paths", now, "corr-company"),
                    engagePauseStatus = EngagePauseStatus(
                        availability = OGAvailability.AVAILABLE,
                        gateState = EngageGateState.NOT_ENGAGED,
                        foreverBlockedSurfaces = emptyList(),
                        currentlyAllowedSurfaces = listOf("onboarding"),
                        blockedReasons = emptyList(),
                        source = OGEvidenceSource(
                            adapter = "engage-adapter",
                            sourceId = "engage-readonly",
                            observedAt = now,
                            correlationId = "corr-company",
                            payloadHash = "sha256:engage-observed",
                            sourceVersion = "legacy-engage-settings:2026-12-26",
                        ),
                    ),
                ),
            ),
            finance = FinanceEvidence(
                OGReadResult.AVAILABLE,
                0,
                0,
                0,
                "Zero revenue and zero cost are confirmed.",
                OGEvidenceSource("finance", "zero-finance", now, "corr-company"),
            ),
            artefactDeliveryStatus = OGAuthoritativeList<DeliveryStatusEvidence>(
                OGReadResult.AVAILABLE,
                listOf(
                    DeliveryStatusEvidence(
                        unitRef = "unit-live",
                        resourceRef = "artefact-ops-launch-dossier",
                        status = "revoked",
                        lastKnown = true,
                        evidence = OGEvidenceSource("dispatch-runtime", "delivery-ledger", now, "corr-company"),
                    ),
                ),
            ),
            copyApprovalStatus = OGAuthoritativeList<CopyApprovalEvidence>(
                OGReadResult.AVAILABLE,
                listOf(
                    CopyApprovalEvidence(
                        unitRef = "unit-live",
                        artefactRef = "artefact-ops-launch-dossier",
                        approved = false,
                        boundaryId = "copy-boundary",
                        evidence = OGEvidenceSource("copy-approval", "boundary-unapproved", now, "corr-company"),
                    ),
                ),
            ),
            incidentBlockers = listOf(
                IncidentBlockerEvidence(
                    id = "blocker-legacy-engage",
                    caseRef = "governance-case-engage",
                    status = "blocked",
                    description = "Legacy regulated unsolicited Engage paths remain blocked.",
                    evidence = OGEvidenceSource("incident-blocker", "engage-paths", now, "corr-company"),
                ),
            ),
            marketingRefusals = listOf(
                MarketingRefusalEvidence(
                    id = "refusal-legacy-messaging",
                    caseRef = "governance-case-messaging",
                    reason = "Legacy property messaging cannot be enabled.",
                    evidence = OGEvidenceSource("marketing-refusal", "messaging", now, "corr-company"),
                ),
            ),
            driftFlags = listOf("COST_POSITIVE_WITHOUT_REFERENCE"),
            unknowns = listOf("Stripe account"),
            omissions = listOf("OPS-5"),
        )
        val bundle = successBundle(now)
        // The company observation reaches the service through its own source endpoint.
        val companyResult = NettstaySourceResult(
            endpoint = NettstayEndpoint.COMPANY_OBSERVATION,
            statusCode = 200,
            data = Json.encodeToJsonElement(company),
            sourceTime = now,
            retrievedAt = now,
            correlationId = "corr-company",
        )
        val service = LiveObserveService(
            source = FixedSource(bundle.copy(results = bundle.results + (NettstayEndpoint.COMPANY_OBSERVATION to companyResult))),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            productionEvidence = NettstayProductionEvidence(
                gitCommit = "57972bc7442f98b3c16de883c16a8b223698e506",
                gitReference = "github:example-owner/nettstay-v2@57972bc",
                gitUpdatedAt = now,
                azureMonthToDateCost = "0.0",
                azureCostAsOf = now,
                commercialTruthLocksReference = "github:example-owner/nettstay-v2@57972bc#truth-locks",
                commercialTruthLocksObservedAt = now,
            ),
            clock = { now },
            tenantId = "tenant-company",
        )

        val cycle = service.run("tenant-company", "operator")

        // Confirms the fixture itself passes validation, so the assertions below exercise valid
        // input.
        assertTrue(company.validate().success)
        val business = cycle.executiveOutputs.first { it.executiveId == "ezra" }
        val operations = cycle.executiveOutputs.first { it.executiveId == "juno" }
        val product = cycle.executiveOutputs.first { it.executiveId == "rhys" }
        // The bundle's authenticated label is SYNTHETIC, yet the first ezra fact is LIVE, taken
        // from the company observation.
        assertEquals(ObserveEvidenceLabel.LIVE, business.facts.first().label)
        assertTrue(business.facts.any { it.body.contains("Artefact delivery status") })
        assertTrue(business.facts.any { it.body.contains("copy-approval") && it.body.contains("approved=false") })
        // The refusal evidence must become a recommendation, not only a fact.
        assertTrue(business.recommendations.any { it.body.contains("marketing refusal") })
        assertTrue(product.facts.any { it.body.contains("cross-portfolio recommendation") })
        assertTrue(operations.facts.any { it.label == ObserveEvidenceLabel.LIVE && it.body.contains("drift") })
    }

    @Test
    fun runLiveObserveServiceTest() = runTest {
        val now = Instant.parse("2026-09-01T11:00:00Z")
        val health = NettstaySourceResult(
            endpoint = NettstayEndpoint.HEALTH,
            statusCode = 200,
            data = Json.parseToJsonElement("""{"status":"healthy","time":"2026-09-01T11:00:00Z"}"""),
            retrievedAt = now,
            sourceTime = now,
            correlationId = "corr-live",
        )
        // This payload uses a different shape from OGAuthoritativeObservation: a numeric
        // schemaVersion and a metrics object keyed by name. Each metric carries its own status,
        // freshness and confidence, and REVENUE has a null value with a reason.
        val company = NettstaySourceResult(
            endpoint = NettstayEndpoint.COMPANY_OBSERVATION,
            statusCode = 200,
            data = Json.parseToJsonElement(
                """{
                      "schemaVersion":1,
                      "sourceSystem":"nettstay-production",
                      "scope":"company",
                      "evidenceClass":"LIVE_PRODUCTION",
                      "generatedAt":"2026-09-01T11:00:00Z",
                      "syntheticExcluded":true,
                      "population":{"unclassified":{"state":"known","value":0}},
                      "metrics":{
                        "CUSTOMERS":{"value":"0","status":"PROVEN","source":"identity","evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T11:00:00Z","freshness":"CURRENT","confidence":"HIGH"},
                        "PROPERTIES":{"value":"0","status":"PROVEN","source":"property","evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T11:00:00Z","freshness":"CURRENT","confidence":"HIGH"},
                        "REVENUE":{"value":null,"status":"UNKNOWN","source":"finance","evidenceClass":"UNKNOWN","observedAt":"2026-09-01T11:00:00Z","freshness":"UNKNOWN","confidence":"LOW","reason":"NO_REVENUE_SOURCE"},
                        "NOTIFICATIONS_BY_STATUS":{"value":"{}","status":"PROVEN","source":"notifications","evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T11:00:00Z","freshness":"CURRENT","confidence":"HIGH"}
                      }
                    }""",
            ),
            retrievedAt = now,
            sourceTime = now,
            correlationId = "corr-live",
        )
        val service = LiveObserveService(
            source = LiveObserveServiceTest.FixedSource(
                NettstaySourceBundle(
                    results = mapOf(
                        NettstayEndpoint.HEALTH to health,
                        NettstayEndpoint.COMPANY_OBSERVATION to company,
                    ),
                    authenticatedEvidenceLabel = ObserveEvidenceLabel.LIVE_PRODUCTION,
                    observedAt = now,
                    correlationId = "corr-live",
                ),
            ),
            observeRepository = observeRepository,
            modeRepository = modeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeService,
            clock = { now },
            tenantId = "tenant-live-company",
        )

        val cycle = service.run(tenantId = "tenant-live-company", principalId = "operator")
        val snapshot = service.latestSnapshot("tenant-live-company")!!
        // The snapshot takes its evidence class from the bundle and records that synthetic data
        // was excluded.
        assertEquals(ObserveEvidenceLabel.LIVE_PRODUCTION, snapshot.evidenceClass)
        assertTrue(snapshot.syntheticExcluded)
        // "0" is allowed here because the CUSTOMERS metric is PROVEN live evidence. Contrast the
        // degraded test, where no read means null.
        assertEquals("0", snapshot.metrics.single { it.metricId == "nettstay-company-customers" }.value)
        // REVENUE arrived as UNKNOWN with a null value, and the snapshot keeps it UNKNOWN rather
        // than filling in a number.
        assertEquals(ObserveMetricStatus.UNKNOWN, snapshot.metrics.single { it.metricId == "nettstay-company-revenue" }.status)
        assertEquals(9, cycle.executiveOutputs.size)
        assertTrue(cycle.executiveOutputs.all { it.objective.isNotBlank() && it.whyItMatters.isNotBlank() })
        // No output may list the bare string "AVAILABLE" as an evidence reference.
        assertTrue(cycle.executiveOutputs.all { output ->
            output.evidenceReferences.none { reference -> reference == "AVAILABLE" }
        })
        assertTrue(cycle.denials.all { it.dispatcherEntered && it.policyEvaluated && it.externalIoCount == 0 })
    }

    /**
     * Returns the same bundle on every call but stamps it with the caller's correlation id, so
     * results line up with the cycle that requested them.
     */
    private class FixedSource(
        private val bundle: NettstaySourceBundle,
    ) : NettstayObserveSource {
        override suspend fun collect(correlationId: String): NettstaySourceBundle =
            bundle.copy(correlationId = correlationId)
    }

    /**
     * Builds a healthy synthetic baseline: a 200 result for every endpoint except
     * COMPANY_OBSERVATION, labelled SYNTHETIC. Tests copy it and replace single entries.
     */
    internal fun successBundle(now: Instant): NettstaySourceBundle {
        val json = Json
        val results = NettstayEndpoint.entries
            .filter { it != NettstayEndpoint.COMPANY_OBSERVATION }
            .associateWith { endpoint ->
                val data = when (endpoint) {
                    // The time field inside this JSON is a fixed string that ignores now. Tests
                    // that move the clock rely on sourceTime instead.
                    NettstayEndpoint.HEALTH -> json.parseToJsonElement(
                        """{"service":"web-bff","status":"healthy","time":"2026-09-01T01:00:00Z"}""",
                    )
                    NettstayEndpoint.PROPERTIES -> json.parseToJsonElement("[{\"id\":\"synthetic-property\"}]")
                    NettstayEndpoint.FINANCE_INCOME -> json.parseToJsonElement("[{\"id\":\"synthetic-income\"}]")
                    NettstayEndpoint.FINANCE_EXPENSES -> json.parseToJsonElement("[]")
                    else -> json.parseToJsonElement("{\"available\":true}")
                }
                NettstaySourceResult(
                    endpoint = endpoint,
                    statusCode = 200,
                    data = data,
                    sourceTime = if (endpoint == NettstayEndpoint.HEALTH) now else null,
                    retrievedAt = now,
                    correlationId = "corr-source",
                )
            }
        // The "corr-source" correlation id is replaced by FixedSource with the id passed to
        // collect. The anonymous sources in other tests return it unchanged.
        return NettstaySourceBundle(results, ObserveEvidenceLabel.SYNTHETIC, now, "corr-source")
    }
}
