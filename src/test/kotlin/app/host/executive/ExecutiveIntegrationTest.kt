/*
 * Integration tests that drive ExecutiveService against a real database file and a vault directory
 * inside a fresh temp folder. Each test registers the axiom manifest and then exercises one path:
 * loading charter and authority JSON published to the vault, lifecycle transitions persisted in
 * the repository, recovery after reopening the same database file, audit events accumulating, and
 * authority checks. The service and the assertions share the same repository and vault gateway.
 * That lets a test write through one and read the persisted state back through the other.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.ExecutiveStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ExecutiveIntegrationTest {
    /**
     * JUnit Jupiter builds a new instance for each test method by default, so every test gets its
     * own directory, database file and vault.
     */
    private val tempDir = createTempDir("colter-exec-integ")
    private val vaultRoot = File(tempDir.absolutePath + "/vault")
    /**
     * The database is a file inside the temp directory, so the restart test can open the same path
     * again and see the data already written.
     */
    private val db = Database.open(tempDir.absolutePath + "/app.db")
    private val repo = ExecutiveRepository(db)
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * The service gets the same repo the assertions read, so tests can check stored state without
     * going through the service.
     */
    private val service = ExecutiveService(obsidian, repo)

    /**
     * Closes only this connection; the restart test closes its second one itself.
     */
    @AfterEach fun cleanup() { db.close() }

    @Test fun manifest_charter_authority_and_lifecycle_load_end_to_end_from_the_vault() {
        // Register the executive
        val manifest = AxiomManifest.manifest
        // Registers before loading or starting, the same order every test here follows.
        service.register(manifest)

        // Write a charter and an authority policy to the vault
        val charter = """{"executiveId":"axiom","purpose":"govern technology","mission":"maintain the platform",
"authorityScope":"technology","objectives":[],"nonResponsibilities":[],"accountableTo":"operator",
"version":1,"createdAt":"2025-01-01T00:00:00Z"}"""
        val authority = """{"executiveId":"axiom","autonomousActions":[{"action":"inspect-repository","scope":"*","constraints":[]}],
"approvalRequiredActions":[{"action":"modify-code","scope":"*","constraints":[]}],
"prohibitedActions":[{"action":"fabricate-evidence","reason":"prohibited"}],
"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP",
"authorityInheritanceRules":{"mayDelegateTo":["worker"],"maxWorkerDepth":1,"workersMayExpandAuthority":false,
"workersMayCreateWorkers":false,"workersMayApprove":false},
"workerAuthorityRestrictions":{"maxWorkersPerObjective":4,"workerToolSubset":[],
"workerModelBudget":{"maxInputTokens":20000,"maxOutputTokens":5000,"maxTotalTokens":25000},
"workerTimeBudgetMs":600000},
"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],"version":1}"""

        // Both documents are stored under the refs the manifest declares, so the loads below find
        // them by those same refs.
        obsidian.publish("axiom", manifest.charterRef, charter)
        obsidian.publish("axiom", manifest.authorityPolicyRef, authority)

        // Load charter
        val loadedCharter = service.loadCharter("axiom", manifest.charterRef)
        assertEquals("axiom", loadedCharter.executiveId)

        // Load authority
        val loadedAuth = service.loadAuthority("axiom", manifest.authorityPolicyRef)
        assertEquals("axiom", loadedAuth.executiveId)

        // Execute a lifecycle step
        service.start("axiom")
        // The transition names the status it expects to move from; STARTING is the status the test
        // expects start to have set.
        service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)
        val final = repo.loadInstance("axiom")
        assertEquals(ExecutiveStatus.OBSERVING, final?.status)
    }

    @Test fun restart_recovery_resumes_the_executive_across_a_database_reopen() {
        service.register(AxiomManifest.manifest)
        service.start("axiom")
        service.transition("axiom", ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING)

        // Opens a second connection on the same file while the first is still open, so a fresh
        // service sees only what was persisted.
        val db2 = Database.open(tempDir.absolutePath + "/app.db")
        val repo2 = ExecutiveRepository(db2)
        val service2 = ExecutiveService(obsidian, repo2)

        // Expects exactly one executive back, carrying the status last persisted before the
        // reopen.
        val recovered = service2.recoverOnRestart()
        assertEquals(1, recovered.size)
        assertEquals(ExecutiveStatus.OBSERVING, recovered.first().status)
        // A second recovery must report the same status, showing that recovery does not advance
        // the executive again.
        val again = service2.recoverOnRestart()
        assertEquals(ExecutiveStatus.OBSERVING, again.first().status)
        db2.close()
    }

    @Test fun the_audit_trail_is_append_only_and_the_repository_exposes_no_update_path() {
        service.register(AxiomManifest.manifest)
        val events = repo.loadAuditEvents("axiom")
        val count1 = events.size
        assertTrue(count1 >= 1)

        // Registering again appends another audit event, so the count grows.
        service.register(AxiomManifest.manifest)
        val after = repo.loadAuditEvents("axiom")
        assertTrue(after.size > count1)

        // The repository exposes no method to mutate an existing audit record.
        val publicMethods = ExecutiveRepository::class.java.methods.map { it.name }
        assertTrue(publicMethods.none { it.contains("update") && it.contains("Audit") })
        assertTrue(publicMethods.none { it.contains("delete") && it.contains("Audit") })
    }

    @Test fun authority_policy_loaded_from_the_vault_is_canonical_and_rejects_prohibited_actions() {
        val manifest = AxiomManifest.manifest
        service.register(manifest)
        val raw = """{"executiveId":"axiom","autonomousActions":[{"action":"inspect-repository","scope":"*","constraints":[]}],
"approvalRequiredActions":[{"action":"modify-code","scope":"*","constraints":[]}],
"prohibitedActions":[{"action":"fabricate-evidence","reason":"prohibited"}],
"emergencyStopBehaviour":"HALT_AFTER_CURRENT_STEP",
"authorityInheritanceRules":{"mayDelegateTo":["worker"],"maxWorkerDepth":1,"workersMayExpandAuthority":false,
"workersMayCreateWorkers":false,"workersMayApprove":false},
"workerAuthorityRestrictions":{"maxWorkersPerObjective":4,"workerToolSubset":[],
"workerModelBudget":{"maxInputTokens":20000,"maxOutputTokens":5000,"maxTotalTokens":25000},
"workerTimeBudgetMs":600000},
"toolSpecificPolicies":[],"repositorySpecificPolicies":[],"environmentSpecificPolicies":[],"version":1}"""
        // Same policy JSON as the first test; fabricate-evidence appears only under
        // prohibitedActions.
        obsidian.publish("axiom", manifest.authorityPolicyRef, raw)
        val auth = service.loadAuthority("axiom", manifest.authorityPolicyRef)
        // The scope * matches the listed entry, and the expected result is PROHIBITED, not an
        // approval requirement.
        val decision = service.checkAuthority("axiom", auth, "fabricate-evidence", "*")
        assertEquals(AuthorityDecision.PROHIBITED, decision)
    }
}
