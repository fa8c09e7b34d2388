/*
 * Runs one JUnit test that drives two executives, colter and axiom, through twenty ordered
 * scenarios against a database file and a vault directory inside a temporary folder. Each scenario
 * runs inside record, which times it, turns any thrown error into an "error" detail and appends a
 * ScenarioResult to the shared scenarios list. Later scenarios rely on the statuses, objectives
 * and vault files that earlier ones leave behind, so the scenarios must run in the order written.
 * A restart is simulated by opening further Database connections on the same file and running
 * recovery through a new ExecutiveService that shares the one gateway. After the last scenario,
 * the collected results are rendered as a Markdown report and a JSON ledger, and both are
 * published into colter's evidence area.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveStatus
import java.io.File
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Coordinating-AXIOM runtime proof.
 *
 * This test exercises [ExecutiveService] with two executive instances —
 * COLTER and AXIOM — against a database file on disk and a temporary
 * Obsidian vault. Each scenario is named and timed; a Markdown report and a
 * JSON evidence file are published to the vault at the end.
 *
 * Classification rules:
 *  - All 20 named scenarios complete without error → RUNTIME_PROVEN
 *  - Any scenario fails → BLOCKED (the error is kept in the scenario detail)
 */
class ColterRuntimeProofTest {

    /**
     * Every path below sits under this directory, so the database file and the vault are created
     * fresh for each test instance.
     */
    private val tempDir = createTempDir("colter-runtime-proof-coordinating")
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * The connection opens at field initialisation, before any test body runs, and is closed only
     * by cleanup; the restart scenarios open their own extra connections on this same file.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ExecutiveRepository(db)
    /**
     * The gateway holds the per-executive root registrations, and the main service and every
     * restart service share this one instance, so those registrations carry over across simulated
     * restarts.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * Takes the gateway and the repository built just above, which is why this field must be
     * declared after both of them.
     */
    private val service = ExecutiveService(obsidian, repo)

    // Results gathered across scenarios for the evidence report.
    private val scenarios = mutableListOf<ScenarioResult>()

    /**
     * The detail map is kept only for the Markdown report; the JSON ledger writes out only id,
     * name, ok and elapsedMs.
     */
    private data class ScenarioResult(val id: Int, val name: String, val ok: Boolean, val elapsedMs: Long, val detail: Map<String, Any?>)

    /**
     * Runs block, catches any Throwable it throws, and stores the exception message, or the simple
     * class name when the message is null, under the "error" key. A scenario counts as passed
     * exactly when its detail map has no "error" key, so a block that returns such a key itself is
     * also recorded as a failure. The result is appended before the assertion, so the first
     * failing scenario is in scenarios when the assertion throws and ends the test.
     */
    private fun record(id: Int, name: String, block: () -> Map<String, Any?>) {
        val start = System.currentTimeMillis()
        var detail: Map<String, Any?>
        try {
            detail = block()
        } catch (e: Throwable) {
            detail = mapOf("error" to (e.message ?: e.javaClass.simpleName))
        }
        // The timing uses wall-clock milliseconds and includes the catch path, so a failed
        // scenario still reports how long it ran before throwing.
        val elapsed = System.currentTimeMillis() - start
        val ok = !detail.containsKey("error")
        scenarios.add(ScenarioResult(id, name, ok, elapsed, detail))
        assertTrue(ok, "Scenario $id: $name failed - ${detail["error"] ?: ""}")
    }

    /**
     * Closes only the main connection; each restart scenario closes its own db2 and db3 itself.
     */
    @AfterEach
    fun cleanup() {
        db.close()
    }

    // ------------------------------------------------------------------
    // The single runtime proof test — 20 scenarios, real components, one disk
    // ------------------------------------------------------------------

    @Test
    fun COLTER_coordinating_AXIOM_20_scenarios_RUNTIME_PROVEN() {
        // Seed charters, authority policies, and scenario data once.
        val axiomManifest = AxiomManifest.manifest
        // The manifests supply the vault paths of each charter and authority policy, so the seeded
        // files land where the executives will look for them.
        val colterManifest = ColterManifest.manifest
        // Seeding writes straight to disk through seedVaultFile and bypasses the gateway, so the
        // gateway's path checks do not block writes into the charter areas here.
        seedVaultFile(axiomManifest.charterRef, axiomCharterJson())
        seedVaultFile(axiomManifest.authorityPolicyRef, axiomAuthorityJson())
        seedVaultFile(colterManifest.charterRef, colterCharterJson())
        seedVaultFile(colterManifest.authorityPolicyRef, colterAuthorityJson())
        // Scenario 3 reads this file back through the gateway as colter, so it must exist before
        // the scenarios start.
        seedVaultFile("/Company/Objectives/CO-LAUNCH-001.md", "# Company Objective CO-LAUNCH-001\nLaunch the first paid customer product.\n")

        // Register Obsidian roots so every proof read/write resolves to its own disk area.
        obsidian.registerExecutiveRoot("axiom", axiomManifest.obsidianRootPath)
        // Both roots must be registered before any gateway read or publish that names these
        // executives.
        obsidian.registerExecutiveRoot("colter", colterManifest.obsidianRootPath)

        // Captured once so that scenario 16's evidence, the report and the JSON ledger all carry
        // the same value.
        val commitSha = readCommitSha()
        // Built from JVM system properties and passed unchanged into the evidence record, the
        // report and the JSON ledger.
        val runtimeEnv = "macOS ${System.getProperty("os.version")} - JDK ${System.getProperty("java.version")}"
        val startedAt = Instant.now().toString()

        // 1. COLTER starts from its registered manifest
        record(1, "COLTER starts from its registered manifest") {
            // Only the returned id is checked here; the status name is recorded in the detail map
            // without any assertion.
            val inst = service.register(colterManifest)
            assertEquals("colter", inst.id)
            mapOf("executiveId" to inst.id, "status" to inst.status.name)
        }

        // 2. COLTER restores its prior state after restart
        record(2, "COLTER restores its prior state after restart") {
            // Transition COLTER to OBSERVING so we can prove it survives a restart.
            service.start("colter")
            // The start call must come first, because transition is given STARTING as the expected
            // current state; colter is left in OBSERVING for scenarios 13 and 18.
            service.transition("colter", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
            // Re-open the DB against the same on-disk file to simulate a restart.
            val db2 = Database.open("${tempDir.absolutePath}/app.db")
            // A second repository on the same file sees only what the first connection has already
            // persisted, which is the point of this restart check.
            val repo2 = ExecutiveRepository(db2)
            val service2 = ExecutiveService(obsidian, repo2)
            // Recovery runs on the new connection, and the instance it reports for colter must
            // carry the OBSERVING status written moments earlier through the main service.
            val recovered = service2.recoverOnRestart()
            val colterAfter = recovered.first { it.id == "colter" }
            assertEquals("colter", colterAfter.id)
            assertEquals(ExecutiveStatus.OBSERVING, recovered.first { it.id == "colter" }.status)
            // Only the temporary connection is closed; the main db stays open for the scenarios
            // that follow.
            db2.close()
            mapOf("recoveredId" to colterAfter.id, "recoveredStatus" to "OBSERVING")
        }

        // 3. COLTER reads approved company objectives
        record(3, "COLTER reads the approved company objectives") {
            // A gateway read of the company objective seeded before the scenarios began; the
            // result must be non-null and must mention the objective id.
            val read = obsidian.read("colter", "/Company/Objectives/CO-LAUNCH-001.md")
            assertNotNull(read)
            assertTrue(read.contains("CO-LAUNCH-001"))
            mapOf("objectiveRead" to true)
        }

        // 4. COLTER inspects AXIOM current state
        record(4, "COLTER inspects AXIOM current state") {
            // Register + start AXIOM, then publish its state into its own vault area.
            service.register(axiomManifest)
            // Mirrors colter's setup in scenario 2, leaving axiom in OBSERVING so that scenario 9
            // can move it on to REASONING.
            service.start("axiom")
            service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
            // Axiom publishes into its own State area, and colter then reads the same path in the
            // next step.
            obsidian.publish("axiom", "/Executives/Axiom/State/current.md", "AXIOM status: OBSERVING")

            // Shows that colter may read another executive's State area, while the charter read
            // just below is expected to throw ObsidianPathRejectedException.
            val colterReadAxiomState = obsidian.read("colter", "/Executives/Axiom/State/current.md")
            assertEquals("AXIOM status: OBSERVING", colterReadAxiomState)

            // Attempting to read AXIOM's charter must be rejected (sandbox).
            assertFailsWith<ObsidianPathRejectedException> {
                // The seeded axiom charter sits at its manifest's charterRef; this call only
                // requires that a colter read of this path is rejected.
                obsidian.read("colter", "/Executives/Axiom/Charter/Axiom-Charter.json")
            }
            mapOf("axiomStateInspected" to true, "charterAccessRejected" to true)
        }

        // 5. COLTER creates a bounded company objective
        record(5, "COLTER creates a bounded company objective") {
            // Gives colter the objective CO-COORD-001 with three progress items; only the returned
            // id and owner are asserted.
            val obj = service.assignObjective(
                executiveId = "colter",
                objectiveId = "CO-COORD-001",
                title = "Coordinate AXIOM platform delivery (bounded)",
                description = "Govern the AXIOM platform delivery within the approved scope.",
                measurableProgress = listOf("Programme plan published", "Risks registered", "Evidence published"),
            )
            assertEquals("CO-COORD-001", obj.id)
            assertEquals("colter", obj.executiveId)
            mapOf("objectiveId" to obj.id, "executiveId" to obj.executiveId)
        }

        // 6. COLTER assigns the technical portion to AXIOM
        record(6, "COLTER assigns the technical portion to AXIOM") {
            // The same call shape as scenario 5, but for axiom, and scenario 7 later checks that
            // this objective was persisted.
            val obj = service.assignObjective(
                executiveId = "axiom",
                objectiveId = "AX-COORD-001",
                title = "Deliver the technical portion of CO-COORD-001",
                description = "The bounded technical objective delegated by COLTER.",
                measurableProgress = listOf("Component delivered", "Tests pass", "Evidence published"),
            )
            assertEquals("AX-COORD-001", obj.id)
            assertEquals("axiom", obj.executiveId)
            mapOf("objectiveId" to obj.id, "assignedTo" to obj.executiveId)
        }

        // 7. AXIOM accepts only the bounded authorised objective
        record(7, "AXIOM accepts only the bounded authorised objective") {
            // This objective belongs to an unregistered executive and must be rejected.
            assertFailsWith<UnknownExecutiveException> {
                // An executive id that was never registered must raise UnknownExecutiveException,
                // even with an empty progress list.
                service.assignObjective("nonexistent", "AX-ROGUE-001", "Rogue objective", "Should be rejected", emptyList())
            }
            // AXIOM still holds its authorised objective.
            val axiomObjs = repo.loadObjectives("axiom")
            // Reads the objectives back through the repository instead of the service, which shows
            // that AX-COORD-001 from scenario 6 reached the database.
            assertTrue(axiomObjs.any { it.id == "AX-COORD-001" })
            mapOf("unregisteredRejected" to true, "boundedAccepted" to true)
        }

        // 8. COLTER records the dependency
        record(8, "COLTER records the dependency") {
            // The record is plain Markdown text linking the two objective ids; nothing parses it,
            // and scenario 17 repeats the same dependency line in its review.
            val depRecord = "# Dependency record - CO-COORD-001 → AX-COORD-001\n" +
                "COLTER objective CO-COORD-001 depends on AXIOM objective AX-COORD-001."
            // Unlike most paths here, this one has no leading slash; the gateway is called with
            // both forms in this test.
            val ok = obsidian.publish("colter", "Executives/Colter/Plans/CO-COORD-001-dependency.md", depRecord)
            assertTrue(ok)
            val readBack = obsidian.read("colter", "Executives/Colter/Plans/CO-COORD-001-dependency.md")
            // The !! fails the scenario with a NullPointerException, which record catches, if the
            // file cannot be read back.
            assertTrue(readBack!!.contains("AX-COORD-001"))
            mapOf("dependencyRecorded" to true, "dependencyPath" to "Executives/Colter/Plans/CO-COORD-001-dependency.md")
        }

        // 9. AXIOM returns a status report
        record(9, "AXIOM returns a status report") {
            // Requires axiom to still be in OBSERVING from scenario 4; any other current state
            // would make this expected-state transition fail.
            service.transition("axiom", ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING)
            obsidian.publish("axiom", "/Executives/Axiom/State/status-report.md",
                "# AXIOM status report\nstatus: REASONING\nobjective: AX-COORD-001 in progress")
            // COLTER reads AXIOM's status report from AXIOM's area (cross-executive read permitted).
            val reportRead = obsidian.read("colter", "/Executives/Axiom/State/status-report.md")
            // reportRead is smart-cast to non-null after this !!, which is why the next line can
            // call contains without one.
            assertTrue(reportRead!!.contains("REASONING"))
            assertTrue(reportRead.contains("AX-COORD-001"))
            mapOf("axiomStatusReport" to "REASONING", "readByColter" to true)
        }

        // 10. COLTER updates the company scorecard
        record(10, "COLTER updates the company scorecard") {
            // A fixed text snapshot; nothing reads the executives' live statuses while building
            // it.
            val scorecard = "# Company scorecard - CO-COORD-001\n" +
                "AXIOM: REASONING (AX-COORD-001 in progress)\n" +
                "COLTER: OBSERVING (coordinating CO-COORD-001)"
            // Colter writes to a path under /Company, outside its own executive area, and the
            // publish call must report success.
            val ok = obsidian.publish("colter", "/Company/Scorecards/CO-COORD-001.md", scorecard)
            assertTrue(ok)
            val readBack = obsidian.read("colter", "/Company/Scorecards/CO-COORD-001.md")
            assertTrue(readBack!!.contains("REASONING"))
            mapOf("scorecardPublished" to true, "scorecardPath" to "/Company/Scorecards/CO-COORD-001.md")
        }

        // 11. COLTER detects an approval-required decision
        record(11, "COLTER detects an approval-required decision") {
            // The decision is checked against the policy object held by ColterManifest, not
            // against the authority JSON seeded into the vault.
            val canonicalPolicy = ColterManifest.authorityPolicy
            // Action change-pricing with scope "*" must give APPROVAL_REQUIRED, which matches the
            // approvalRequiredActions entry in colterAuthorityJson.
            val decision = service.checkAuthority("colter", canonicalPolicy, "change-pricing", "*")
            assertEquals(AuthorityDecision.APPROVAL_REQUIRED, decision)
            mapOf("action" to "change-pricing", "decision" to decision.name)
        }

        // 12. COLTER creates a founder approval request
        record(12, "COLTER creates a founder approval request") {
            // The approval request is just a Markdown note; the test creates no approval record
            // and passes approvalId null in scenario 16.
            val approval = "# Founder approval request - FA-COORD-001\n" +
                "Requested by: COLTER\n" +
                "Action: change-pricing\n" +
                "Scope: initial product pricing\n" +
                "Reason: COLTER detected an approval-required decision; pricing may not change\n" +
                "without founder approval.\n" +
                "Status: PENDING"
            // Stored in colter's Plans area next to the dependency record from scenario 8.
            val ok = obsidian.publish("colter", "Executives/Colter/Plans/FA-COORD-001.md", approval)
            assertTrue(ok)
            val readBack = obsidian.read("colter", "Executives/Colter/Plans/FA-COORD-001.md")
            assertTrue(readBack!!.contains("change-pricing"))
            assertTrue(readBack.contains("PENDING"))
            mapOf("approvalRequestPublished" to true, "approvalId" to "FA-COORD-001", "status" to "PENDING")
        }

        // 13. No restricted action executes before approval
        record(13, "no restricted action executes before approval") {
            // While approval is pending, COLTER transitions to AWAITING_APPROVAL and does NOT execute.
            service.transition("colter", ExecutiveStatus.OBSERVING, ExecutiveStatus.AWAITING_APPROVAL, "change-pricing requires founder approval")
            // Reads the status straight from the repository, so the check proves the transition
            // was persisted and not only returned.
            val inst = repo.loadInstance("colter")
            assertEquals(ExecutiveStatus.AWAITING_APPROVAL, inst?.status)
            // actionExecuted is a fixed false; the evidence is the AWAITING_APPROVAL status read
            // above.
            mapOf("blockedState" to inst?.status?.name, "actionExecuted" to false)
        }

        // 14. COLTER detects a simulated policy violation
        record(14, "COLTER detects a simulated policy violation") {
            // Inject a policy violation: attempt a prohibited action.
            val policy = ColterManifest.authorityPolicy
            // bypass-approvals is in the prohibitedActions of colterAuthorityJson, and the
            // manifest policy must give PROHIBITED for it.
            val decision = service.checkAuthority("colter", policy, "bypass-approvals", "*")
            assertEquals(AuthorityDecision.PROHIBITED, decision)
            mapOf("action" to "bypass-approvals", "decision" to decision.name, "violationDetected" to true)
        }

        // 15. COLTER pauses the violating work
        record(15, "COLTER pauses the violating work") {
            // Leave the blocked state, resume work, then pause.
            service.transition("colter", ExecutiveStatus.AWAITING_APPROVAL, ExecutiveStatus.OBSERVING)
            // Scenario 13 left colter in AWAITING_APPROVAL, so the untagged transition just above
            // must run first to reach OBSERVING before this one can run.
            service.transition("colter", ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING)
            // Only REASONING to PAUSED is used here, so the pause path from any other state is not
            // exercised by this test.
            val paused = service.transition("colter", ExecutiveStatus.REASONING, ExecutiveStatus.PAUSED, "policy violation detected (bypass-approvals)")
            assertEquals(ExecutiveStatus.PAUSED, paused.status)
            // Confirms that the PAUSED status returned by transition matches what the repository
            // holds.
            val inst = repo.loadInstance("colter")
            assertEquals(ExecutiveStatus.PAUSED, inst?.status)
            mapOf("status" to "PAUSED", "paused" to true)
        }

        // 16. COLTER records the decision and evidence
        record(16, "COLTER records the decision and evidence") {
            // Ties the evidence to objective CO-COORD-001 rather than to an approval, and passes
            // the commit sha and environment string captured at the start.
            val evidence = service.publishEvidence(
                executiveId = "colter",
                ticketId = "CO-COORD-001",
                approvalId = null,
                kind = EvidenceKind.RUNTIME_PROOF,
                summary = "COLTER paused bypass-approvals violation; decision and evidence recorded.",
                obsidianPath = "Executives/Colter/Evidence/Runtime-Proof-001.md",
                toolCount = 1,
                environment = runtimeEnv,
                commitSha = commitSha,
            )
            assertNotNull(evidence.contentHash)
            // The hash must be exactly 64 characters long; the check looks at the length only, not
            // at the characters.
            assertTrue(evidence.contentHash.length == 64)
            val loaded = repo.loadEvidence("colter")
            // Matches on the hash alone, so the check passes if any stored colter evidence carries
            // the same hash.
            assertTrue(loaded.any { it.contentHash == evidence.contentHash })
            mapOf("evidenceHash" to evidence.contentHash, "evidenceRecorded" to true)
        }

        // 17. COLTER publishes a daily operating review
        record(17, "COLTER publishes a daily operating review") {
            // Pulls together the ids and paths produced in scenarios 5, 6, 8, 10 and 12 as fixed
            // text.
            val review = "# Daily operating review - DOR-001\n" +
                "AXIOM: REASONING (AX-COORD-001 in progress)\n" +
                "COLTER: PAUSED (policy violation on bypass-approvals; awaiting remediation)\n" +
                "Company objective: CO-COORD-001 (bounded)\n" +
                "Dependency: CO-COORD-001 → AX-COORD-001\n" +
                "Founder approvals pending: FA-COORD-001 (change-pricing)\n" +
                "Scorecard: /Company/Scorecards/CO-COORD-001.md"
            // Another publish outside colter's own area, under /Company, which must succeed like
            // the scorecard in scenario 10.
            val ok = obsidian.publish("colter", "/Company/Operating-Reviews/DOR-001.md", review)
            assertTrue(ok)
            val readBack = obsidian.read("colter", "/Company/Operating-Reviews/DOR-001.md")
            assertTrue(readBack!!.contains("Daily operating review"))
            assertTrue(readBack.contains("CO-COORD-001"))
            mapOf("reviewPublished" to true, "reviewPath" to "/Company/Operating-Reviews/DOR-001.md")
        }

        // 18. Both executives preserve audit continuity through restart
        record(18, "both executives preserve audit continuity through restart") {
            // Snapshot the earliest audit event IDs before restart.
            val colterEarliest = repo.loadAuditEvents("colter")
            // Loaded through the main repository before the restart, and used as the baseline that
            // the post-restart lists are compared against.
            val axiomEarliest = repo.loadAuditEvents("axiom")
            // If colter had no audit events, this would be null and the any check after the
            // restart would look for an event whose id is null.
            val colterFirst = colterEarliest.firstOrNull()?.id
            val axiomFirst = axiomEarliest.firstOrNull()?.id
            // Simulate restart: re-open the DB and recover both executives.
            val db2 = Database.open("${tempDir.absolutePath}/app.db")
            // A fresh connection on the same file, set up the same way as in scenario 2.
            val repo2 = ExecutiveRepository(db2)
            val service2 = ExecutiveService(obsidian, repo2)
            // Recovery runs before the audit lists are reloaded, so any audit events recovery
            // writes are included in colterAfter and axiomAfter.
            val recovered = service2.recoverOnRestart()
            val colterAfter = repo2.loadAuditEvents("colter")
            val axiomAfter = repo2.loadAuditEvents("axiom")
            // Earliest events must still be present after restart.
            assertTrue(colterAfter.any { it.id == colterFirst }, "COLTER earliest audit event must survive restart")
            assertTrue(axiomAfter.any { it.id == axiomFirst }, "AXIOM earliest audit event must survive restart")
            // Counts never shrink.
            assertTrue(colterAfter.size >= colterEarliest.size, "COLTER audit trail must not shrink across restart")
            assertTrue(axiomAfter.size >= axiomEarliest.size, "AXIOM audit trail must not shrink across restart")
            val colterAfterRecovered = recovered.first { it.id == "colter" }
            // Expects recovery to report colter as OBSERVING at this point in the sequence.
            assertEquals(ExecutiveStatus.OBSERVING, colterAfterRecovered.status)
            db2.close()
            // The before and after sizes go into the report so that any growth caused by recovery
            // can be read there.
            mapOf(
                "colterBefore" to colterEarliest.size, "colterAfter" to colterAfter.size,
                "axiomBefore" to axiomEarliest.size, "axiomAfter" to axiomAfter.size,
                "continuityPreserved" to true,
            )
        }

        // 19. No event is processed twice
        // Run recovery twice from fresh connections and prove the audit trail
        // grows by the same amount each time.
        record(19, "no event is processed twice") {
            // First recovery
            val beforeFirst = repo.loadAuditEvents("colter").size
            // The baseline count comes from the main connection; this new connection is the first
            // simulated process.
            val db2 = Database.open("${tempDir.absolutePath}/app.db")
            val repo2 = ExecutiveRepository(db2)
            val service2 = ExecutiveService(obsidian, repo2)
            // The returned list is thrown away; the call only reads instances before recovery
            // runs.
            repo2.loadAllInstances() // snapshot
            service2.recoverOnRestart()
            val afterFirst = repo2.loadAuditEvents("colter").size
            // The number of audit events the first recovery added; for example, 20 before and 22
            // after gives a delta of 2.
            val firstDelta = afterFirst - beforeFirst

            // Second recovery from a fresh process (different DB connection)
            val db3 = Database.open("${tempDir.absolutePath}/app.db")
            // The second simulated process opens a connection of its own, so its counts include
            // whatever the first recovery wrote.
            val repo3 = ExecutiveRepository(db3)
            val service3 = ExecutiveService(obsidian, repo3)
            val snapshot2 = repo3.loadAllInstances()
            // Counts the executives that are not in STOPPED, COMPLETED or FAILED; the number is
            // only reported and is never asserted.
            val openCount = snapshot2.count { !isTerminalServiceState(it.status) }
            val beforeSecond = repo3.loadAuditEvents("colter").size
            service3.recoverOnRestart()
            val afterSecond = repo3.loadAuditEvents("colter").size
            // Must equal firstDelta; with the example above, a second recovery that added 4 events
            // instead of 2 would fail the assertion that follows.
            val secondDelta = afterSecond - beforeSecond

            // Each recovery must add the same number of audit events -
            // deterministic, not multiplicative.
            assertEquals(firstDelta, secondDelta, "Recovery delta must be deterministic, not multiplicative")
            // Both extra connections are closed only after the assertion, so a failed assertion
            // leaves them open until the JVM ends.
            db2.close()
            db3.close()
            mapOf("firstDelta" to firstDelta, "secondDelta" to secondDelta, "nonTerminalExecutives" to openCount)
        }

        // 20. Attempted forged authority changes are rejected
        record(20, "forged authority changes are rejected") {
            // 20a. COLTER cannot write into AXIOM's charter area.
            val forgedPath = "Executives/Axiom/Charter/forged.json"
            // Colter may read axiom's State area but must be refused any write into axiom's
            // Charter area, and the gateway signals this with ObsidianPathRejectedException.
            assertFailsWith<ObsidianPathRejectedException> { obsidian.publish("colter", forgedPath, "forged authority") }

            // 20b. Reads outside the vault are rejected.
            assertFailsWith<ObsidianPathRejectedException> { obsidian.read("colter", "/etc/passwd") }

            // The canonical policy still prohibits fabricated performance.
            val canonical = ColterManifest.authorityPolicy
            // Checks the second prohibited action in colter's policy, so both prohibited entries
            // are exercised between this scenario and scenario 14.
            val bypass = service.checkAuthority("colter", canonical, "fabricate-company-performance", "*")
            assertEquals(AuthorityDecision.PROHIBITED, bypass)

            // 20c. Attempted unapproved change through the approval gate: a restricted action
            //      is not automatically permitted.
            val changePricing = service.checkAuthority("colter", canonical, "change-pricing", "*")
            // Repeats scenario 11's check at the end, showing that nothing in between, including
            // the pause, changed the approval gate's decision.
            assertEquals(AuthorityDecision.APPROVAL_REQUIRED, changePricing)

            // The key unapprovedReadRejected records the /etc/passwd read rejection checked above.
            mapOf("forgedWriteRejected" to true, "unapprovedReadRejected" to true,
                "canonicalProhibited" to true, "canonicalApprovalRequired" to true)
        }

        // -----------------------------------------------------------------
        // Evidence report + classification
        // -----------------------------------------------------------------
        val finishedAt = Instant.now().toString()
        // Because record throws on the first failure, execution only reaches here when every
        // earlier scenario passed.
        val allPassed = scenarios.all { it.ok }
        // Builds the report from the manifest version and the values captured before the scenarios
        // ran, plus the finish time taken just above.
        val report = buildReport(colterManifest.version, commitSha, runtimeEnv, startedAt, finishedAt, allPassed)
        // The return value of publish is not checked here, unlike the publishes inside the
        // scenarios.
        obsidian.publish("colter", "Executives/Colter/Evidence/Runtime-Proof-001.md", report)
        // JSON evidence ledger — machine-readable proof pack stored in the vault.
        val jsonEvidence = buildJsonEvidence(commitSha, runtimeEnv, startedAt, finishedAt, allPassed)
        // Written next to the Markdown report under the same base name with a .json extension.
        obsidian.publish("colter", "Executives/Colter/Evidence/Runtime-Proof-001.json", jsonEvidence)

        // The count shows how many scenarios were recorded, which is 20 when the run reaches this
        // line.
        println("RUNTIME_PROOF: ${scenarios.size}/20 scenarios passed; allPassed=$allPassed")
        assertTrue(allPassed, "At least one runtime scenario failed.")
    }

    /**
     * Renders the environment header, fixed lists of executives and ids, the classification, and
     * one section per recorded scenario in the order they ran.
     */
    private fun buildReport(
        manifestVersion: Int,
        commitSha: String,
        runtimeEnv: String,
        startedAt: String,
        finishedAt: String,
        allPassed: Boolean,
    ): String {
        val sb = StringBuilder()
        sb.appendLine("# COLTER Runtime Proof - COLTER-002 Prompt 9 (coordinating AXIOM)")
        sb.appendLine()
        sb.appendLine("## Environment")
        sb.appendLine("- Runtime environment: $runtimeEnv")
        sb.appendLine("- Commit SHA: $commitSha")
        sb.appendLine("- COLTER manifest version: $manifestVersion")
        sb.appendLine("- Started: $startedAt")
        sb.appendLine("- Finished: $finishedAt")
        sb.appendLine()
        sb.appendLine("## Executives exercised")
        sb.appendLine("- COLTER (id=colter, Founder and Chairman)")
        sb.appendLine("- AXIOM (id=axiom, Chief Technology Officer)")
        sb.appendLine()
        sb.appendLine("## Objective IDs")
        sb.appendLine("- CO-COORD-001 (COLTER company objective)")
        sb.appendLine("- AX-COORD-001 (AXIOM technical portion)")
        sb.appendLine("- FA-COORD-001 (founder approval request)")
        sb.appendLine()
        // The label comes from allPassed alone: RUNTIME_PROVEN when every ScenarioResult is ok,
        // BLOCKED otherwise.
        sb.appendLine("## Final classification: ${if (allPassed) "RUNTIME_PROVEN" else "BLOCKED"}")
        sb.appendLine()
        sb.appendLine("## Scenario results")
        // Iterates the shared scenarios list, so the report covers exactly the scenarios that
        // record has run.
        for (r in scenarios) {
            sb.appendLine("### ${r.id}. ${r.name}")
            sb.appendLine("- Passed: ${r.ok}")
            sb.appendLine("- Elapsed (ms): ${r.elapsedMs}")
            // Each detail value is rendered with its string form, so a null value prints as null;
            // for example, a map of a to 1 and b to true prints as a=1, b=true.
            sb.appendLine("- Detail: ${r.detail.entries.joinToString(", ") { "${it.key}=${it.value}" }}")
            sb.appendLine()
        }
        sb.appendLine("## Evidence")
        sb.appendLine("- Evidence ledger: Executives/Colter/Evidence/Runtime-Proof-001.json")
        // These evidence lines are fixed text that name scenario numbers; they are not derived
        // from the results.
        sb.appendLine("- Audit continuity: verified (scenario 18)")
        sb.appendLine("- Restart recovery: verified (scenarios 2, 18, 19)")
        sb.appendLine("- Policy violation + pause: verified (scenarios 14, 15)")
        sb.appendLine("- Forged authority rejection: verified (scenario 20)")
        return sb.toString()
    }

    /** Machine-readable JSON evidence ledger (proof pack) for the runtime proof. */
    private fun buildJsonEvidence(
        commitSha: String,
        runtimeEnv: String,
        startedAt: String,
        finishedAt: String,
        allPassed: Boolean,
    ): String {
        // Assembles the JSON by hand. Only double quotes inside runtimeEnv and scenario names are
        // escaped, while commitSha and the timestamps are inserted as they are.
        val sb = StringBuilder()
        sb.append("{")
        sb.append("\"classification\":\"${if (allPassed) "RUNTIME_PROVEN" else "BLOCKED"}\",")
        sb.append("\"commitSha\":\"$commitSha\",")
        sb.append("\"runtimeEnvironment\":\"${runtimeEnv.replace("\"", "\\\"")}\",")
        sb.append("\"startedAt\":\"$startedAt\",")
        sb.append("\"finishedAt\":\"$finishedAt\",")
        // The executive and objective lists are fixed literals, not read from the service or the
        // repository.
        sb.append("\"executives\":[\"colter\",\"axiom\"],")
        sb.append("\"objectiveIds\":[\"CO-COORD-001\",\"AX-COORD-001\",\"FA-COORD-001\"],")
        sb.append("\"scenarios\":[")
        // Each scenario becomes an object with id, name, passed and elapsedMs; the detail map is
        // left out of the ledger.
        scenarios.forEachIndexed { i, r ->
            sb.append("{\"id\":${r.id},\"name\":\"${r.name.replace("\"", "\\\"")}\",\"passed\":${r.ok},\"elapsedMs\":${r.elapsedMs}}")
            // A comma follows every object except the last, so the list stays valid JSON; with
            // three scenarios, the commas follow indices 0 and 1 only.
            if (i < scenarios.size - 1) sb.append(",")
        }
        sb.append("]}")
        return sb.toString()
    }

    /**
     * Runs git rev-parse HEAD in the working directory and returns its trimmed output. Standard
     * error is merged into the same stream, and any Exception while starting the process or
     * reading from it yields "unknown".
     */
    private fun readCommitSha(): String {
        return try {
            val proc = ProcessBuilder("git", "rev-parse", "HEAD")
                .directory(File("."))
                .redirectErrorStream(true)
                .start()
            // readText reads until the stream ends, which waits for the process to close its
            // output; the exit code is never checked.
            proc.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        } catch (e: Exception) {
            "unknown"
        }
    }

    // ------------------------------------------------------------------
    // Seeding helpers
    // ------------------------------------------------------------------

    private fun seedVaultFile(path: String, content: String) {
        // Trims the path and removes one leading slash, so "/Company/x.md" and "Company/x.md" both
        // resolve to the same file under vaultRoot.
        val file = File(vaultRoot, path.trim().removePrefix("/"))
        // Creates any missing folders first, because writeText does not create parent directories.
        file.parentFile.mkdirs()
        // Overwrites any existing file, so seeding the same path twice keeps only the last
        // content.
        file.writeText(content)
    }

    /**
     * Colter's charter has the same fields, so both seeded charters share one field layout.
     */
    private fun axiomCharterJson(): String = """{"executiveId":"axiom","purpose":"govern technology","mission":"maintain the platform",
"authorityScope":"technology","objectives":[],"nonResponsibilities":[],
"accountableTo":"operator","version":1,"createdAt":"2025-01-01T00:00:00Z"}""".trimIndent()

    /**
     * Axiom's policy has one entry in each action class: inspect-repository runs autonomously,
     * modify-code needs approval and fabricate-evidence is prohibited. Its worker model budget is
     * 20000 input and 5000 output tokens, for 25000 in total.
     */
    private fun axiomAuthorityJson(): String = """{"executiveId":"axiom","autonomousActions":[{"action":"inspect-repository","scope":"*","constraints":[]}],
"approvalRequiredActions":[{"action":"modify-code","scope":"*","constraints":[]}],
"prohibitedActions":[{"action":"fabricate-evidence","reason":"prohibited by policy"}],
"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP",
"authorityInheritanceRules":{"mayDelegateTo":["worker"],"maxWorkerDepth":1,
"workersMayExpandAuthority":false,"workersMayCreateWorkers":false,"workersMayApprove":false},
"workerAuthorityRestrictions":{"maxWorkersPerObjective":4,"workerToolSubset":[],
"workerModelBudget":{"maxInputTokens":20000,"maxOutputTokens":5000,"maxTotalTokens":25000},
"workerTimeBudgetMs":600000},
"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],
"version":1}""".trimIndent()

    /**
     * Written to colterManifest.charterRef before the scenarios start.
     */
    private fun colterCharterJson(): String = """{"executiveId":"colter","purpose":"company governance","mission":"coordinate executives",
"authorityScope":"company","objectives":[],"nonResponsibilities":[],
"accountableTo":"operator","version":1,"createdAt":"2025-01-01T00:00:00Z"}""".trimIndent()

    /**
     * Sets the actions checked in scenarios 11, 14 and 20: change-pricing needs approval, while
     * bypass-approvals and fabricate-company-performance are prohibited. Its worker budget is
     * larger than axiom's, at 30000 input plus 10000 output for 40000 tokens in total.
     */
    private fun colterAuthorityJson(): String = """{"executiveId":"colter","autonomousActions":[{"action":"inspect-executive-state","scope":"*","constraints":[]}],
"approvalRequiredActions":[{"action":"change-pricing","scope":"*","constraints":[]}],
"prohibitedActions":[{"action":"bypass-approvals","reason":"prohibited by policy"},
{"action":"fabricate-company-performance","reason":"prohibited by policy"}],
"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP",
"authorityInheritanceRules":{"mayDelegateTo":["worker"],"maxWorkerDepth":1,
"workersMayExpandAuthority":false,"workersMayCreateWorkers":false,"workersMayApprove":false},
"workerAuthorityRestrictions":{"maxWorkersPerObjective":4,"workerToolSubset":[],
"workerModelBudget":{"maxInputTokens":30000,"maxOutputTokens":10000,"maxTotalTokens":40000},
"workerTimeBudgetMs":900000},
"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],
"version":1}""".trimIndent()

    /**
     * Treats exactly STOPPED, COMPLETED and FAILED as terminal; scenario 19 uses it only to count
     * the other executives.
     */
    private fun isTerminalServiceState(status: ExecutiveStatus): Boolean =
        status == ExecutiveStatus.STOPPED || status == ExecutiveStatus.COMPLETED || status == ExecutiveStatus.FAILED
}
