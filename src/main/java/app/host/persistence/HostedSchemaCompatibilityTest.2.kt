/*
 * Exercises the hosted SQL Server schema end to end on one H2 connection. A company_objective
 * table in its older shape is created first, then the hosted migration script is captured and
 * replayed over it. The operating service is then driven through objective storage, dependency
 * events, paging, usage runs and source-event import. Raw SQL fixtures and the repositories share
 * that connection, so later assertions depend on rows written earlier in the method. The order
 * matters: migrate before seeding executive_instance, insert native rows before reading runtime
 * usage and events, and replay the DDL once data exists.
 */
package app.host.persistence

import app.host.executive.CompanyExecutiveSource
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.RuntimeCompanyExecutiveSource
import app.host.hq.HqAccessContext
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyDependencyKind
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.HumanRole
import java.sql.Connection
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

class HostedSchemaCompatibilityTest {
    /**
     * Every statement runs on this one connection, including those issued through Database, whose
     * supplier hands back the same object, so rows inserted directly are visible to the
     * repositories.
     */
    private lateinit var h2: Connection

    @Test
    fun company_runtime_round_trips_hosted_schema_and_evolves_legacy_objective_ownership_without_data_loss() {
        // The legacy table has no tenant_id column, so the migration must add ownership to an
        // existing table rather than create it fresh.
        h2.createStatement().use { s ->
            s.execute(
                """CREATE TABLE company_objective (
                    objective_id VARCHAR(128) PRIMARY KEY, title CLOB NOT NULL, lifecycle VARCHAR(128) NOT NULL,
                    priority VARCHAR(128) NOT NULL, lead_executive VARCHAR(128) NOT NULL,
                    created_at VARCHAR(64) NOT NULL, updated_at VARCHAR(64) NOT NULL, objective_json CLOB NOT NULL
                )""",
            )
            // This row predates tenant ownership; the final block checks it survives the migration
            // with a null tenant and its JSON untouched.
            s.execute(
                """INSERT INTO company_objective VALUES (
                    'legacy-unowned','Historical objective','PROPOSED','MEDIUM','colter',
                    '2026-07-01T00:00:00Z','2026-07-01T00:00:00Z','{"historical":true}'
                )""",
            )
        }

        // The captured script is kept so the identical DDL can be replayed a second time later in
        // the test.
        val (recorder, captured) = newRecorder()
        // The exact schema script sent to SQL Server by the hosted profile.
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // Replays the captured DDL against H2, so the tables queried below come from the hosted
        // script.
        applyCaptured(captured, this)

        // One fixed instant serves as the service clock and every timestamp, so windows of one
        // hour either side of it include all runs written here.
        val at = Instant.parse("2026-11-03T02:08:20Z")
        // Caller for tenant company-hosted-a holding the OWNER role; every tenant-scoped lookup
        // below uses context.tenantId.
        val context = HqAccessContext(
            "company-hosted-a",
            AuthenticatedHuman(
                "founder-hosted", "Test founder", "test-idp", listOf("company-hosted-a"),
                listOf(HumanRole.OWNER), at.plus(1.hours), true, at,
            ),
        )
        // Every canonical executive gets an instance row.
        CanonicalExecutiveCatalogue.roster.forEach { executive ->
            h2.prepareStatement(
                "INSERT INTO executive_instance(id,manifest_version,status,created_at,updated_at) VALUES(?,1,'OBSERVING',?,?)",
            ).use { statement ->
                statement.setString(1, executive.id)
                statement.setString(2, at.toString())
                statement.setString(3, at.toString())
                statement.executeUpdate()
            }
        }

        // The third argument returns h2 itself, so every repository built on db sees the same
        // uncommitted fixture rows.
        val db = Database(h2, Dialect.HOSTED_TSQL, { h2 })
        val operatingRepository = CompanyOperatingRepository(db)
        val coordination = CompanyCoordinationRepository(db)
        // Starts empty and is reassigned later with events read from the runtime source, so
        // registry calls before that point import nothing.
        var governedSourceEvents = emptyList<CompanyOperatingEvent>()

        val source = object : CompanyExecutiveSource {
            // A null caller or LIVE mode yields the current list; a caller asking for SANDBOX gets
            // an empty list.
            override fun events(callerContext: HqAccessContext?, mode: CompanyDataMode) =
                if (callerContext == null || mode == CompanyDataMode.LIVE) governedSourceEvents else emptyList()

            override fun usage(callerContext: HqAccessContext?, mode: CompanyDataMode, since: Instant, until: Instant): List<CompanyExecutiveUsage> {
                // Only a real caller in LIVE mode gets activity: each roster executive then
                // reports 1 run, 3000 input and 900 output tokens, otherwise all counters are
                // zero.
                val live = callerContext != null && mode == CompanyDataMode.LIVE
                return CanonicalExecutiveCatalogue.roster.map { executive ->
                    CompanyExecutiveUsage(
                        "company-hosted-a", executive.id, executive.displayName,
                        runs = if (live) 1 else 0, failures = 0,
                        inputTokens = if (live) 3_000L else 0, outputTokens = if (live) 900L else 0,
                        cacheCreationTokens = 0, cacheReadTokens = 0,
                        costCents = 0, durationMs = null,
                        windowStart = since, windowEnd = until,
                    )
                }
            }
        }
        // The clock lambda pins every timestamp the service writes to at.
        val service = CompanyOperatingSystemService(
            operatingRepository, coordination, ExecutiveRepository(db), source, clock = { at },
        )

        val objective = service.createObjective(
            context, CompanyDataMode.LIVE, "hosted-one", "Hosted objective",
            "Bounded test coordination", "Verify durable company evidence", "REVENUE",
            setOf("TECHNOLOGY", "SECURITY"), listOf("test:hosted-schema"),
        )
        // Reading back by id and tenant must return an object equal to the one created.
        assertEquals(objective, coordination.loadObjectiveForTenant(objective.objectiveId, context.tenantId))
        // Upserting with a changed title rewrites the stored row rather than adding another.
        coordination.upsertObjective(objective.copy(title = "Updated hosted objective"))
        assertEquals("Updated hosted objective", coordination.loadObjectiveForTenant(objective.objectiveId, context.tenantId)?.title)

        // Moving an objective to another tenant is rejected and leaves that tenant empty.
        assertFailsWith<IllegalStateException> {
            // Changing only tenantId on an existing objective id must throw, and the assertion
            // after it confirms nothing was written under company-hosted-b.
            coordination.upsertObjective(objective.copy(tenantId = "company-hosted-b"))
        }
        assertTrue(coordination.listObjectivesForTenant("company-hosted-b").isEmpty())

        val dependency = CompanyOperatingPayload.Dependency(
            "hosted-dependency", "rhys", "axiom", CompanyDependencyKind.BLOCKED_BY,
            "Verify technical feasibility", listOf("test:hosted-schema"),
        )
        // The second call repeats the key hosted-dep and must return an equal event, so a repeated
        // key yields no second stored dependency.
        val appended = service.append(context, CompanyDataMode.LIVE, "hosted-dep", objective.objectiveId, dependency)
        assertEquals(appended, service.append(context, CompanyDataMode.LIVE, "hosted-dep", objective.objectiveId, dependency))
        service.append(
            context, CompanyDataMode.LIVE, "hosted-dep-resolved", objective.objectiveId,
            dependency.copy(resolved = true),
        )
        // Events come back oldest first: the unresolved dependency, then the resolved copy
        // appended under a new key.
        val persistedEvents = operatingRepository.events(context.tenantId, CompanyDataMode.LIVE)
        assertEquals(listOf(dependency, dependency.copy(resolved = true)), persistedEvents.map { it.payload })

        // Paging runs newest first: with two events and limit 1, the first page holds the resolved
        // event and its continuation cursor leads to the original dependency.
        val (newestPage, continuation) = operatingRepository.eventPage(
            context.tenantId, CompanyDataMode.LIVE, objective.objectiveId, cursor = null, limit = 1,
        )
        assertEquals(listOf(persistedEvents.last()), newestPage)
        assertEquals(
            listOf(persistedEvents.first()),
            operatingRepository.eventPage(
                context.tenantId, CompanyDataMode.LIVE, objective.objectiveId, cursor = assertNotNull(continuation), limit = 1,
            ).first,
        )
        // Paging, full reads and other modes are all scoped, so another tenant or SANDBOX sees
        // nothing.
        assertTrue(operatingRepository.eventPage("company-hosted-b", CompanyDataMode.LIVE, null, null, 1).first.isEmpty())
        assertTrue(operatingRepository.events(context.tenantId, CompanyDataMode.SANDBOX).isEmpty())
        assertTrue(operatingRepository.events("company-hosted-b", CompanyDataMode.LIVE).isEmpty())

        // governedSourceEvents is still empty here, so this registry call imports no events.
        assertEquals(9, service.registry(context).size)
        val usageRuns = operatingRepository.runs(
            context.tenantId, CompanyDataMode.LIVE,
            since = at.minus(1.hours), until = at.plus(1.hours),
        )
        // Five runs are recorded; the assertions below pin three as EVENT_APPEND, the duplicate
        // append included, and one as OBJECTIVE_CREATE, all by the caller with outcome SUCCESS.
        assertEquals(5, usageRuns.size)
        assertTrue(usageRuns.all { it.actorId == context.human.userId && it.outcome == "SUCCESS" })
        // The objective's correlation id flows into every appended event and into the append runs.
        assertEquals(objective.correlationId, appended.correlationId)
        assertTrue(persistedEvents.all { it.correlationId == objective.correlationId })
        assertEquals(
            3, usageRuns.count { it.operation == "EVENT_APPEND" && it.correlationId == appended.correlationId },
        )
        assertEquals(
            objective.objectiveId,
            usageRuns.single { it.operation == "OBJECTIVE_CREATE" }.objectiveId,
        )

        // Reapplying the same hosted DDL must be idempotent and keep existing data.
        applyCaptured(captured, this)
        // A fresh repository after the replay must read back identical events, runs and title,
        // showing the rerun DDL dropped nothing.
        assertEquals(persistedEvents, CompanyOperatingRepository(db).events(context.tenantId, CompanyDataMode.LIVE))
        assertEquals(usageRuns, operatingRepository.runs(context.tenantId, CompanyDataMode.LIVE, since = at.minus(1.hours), until = at.plus(1.hours)))
        assertEquals("Updated hosted objective", coordination.loadObjectiveForTenant(objective.objectiveId, context.tenantId)?.title)

        // A native executive run whose payload stays opaque.
        h2.prepareStatement(
            "INSERT INTO axiom_executive_run(id,tenant_id,data_classification,status,created_at,updated_at,payload_json) " +
                "VALUES('hosted-native-run',?,'LIVE','COMPLETED',?,?,'opaque legacy hosted record')",
        ).use { statement ->
            statement.setString(1, context.tenantId)
            statement.setString(2, at.toString())
            statement.setString(3, at.toString())
            statement.executeUpdate()
        }

        // Usage must not invoke any executive; each stub fails if called.
        val unusedStubs = RuntimeCompanyExecutiveSource(
            db, rhys = { error("Usage must not execute RHYS") }, juno = { error("Usage must not execute JUNO") },
            orion = { error("Usage must not execute ORION") }, soren = { error("Usage must not execute SOREN") },
            axiom = { error("Usage must not execute AXIOM") }, dispatch = { error("Usage must not read growth state") },
        )
        // The stubs throw if invoked, so a usage result proves it was computed from stored rows
        // alone.
        val runtimeUsage = unusedStubs.usage(context, CompanyDataMode.LIVE, since = at.minus(1.hours), until = at.plus(1.hours))
        assertEquals(5, runtimeUsage.size)
        // The axiom entry counts the single native run, has no duration and cites the run through
        // an evidence ref built from its id.
        val axiomUsage = runtimeUsage.single { it.executiveId == "axiom" }
        assertEquals(1, axiomUsage.runs)
        assertNull(axiomUsage.durationMs)
        assertEquals(listOf("axiom://runs/hosted-native-run"), axiomUsage.evidenceRefs)
        // The other routes show zero runs because their native rows are only inserted after this
        // read.
        assertTrue(runtimeUsage.filter { it.executiveId != "axiom" }.all { it.runs == 0 })

        // Native records for the other two executive routes.
        listOf(
            listOf("soren_security_finding", "finding_id", "hosted-finding", "OPEN"),
            listOf("axiom_executive_handoff", "id", "ax-soren-intake-hosted-finding", "VERIFIED_BY_SOREN"),
        ).forEach { (table, keyColumn, recordId, statusValue) ->
            val modeColumn = if (table == "soren_security_finding") "data_mode" else "data_classification"
            // The finding table names its mode column data_mode while the handoff table uses
            // data_classification, hence the modeColumn switch above.
            h2.prepareStatement(
                "INSERT INTO $table($keyColumn,tenant_id,$modeColumn,status,created_at,updated_at,payload_json) " +
                    "VALUES(?,?,'LIVE',?,?,?,'opaque native hosted fixture')",
            ).use { statement ->
                statement.setString(1, recordId)
                statement.setString(2, context.tenantId)
                statement.setString(3, statusValue)
                statement.setString(4, at.toString())
                statement.setString(5, at.toString())
                statement.executeUpdate()
            }
        }

        // Events from the source are imported once, even when read again.
        governedSourceEvents = unusedStubs.events(context, CompanyDataMode.LIVE)
        assertEquals(2, governedSourceEvents.size)
        assertEquals(
            1, governedSourceEvents.count { it.payload is CompanyOperatingPayload.Conflict },
        )
        // This registry call pulls the source events into the operating log, growing it by exactly
        // their count.
        service.registry(context)
        val afterConflicts = operatingRepository.events(context.tenantId, CompanyDataMode.LIVE)
        assertEquals(
            persistedEvents.size + governedSourceEvents.size,
            afterConflicts.size,
        )
        // Imported events are attributed to the calling human, not to an executive.
        assertTrue(afterConflicts.takeLast(2).all { it.actorId == context.human.userId })
        // A second registry call must not import the source events again.
        service.registry(context)
        assertEquals(afterConflicts, operatingRepository.events(context.tenantId, CompanyDataMode.LIVE))

        // The legacy row keeps a null tenant and its original JSON.
        h2.createStatement().use { statement ->
            statement.executeQuery(
                "SELECT tenant_id,objective_json FROM company_objective WHERE objective_id='legacy-unowned'",
            ).use { result ->
                assertTrue(result.next())
                // The migration added tenant_id without backfilling it, so the legacy row reads
                // null there.
                assertNull(result.getString(1))
                assertEquals("{\"historical\":true}", result.getString(2))
            }
        }
    }

}
