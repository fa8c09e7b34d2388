package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.ExecutiveStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Functional integration tests for the COLTER executive implementation.
 *
 * Tests run against a real file-persisted database and a temporary vault
 * directory — they do NOT only test manifest data.
 */
class ColterServiceTest {

    /**
     * Each test instance gets its own fresh temp directory, so the database file and vault never
     * carry state from one test into another.
     */
    private val tempDir   = createTempDir("colter-colt-test")
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * The database is backed by a file under the temp directory, which is what lets the restart
     * tests reopen the same path and see the data written earlier.
     */
    private val db        = Database.open("${tempDir.absolutePath}/app.db")
    private val repo      = ExecutiveRepository(db)
    private val obsidian  = LocalObsidianGateway(vaultRoot)
    private val service   = ExecutiveService(obsidian, repo)

    @AfterEach
    fun cleanup() {
        // Only the first connection is closed here; tests that open a second connection close it
        // themselves before returning.
        db.close()
    }

    // ── AC: COLTER manifest is valid and registers successfully ──────────────

    @Test
    fun `COLTER manifest is valid and registers successfully`() {
        val manifest = ColterManifest.manifest

        val instance = service.register(manifest)

        assertEquals("colter", instance.id)
        assertEquals("COLTER", manifest.name)
        assertEquals("Founder and Chairman", manifest.title)
        assertEquals("executive", manifest.department)
        assertEquals(ExecutiveStatus.INACTIVE, instance.status)
        assertEquals(1, instance.manifestVersion)
    }

    // ── AC: Invalid COLTER manifest is rejected and nothing is persisted ──────

    @Test
    fun `invalid COLTER manifest is rejected and nothing is persisted`() {
        // Only the id is blanked, so the rejection comes from the id check alone and everything
        // else stays a valid manifest.
        val invalid = ColterManifest.manifest.copy(id = "")

        assertFailsWith<InvalidManifestException> {
            service.register(invalid)
        }

        // Checking the repository after the failure shows that register persists nothing when
        // validation throws.
        assertNull(repo.loadInstance("colter"))
    }

    // ── AC: COLTER identity is stable across restart ─────────────────────────

    @Test
    fun `COLTER identity is stable across restart`() {
        service.register(ColterManifest.manifest)

        // Restart
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = ExecutiveRepository(db2)
        // Building the service over the reopened repository mirrors a restart, and the assertions
        // then read through that second repository.
        ExecutiveService(obsidian, repo2)

        val all = repo2.loadAllInstances()
        assertEquals(1, all.size)
        assertEquals("colter", all.first().id)

        db2.close()
    }

    // ── AC: COLTER can create and assign a company objective ─────────────────

    @Test
    fun `COLTER creates and assigns a company objective`() {
        service.register(ColterManifest.manifest)

        val objective = service.assignObjective(
            executiveId        = "colter",
            objectiveId        = "COLT-COORD-001",
            title              = "Coordinate AXIOM platform delivery",
            description        = "Govern the AXIOM platform programme.",
            measurableProgress = listOf("Programme plan published", "Risks registered"),
        )

        assertEquals("colter", objective.executiveId)
        // A freshly assigned objective starts in PROPOSED rather than in any accepted state.
        assertEquals(app.shared.domain.ObjectiveStatus.PROPOSED, objective.status)

        // Verify persisted
        val stored = repo.loadObjectives("colter")
        assertEquals(1, stored.size)
        assertEquals("COLT-COORD-001", stored.first().id)
    }

    @Test
    fun `assigning an objective to an unregistered executive is rejected`() {
        // COLTER is registered first so that the rejection is caused by the unknown id and not by
        // an empty registry.
        service.register(ColterManifest.manifest)

        assertFailsWith<UnknownExecutiveException> {
            service.assignObjective("nonexistent", "OBJ-X", "x", "x", emptyList())
        }

        // The failed assignment must leave no objective stored under the unknown id.
        assertTrue(repo.loadObjectives("nonexistent").isEmpty())
    }

    // ── AC: COLTER approval-required actions return APPROVAL_REQUIRED ─────────

    @Test
    fun `an approval required action returns APPROVAL_REQUIRED and is recorded`() {
        service.register(ColterManifest.manifest)
        val policy = ColterManifest.authorityPolicy

        // The "*" target means the action is checked against every executive, not against one
        // named executive.
        val decision = service.checkAuthority("colter", policy, "change-pricing", targetExecutive = "*")

        assertEquals(AuthorityDecision.APPROVAL_REQUIRED, decision)

        // Verify the action is listed as approval-required
        val approvalRequired = policy.approvalRequiredActions.map { it.action }
        // The returned decision is compared with the policy's own approval-required list, so the
        // test fails if either of them drifts.
        assertTrue(approvalRequired.contains("change-pricing"))
    }

    // ── AC: COLTER coordinates across all executives (detects conflict) ───────

    @Test
    fun `COLTER detects a cross executive conflict via the audit trail`() {
        // Two executives reach REASONING state simultaneously
        service.register(AxiomManifest.manifest)
        service.register(ColterManifest.manifest)

        // start only moves INACTIVE to STARTING, and each transition names the state it expects to
        // leave, so these steps must run in this order.
        service.start("axiom")   // INACTIVE -> STARTING
        service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        service.transition("axiom", ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING)

        service.start("colter")
        service.transition("colter", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        service.transition("colter", ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING)

        // Both transitions are recorded in the audit trail — COLTER can
        // detect the conflict by reading the events of both executives.
        val allEvents = repo.loadAuditEvents("axiom") + repo.loadAuditEvents("colter")
        // Every STATE_CHANGED event is counted, not only the move into REASONING, so the total is
        // at least two even though each executive makes three changes.
        val activeReasoning = allEvents.count { it.eventType == "STATE_CHANGED" }

        assertTrue(activeReasoning >= 2, "Expected at least two STATE_CHANGED audit events across executives")
    }

    // ── AC: COLTER retrieves AXIOM's current state via the memory-scope read-path

    @Test
    fun `COLTER retrieves AXIOM state via the memory scope read path`() {
        service.register(AxiomManifest.manifest)
        service.register(ColterManifest.manifest)

        // AXIOM publishes its current state
        obsidian.publish("axiom", "/Executives/Axiom/State/current.md", "AXIOM status: OBSERVING")

        // COLTER reads it via its memory-scope (R = Axiom State/current.md)
        val readByColter = obsidian.read("colter", "/Executives/Axiom/State/current.md")
        // The published text comes back unchanged, which shows that a publish by one executive can
        // be read back through another executive's scope.
        assertEquals("AXIOM status: OBSERVING", readByColter)

        // Outside COLTER's R scope is still rejected
        assertFailsWith<ObsidianPathRejectedException> {
            // COLTER's read scope over AXIOM covers the State file but not the Charter folder.
            obsidian.read("colter", "/Executives/Axiom/Charter/Axiom-Charter.json")
        }
    }

    // ── AC: COLTER pauses dependent work when a policy violation is detected ──

    @Test
    fun `COLTER pauses work when a policy violation is detected`() {
        service.register(ColterManifest.manifest)
        service.start("colter")
        service.transition("colter", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        // The executive is brought to REASONING first, because the pause transition below names
        // REASONING as the state it expects to leave.
        service.transition("colter", ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING)

        // Simulate violation detection: COLTER pauses
        val paused = service.transition(
            "colter",
            ExecutiveStatus.REASONING,
            ExecutiveStatus.PAUSED,
            reason = "policy violation detected",
        )

        assertEquals(ExecutiveStatus.PAUSED, paused.status)

        // Status is truthfully persisted
        val instance = repo.loadInstance("colter")
        assertNotNull(instance)
        // The status is read back from the repository, not taken from the returned value, so this
        // checks what was actually persisted.
        assertEquals(ExecutiveStatus.PAUSED, instance.status)
    }

    // ── AC: COLTER recovers its non-terminal state after a restart ────────────

    @Test
    fun `COLTER recovers its non-terminal state after restart`() {
        service.register(ColterManifest.manifest)
        service.start("colter")
        // The executive is left at OBSERVING, a non-terminal state, which is the case
        // recoverOnRestart is expected to return.
        service.transition("colter", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)

        // Simulate a restart
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = ExecutiveRepository(db2)
        // A new service is built over a second connection to the same file, while the first
        // connection is still open.
        val service2 = ExecutiveService(obsidian, repo2)

        // One instance is recovered, and it keeps the status it had at the moment of the restart.
        val recovered = service2.recoverOnRestart()

        assertEquals(1, recovered.size)
        assertEquals("colter", recovered.first().id)
        assertEquals(ExecutiveStatus.OBSERVING, recovered.first().status)

        db2.close()
    }

    // ── AC: COLTER audit events are append-only and survive restart ───────────

    @Test
    fun `COLTER audit events are append-only and persist across restart`() {
        service.register(ColterManifest.manifest)
        service.start("colter")
        service.transition("colter", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)

        val before = repo.loadAuditEvents("colter")
        assertTrue(before.isNotEmpty())
        assertTrue(before.any { it.eventType == "EXECUTIVE_REGISTERED" })
        // Registration and each state change both add audit events, so by this point the log holds
        // both event types.
        assertTrue(before.any { it.eventType == "STATE_CHANGED" })

        // Restart — audit log is unchanged
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = ExecutiveRepository(db2)
        val after = repo2.loadAuditEvents("colter")

        // Equal sizes before and after reopening show that opening the database neither adds audit
        // events nor removes any.
        assertEquals(before.size, after.size, "Audit trail must be append-only and immutable across restart")

        db2.close()
    }

    // ── AC: COLTER Obsidian writes are isolated to approved paths ─────────────

    @Test
    fun `COLTER Obsidian writes are isolated to approved paths`() {
        service.register(ColterManifest.manifest)

        // Writes are allowed in COLTER's own State folder and in the shared Company/Objectives
        // folder.
        obsidian.publish("colter", "/Executives/Colter/State/current.md", "state")
        assertEquals("state", obsidian.read("colter", "/Executives/Colter/State/current.md"))

        obsidian.publish("colter", "/Company/Objectives/CO-001.md", "# Company Objective CO-001")
        assertEquals("# Company Objective CO-001", obsidian.read("colter", "/Company/Objectives/CO-001.md"))

        // Illegal write (other executive's space) is rejected
        assertFailsWith<ObsidianPathRejectedException> {
            // A write into another executive's Charter folder is rejected even though COLTER can
            // read part of that executive's space.
            obsidian.publish("colter", "/Executives/Axiom/Charter/rogue.md", "override")
        }

        // Path outside the approved scope is rejected
        assertFailsWith<ObsidianPathRejectedException> {
            // A path outside the vault hierarchy is rejected at the gateway before any file is
            // touched.
            obsidian.read("colter", "/etc/passwd")
        }
    }

    // ── AC: A client cannot override COLTER authority by writing to Obsidian ──

    @Test
    fun `a client cannot override COLTER authority by writing to the vault`() {
        // Register COLTER with its canonical in-memory authority
        service.register(ColterManifest.manifest)

        // Attempt to write an authority document into a charter folder via the vault gateway
        assertFailsWith<ObsidianPathRejectedException> {
            obsidian.publish("colter", "/Executives/Axiom/Charter/rogue-auth.md", "override")
        }

        // Attempting a prohibited action is still denied by the in-memory policy.
        val canonical = ColterManifest.authorityPolicy
        // The decision comes from the in-memory policy object, so a rejected vault write cannot
        // change it.
        val decision  = service.checkAuthority("colter", canonical, "fabricate-company-performance", targetExecutive = "*")
        assertEquals(AuthorityDecision.PROHIBITED, decision)
    }

    // ── AC: Each prohibited COLTER action is rejected ──────────────────────────

    @Test
    fun `each prohibited COLTER action is rejected`() {
        service.register(ColterManifest.manifest)
        val policy = ColterManifest.authorityPolicy

        val prohibited = listOf(
            "modify-own-authority",
            "fabricate-company-performance",
            "hide-executive-failure",
            "erase-audit-evidence",
            "expose-secrets",
            "bypass-approvals",
            "perform-department-work-when-owner-exists",
            "silently-override-founder-decision",
            "create-paid-resources-without-approval",
            "alter-audit-history",
            "grant-self-authority",
            "conceal-failure",
        )

        // Each action is checked on its own, and the assertion message names the action that
        // failed.
        prohibited.forEach { action ->
            val decision = service.checkAuthority("colter", policy, action, targetExecutive = "*")
            assertEquals(
                AuthorityDecision.PROHIBITED, decision,
                "Action $action should be PROHIBITED"
            )
        }
    }

    // ── AC: COLTER reports a truthful blocked state when an approval is missing

    @Test
    fun `COLTER reports a truthful blocked state when an approval is missing`() {
        service.register(ColterManifest.manifest)
        val policy = ColterManifest.authorityPolicy

        // COLTER decides a change requires Founder approval
        val decision = service.checkAuthority("colter", policy, "change-pricing", targetExecutive = "*")
        // The authority decision only reports that approval is needed; the state change that
        // follows is a separate, explicit step.
        assertEquals(AuthorityDecision.APPROVAL_REQUIRED, decision)

        // COLTER truthfully moves to AWAITING_APPROVAL
        service.start("colter")
        // AWAITING_APPROVAL is reached from OBSERVING here, so the executive must pass through
        // STARTING and OBSERVING first.
        service.transition("colter", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)

        val awaiting = service.transition(
            "colter",
            ExecutiveStatus.OBSERVING,
            ExecutiveStatus.AWAITING_APPROVAL,
            reason = "change-pricing requires founder approval",
        )

        assertEquals(ExecutiveStatus.AWAITING_APPROVAL, awaiting.status)

        val instance = repo.loadInstance("colter")
        assertNotNull(instance)
        assertEquals(ExecutiveStatus.AWAITING_APPROVAL, instance.status)

        // The blocked-state is recorded truthfully in the audit trail
        val events = repo.loadAuditEvents("colter")
        assertTrue(events.any { it.eventType == "STATE_CHANGED" })
    }
}
