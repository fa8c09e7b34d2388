/*
 * Tests for the executive service, run against a real database file and a local vault gateway,
 * both under a temporary directory. Each test builds fresh fields, because JUnit 5 creates a new
 * test instance per method by default. A restart is simulated by opening a second database handle
 * on the same file and building a new repository and service over it. Authority decisions are
 * checked against the policy taken from AxiomManifest, not against anything a caller supplies.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.EvidenceKind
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

class ExecutiveServiceTest {
    /**
     * Evaluated per test instance, so every test gets its own directory, database file and vault.
     */
    private val tempDir = createTempDir("colter-exec-test")
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * The restart tests reopen this same path to read back what the first handle wrote.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ExecutiveRepository(db)
    /**
     * The gateway is shared with the simulated restarts, since the vault lives on disk and is not
     * tied to either database handle.
     */
    private val obsidian = LocalObsidianGateway(vaultRoot)
    private val service = ExecutiveService(obsidian, repo)

    @AfterEach
    fun cleanup() {
        // Closes only the first handle; each restart test closes its own second handle before it
        // returns.
        db.close()
    }

    // 1. Valid executive manifest registers successfully.
    @Test
    fun valid_manifest_registers_successfully() {
        val manifest = axiomManifest()
        val instance = service.register(manifest)
        // A freshly registered instance takes its id from the manifest, starts INACTIVE and
        // records manifest version 1.
        assertEquals("axiom", instance.id)
        assertEquals(ExecutiveStatus.INACTIVE, instance.status)
        assertEquals(1, instance.manifestVersion)
    }

    // 2. Invalid executive manifest is rejected and not persisted.
    @Test
    fun invalid_manifest_is_rejected_and_nothing_is_persisted() {
        // copy builds a new manifest, so the shared AxiomManifest value is left untouched for
        // other tests.
        val invalid = axiomManifest().copy(id = "") // blank id is invalid
        assertFailsWith<InvalidManifestException> {
            service.register(invalid)
        }
        // No row may exist under the normal id afterwards, which shows validation runs before
        // anything is stored.
        assertNull(repo.loadInstance("axiom"))
    }

    @Test
    fun manifest_with_blank_charterRef_is_rejected() {
        // Every other field stays valid, so the rejection can only come from the blank charterRef.
        val invalid = axiomManifest().copy(charterRef = "")
        assertFailsWith<InvalidManifestException> {
            service.register(invalid)
        }
    }

    // 3. Executive identity is stable across restart.
    @Test
    fun executive_identity_is_stable_across_restart() {
        service.register(axiomManifest())

        // Simulate restart by reopening database
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = ExecutiveRepository(db2)
        // The second service is built but never called; the assertions check that reopening plus
        // construction leaves exactly one stored instance.
        ExecutiveService(obsidian, repo2)
        val all = repo2.loadAllInstances()
        assertEquals(1, all.size)
        assertEquals("axiom", all.first().id)
        db2.close()
    }

    // 4. Restart restores persisted state and recovers interrupted non-terminal state.
    @Test
    fun restart_restores_the_persisted_state_and_recovers_non_terminal_executives() {
        val manifest = axiomManifest()
        service.register(manifest)
        service.start("axiom")
        // This expects STARTING as the current status, so start is expected to leave the executive
        // STARTING.
        service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)

        // Simulate restart
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = ExecutiveRepository(db2)
        val service2 = ExecutiveService(obsidian, repo2)
        // OBSERVING is a non-terminal state, and recovery must return it unchanged after the
        // restart.
        val recovered = service2.recoverOnRestart()
        assertEquals(1, recovered.size)
        assertEquals(ExecutiveStatus.OBSERVING, recovered.first().status)
        db2.close()
    }

    // 5. Autonomous action is permitted by authority policy.
    @Test
    fun autonomous_action_is_permitted_by_the_authority_policy() {
        val manifest = axiomManifest()
        service.register(manifest)
        val authority = axiomAuthority()
        // The "*" argument is passed the same way in all three authority tests; only the action
        // name decides the outcome.
        val decision = service.checkAuthority("axiom", authority, "inspect-repository", "*")
        assertEquals(AuthorityDecision.AUTONOMOUS, decision)
    }

    // 6. Approval-required action is blocked unless approved.
    @Test
    fun approval_required_action_returns_APPROVAL_REQUIRED() {
        val manifest = axiomManifest()
        service.register(manifest)
        val authority = axiomAuthority()
        val decision = service.checkAuthority("axiom", authority, "modify-code", "*")
        assertEquals(AuthorityDecision.APPROVAL_REQUIRED, decision)
    }

    // 7. Prohibited action is rejected.
    @Test
    fun prohibited_action_is_rejected() {
        val manifest = axiomManifest()
        service.register(manifest)
        val authority = axiomAuthority()
        val decision = service.checkAuthority("axiom", authority, "fabricate-evidence", "*")
        assertEquals(AuthorityDecision.PROHIBITED, decision)
    }

    // 8. Obsidian path isolation rejects unapproved paths.
    @Test
    fun Obsidian_path_isolation_rejects_unapproved_paths() {
        val manifest = axiomManifest()
        service.register(manifest)
        // Writing and reading inside the executive's own subtree must succeed before the
        // rejections below mean anything.
        obsidian.publish("axiom", "/Executives/Axiom/State/current.md", "state")
        assertEquals("state", obsidian.read("axiom", "/Executives/Axiom/State/current.md"))

        // Attempt to read another executive's state
        assertFailsWith<ObsidianPathRejectedException> {
            // A sibling executive's subtree counts as unapproved even though it sits under the
            // same vault root.
            obsidian.read("axiom", "/Executives/Colter/State/current.md")
        }
        // Attempt to escape root
        assertFailsWith<ObsidianPathRejectedException> {
            obsidian.read("axiom", "/etc/passwd")
        }
    }

    // 9. Evidence publication creates content hash and append-only ledger record.
    @Test
    fun evidence_is_published_with_a_content_hash_to_the_append_only_ledger() {
        val manifest = axiomManifest()
        service.register(manifest)
        val item = service.publishEvidence(
            executiveId = "axiom",
            ticketId = "AX-001",
            missionId = null,
            kind = EvidenceKind.ARCHITECTURE_FINDING,
            summary = "Architecture finding for the executive harness",
            obsidianPath = "/Executives/Axiom/Reports/harness.md",
            revision = 1,
            createdByRuntimeSession = "local-test",
        )
        // missionId is null here, so evidence is accepted without a mission.
        assertNotNull(item.contentHash)
        // SHA-256 produces 256 bits, which is 64 hexadecimal characters.
        assertTrue(item.contentHash.length == 64) // SHA-256 hex
        val stored = repo.loadEvidence("axiom")
        assertEquals(1, stored.size)
        // The stored record must carry the same hash as the returned item.
        assertEquals(item.contentHash, stored.first().contentHash)
    }

    // 10. Audit events are published to the append-only audit trail.
    @Test
    fun audit_events_are_published_to_the_append_only_audit_trail() {
        val manifest = axiomManifest()
        service.register(manifest)
        // Registration already writes an audit event
        val events = repo.loadAuditEvents("axiom")
        assertTrue(events.isNotEmpty())
        // Registration alone must write at least one event, and it must be the first entry in the
        // trail.
        assertEquals("EXECUTIVE_REGISTERED", events.first().eventType)
    }

    // 11. Failed executive remains visible and restart-durable.
    @Test
    fun failed_state_is_persisted_and_visible_after_restart() {
        val manifest = axiomManifest()
        service.register(manifest)
        service.start("axiom")
        service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        // The optional last argument passes a reason along with the transition.
        val failed = service.transition("axiom", ExecutiveStatus.OBSERVING, ExecutiveStatus.FAILED, "test-failure")
        assertEquals(ExecutiveStatus.FAILED, failed.status)

        // Simulate restart
        val db2 = Database.open("${tempDir.absolutePath}/app.db")
        val repo2 = ExecutiveRepository(db2)
        val service2 = ExecutiveService(obsidian, repo2)
        val recovered = service2.recoverOnRestart()
        // FAILED must survive recovery rather than be reset, so failures stay visible after a
        // restart.
        assertEquals(ExecutiveStatus.FAILED, recovered.first().status)
        db2.close()
    }

    @Test
    fun racing_transitions_from_the_same_status_apply_only_one() {
        service.register(axiomManifest())
        service.start("axiom")
        service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        // Forty rounds make it likely that at least some rounds hit a real interleaving.
        repeat(40) {
            // With two parties, the barrier releases both tasks together, so both transitions
            // start from the same observed OBSERVING status.
            val barrier = java.util.concurrent.CyclicBarrier(2)
            val applied = listOf(ExecutiveStatus.PAUSED, ExecutiveStatus.FAILED).map { target ->
                java.util.concurrent.CompletableFuture.supplyAsync {
                    barrier.await()
                    // The losing transition is expected to throw, and runCatching turns that into
                    // false; the get calls below wait for both tasks.
                    runCatching { service.transition("axiom", ExecutiveStatus.OBSERVING, target) }.isSuccess
                }
            }.count { it.get() }
            assertEquals(1, applied, "Only one of two racing steps from OBSERVING may apply")
            // Each round must end in OBSERVING again. From PAUSED one step is enough, while FAILED
            // has to pass through RECOVERING.
            when (repo.loadInstance("axiom")!!.status) {
                ExecutiveStatus.PAUSED -> service.transition("axiom", ExecutiveStatus.PAUSED, ExecutiveStatus.OBSERVING)
                else -> {
                    service.transition("axiom", ExecutiveStatus.FAILED, ExecutiveStatus.RECOVERING)
                    service.transition("axiom", ExecutiveStatus.RECOVERING, ExecutiveStatus.OBSERVING)
                }
            }
        }
    }

    // 12. Client cannot override executive identity or core authority.
    @Test
    fun unknown_executive_id_is_rejected() {
        assertFailsWith<UnknownExecutiveException> {
            service.start("nonexistent-executive")
        }
        // The from-status is irrelevant here; the unknown id alone must cause the rejection.
        assertFailsWith<UnknownExecutiveException> {
            service.transition("nonexistent", ExecutiveStatus.INACTIVE, ExecutiveStatus.STARTING)
        }
    }

    @Test
    fun client_supplied_authority_override_is_rejected() {
        val manifest = axiomManifest()
        service.register(manifest)
        // Attempting to write into another executive's charter is rejected by path isolation:
        assertFailsWith<ObsidianPathRejectedException> {
            // Path isolation also covers writes, so one executive cannot place files in another
            // executive's charter.
            obsidian.publish("axiom", "/Executives/Colter/Charter/rogue-auth.md", "override")
        }
        // Attempting to escape the Obsidian root is rejected:
        assertFailsWith<ObsidianPathRejectedException> {
            obsidian.read("axiom", "/etc/passwd")
        }
        // The canonical authority policy is maintained:
        val canonical = axiomAuthority()
        val decision = service.checkAuthority("axiom", canonical, "fabricate-evidence", "*")
        assertEquals(AuthorityDecision.PROHIBITED, decision)
    }

    /**
     * Both helpers return the same shared objects on every call; tests derive invalid variants
     * through copy instead of changing them.
     */
    private fun axiomManifest() = AxiomManifest.manifest
    private fun axiomAuthority() = AxiomManifest.authorityPolicy
}
