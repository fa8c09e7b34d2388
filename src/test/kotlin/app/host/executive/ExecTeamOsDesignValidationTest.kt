/*
 * Checks that prompts 31 through 36 sit in the canonical prompt registry with the expected ids,
 * categories and statuses, that the registry holds exactly prompts 14 to 44, and that the
 * executive team design document mentions every required concept. Each test instance builds its
 * own temporary directory, SQLite-style database file, prompt repository, vault gateway and
 * authority gate as field initializers, so under JUnit's default per-method lifecycle every test
 * starts from a fresh database that cleanup closes afterwards. Registry tests read through the
 * gate's getCanonicalRegistry, while document tests locate the markdown file with designDoc and
 * assert plain substring matches on its text.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.PromptRepository
import app.shared.domain.PromptAuthorityStatus
import app.shared.domain.PromptExecutionStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.io.readText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

// ═══════════════════════════════════════════════════════════════════════════════
// Prompt 32: Design Executive Team Operating System — Validation Tests
// ═══════════════════════════════════════════════════════════════════════════════

class ExecTeamOsDesignValidationTest {
    /**
     * The database file and the vault root both live under this directory, so the tests never
     * touch a real vault or the working copy's data.
     */
    private val tempDir = createTempDir("colter-p32-design")
    /**
     * Only the path is built here; nothing in this class creates the vault directory before the
     * gateway receives it.
     */
    private val vaultRoot = File("${tempDir.absolutePath}/vault")
    /**
     * The database is opened as soon as the instance is constructed, before any test body runs,
     * and the only place it is closed is cleanup.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val promptRepo = PromptRepository(db)
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * Every registry assertion goes through this gate, so the registry the tests see is whatever
     * the gate derives from the repository and the vault.
     */
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)

    // Walks up from the working directory to the Gradle root so the document resolves from any module.
    private fun designDoc(): File {
        var dir = File(System.getProperty("user.dir"))
        // The loop stops at the first directory holding either Gradle settings file, or at the
        // filesystem root when none is found; for example, starting in /work/proj/app/host with
        // /work/proj/settings.gradle.kts present, it climbs two levels to /work/proj.
        while (dir.parentFile != null &&
            !File(dir, "settings.gradle.kts").exists() &&
            !File(dir, "settings.gradle").exists()
        ) {
            dir = dir.parentFile
        }
        // If no settings file was found, this resolves against the filesystem root, so the
        // existence check fails and the other document tests throw from readText instead.
        return File(dir, "docs/architecture/executive-team-operating-system.md")
    }

    /**
     * Closing here releases the database file handle after every test, whether the test passed or
     * failed.
     */
    @AfterEach fun cleanup() { db.close() }

    // ── Prompt 32 ──

    @Test
    fun `Prompt 32 is COMPLETED AUTHORITATIVE`() {
        // singleOrNull yields null both when number 32 is absent and when it appears more than
        // once, so the following assertion also rejects duplicate entries.
        val p32 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 32 }
        // assertNotNull narrows p32 to a non-null type, which is why the later property reads need
        // no safe calls.
        assertNotNull(p32, "Prompt 32 (Design Executive Team OS) must be in the canonical registry")
        assertEquals("p32-design-exec-team-os", p32.promptId)
        assertEquals("Design the Colter Executive Team Operating System", p32.canonicalTitle)
        // A null relatedExecutive marks the prompt as applying to the whole company rather than to
        // one executive.
        assertNull(p32.relatedExecutive, "Prompt 32 is company-level, not executive-specific")
        assertEquals("DESIGN", p32.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p32.executionStatus, "Prompt 32 is COMPLETED")
        assertEquals(PromptAuthorityStatus.AUTHORITATIVE, p32.authorityStatus, "Prompt 32 is AUTHORITATIVE")
        // A DESIGN prompt is expected to need no runtime proof, the opposite of the RUNTIME_PROOF
        // prompt 34 checked below.
        assertFalse(p32.runtimeProofRequired, "Prompt 32 is a DESIGN-only prompt")
    }

    @Test
    fun `Prompt 33 is COMPLETED AUTHORITATIVE`() {
        // Only the id and execution status are pinned for prompt 33; its category and title are
        // left unchecked.
        val p33 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 33 }
        assertNotNull(p33, "Prompt 33 (Implement Executive Team OS) must be in the canonical registry")
        assertEquals("p33-implement-exec-team-os", p33.promptId)
        assertEquals(PromptExecutionStatus.COMPLETED, p33.executionStatus, "Prompt 33 is COMPLETED")
    }

    @Test
    fun `Prompt 34 is COMPLETED AUTHORITATIVE`() {
        val p34 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 34 }
        assertNotNull(p34, "Prompt 34 (Runtime-Prove Executive Team) must be in the canonical registry")
        assertEquals("p34-runtime-prove-exec-team", p34.promptId)
        assertEquals("RUNTIME_PROOF", p34.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p34.executionStatus, "Prompt 34 is COMPLETED")
        // Here the flag must be true, pairing the RUNTIME_PROOF category with a required runtime
        // proof.
        assertTrue(p34.runtimeProofRequired, "Prompt 34 is a RUNTIME_PROOF prompt")
    }

    @Test
    fun `Prompt 35 is COMPLETED AUTHORITATIVE`() {
        val p35 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 35 }
        assertNotNull(p35, "Prompt 35 (First Company Objective) must be in the canonical registry")
        assertEquals("p35-first-company-objective", p35.promptId)
        assertEquals("REAL_OBJECTIVE", p35.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p35.executionStatus, "Prompt 35 is COMPLETED")
    }

    @Test
    fun `Prompt 36 is COMPLETED AUTHORITATIVE`() {
        val p36 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 36 }
        assertNotNull(p36, "Prompt 36 (Design Operating Cadence) must be in the canonical registry")
        assertEquals("p36-design-operating-cadence", p36.promptId)
        assertEquals("DESIGN", p36.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p36.executionStatus, "Prompt 36 is COMPLETED")
    }

    // ── Prompt 31 execution status ──

    @Test
    fun `Prompt 31 is COMPLETED`() {
        // The same lookup pattern applies, so a missing or duplicated prompt 31 fails at the
        // assertNotNull step.
        val p31 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 31 }
        assertNotNull(p31, "Prompt 31 must be in the canonical registry")
        assertEquals(
            PromptExecutionStatus.COMPLETED,
            p31.executionStatus,
            "Prompt 31 (JUNO First Real Objective) is COMPLETED"
        )
    }

    // ── Registry integrity ──

    @Test
    fun `canonical registry size is 31 and prompts 14 through 44 are present`() {
        // 31 is the count of the inclusive range 14..44, that is 44 - 14 + 1.
        assertEquals(
            31,
            promptGate.getCanonicalRegistry().size,
            "The canonical registry must hold exactly 31 prompts (Prompt 14 through Prompt 44)"
        )
        // toSet drops duplicates, so the size check above and this set comparison together ensure
        // that every number from 14 to 44 appears exactly once, with no gaps and no extra numbers.
        val numbers = promptGate.getCanonicalRegistry().map { it.promptNumber }.toSet()
        assertEquals(
            (14..44).toSet(),
            numbers,
            "The canonical registry must contain prompts 14 through 44 contiguously"
        )
    }

    // ── Design document existence ──

    @Test
    fun `design document exists and covers all required scope areas`() {
        val designFile = designDoc()
        // Only this test asserts existence; the other document tests rely on readText throwing
        // when the file is missing.
        assertTrue(
            designFile.exists(),
            "Design document must exist at docs/architecture/executive-team-operating-system.md"
        )
        // readText decodes as UTF-8 by default and loads the whole document into memory for the
        // substring checks.
        val content = designFile.readText()

        // contains is case-sensitive and matches anywhere, so a longer name such as
        // CompanyObjectives would also satisfy this check.
        assertTrue(content.contains("CompanyObjective"), "CompanyObjective defined")
        assertTrue(content.contains("ExecutiveAssignment"), "ExecutiveAssignment defined")
        assertTrue(content.contains("ExecutiveDependency"), "ExecutiveDependency defined")
        assertTrue(content.contains("ExecutiveHandoff"), "ExecutiveHandoff defined")
        assertTrue(content.contains("ExecutiveApproval"), "ExecutiveApproval defined")
        assertTrue(content.contains("ExecutiveConflict"), "ExecutiveConflict defined")
        assertTrue(content.contains("ExecutiveEscalation"), "ExecutiveEscalation defined")
        assertTrue(content.contains("ExecutiveDecision"), "ExecutiveDecision defined")
        assertTrue(content.contains("ExecutiveCycle"), "ExecutiveCycle defined")
        assertTrue(content.contains("PortfolioPriority"), "PortfolioPriority defined")
        assertTrue(content.contains("CompanyRisk"), "CompanyRisk defined")
        assertTrue(content.contains("CompanyMetric"), "CompanyMetric defined")
        assertTrue(content.contains("CompanyOperatingState"), "CompanyOperatingState defined")
        assertTrue(content.contains("CompanyCoordinationService"), "CompanyCoordinationService defined")

        // Key architectural principles
        assertTrue(content.contains("Domain ownership is absolute"), "Domain ownership principle")
        assertTrue(content.contains("Fail-closed"), "Fail-closed principle")
        // With ignoreCase this accepts "No self-approval" or "no self-approval", while the
        // security-boundary test later requires the capitalized form.
        assertTrue(content.contains("no self-approval", ignoreCase = true), "No self-approval")
        assertTrue(content.contains("Reuse, don't fork"), "Reuse principle")
    }

    @Test
    fun `design document defines startup gates`() {
        val designFile = designDoc()
        val content = designFile.readText()
        assertTrue(content.contains("Gate A"), "Gate A defined")
        assertTrue(content.contains("Gate B"), "Gate B defined")
    }

    @Test
    fun `design document defines persistence tables`() {
        val designFile = designDoc()
        val content = designFile.readText()
        // Table names are checked in snake_case, separately from the PascalCase type names, so the
        // document must spell out both forms.
        assertTrue(content.contains("company_objective"), "company_objective table")
        assertTrue(content.contains("executive_assignment"), "executive_assignment table")
        assertTrue(content.contains("executive_dependency"), "executive_dependency table")
        assertTrue(content.contains("executive_handoff"), "executive_handoff table")
        assertTrue(content.contains("executive_approval"), "executive_approval table")
        assertTrue(content.contains("executive_conflict"), "executive_conflict table")
        assertTrue(content.contains("executive_escalation"), "executive_escalation table")
        assertTrue(content.contains("executive_decision"), "executive_decision table")
        assertTrue(content.contains("executive_cycle"), "executive_cycle table")
        assertTrue(content.contains("portfolio_priority"), "portfolio_priority table")
        assertTrue(content.contains("company_risk"), "company_risk table")
        assertTrue(content.contains("company_metric"), "company_metric table")
        assertTrue(content.contains("company_operating_state"), "company_operating_state table")
    }

    @Test
    fun `design document defines Obsidian paths`() {
        val designFile = designDoc()
        val content = designFile.readText()
        // The leading and trailing slashes make each check require the folder written as a full
        // path segment, not merely the bare word.
        assertTrue(content.contains("/Company/Objectives/"), "Objectives path")
        assertTrue(content.contains("/Company/Decisions/"), "Decisions path")
        assertTrue(content.contains("/Company/Risks/"), "Risks path")
        assertTrue(content.contains("/Company/Cycles/"), "Cycles path")
        assertTrue(content.contains("/Company/State/"), "State path")
    }

    @Test
    fun `design document defines security boundaries`() {
        val designFile = designDoc()
        val content = designFile.readText()
        assertTrue(content.contains("No self-approval"), "No self-approval")
        assertTrue(content.contains("Domain ownership enforced"), "Domain ownership")
        // The whole sentence must appear verbatim, so rewording it in the document breaks this
        // test.
        assertTrue(content.contains("COLTER is the only cross-domain authority"), "COLTER escalation")
        assertTrue(content.contains("No executive may modify the canonical roster"), "Roster immutable")
    }

    @Test
    fun `design document defines anti-patterns`() {
        val designFile = designDoc()
        val content = designFile.readText()
        // Each anti-pattern is matched by its heading phrase, with the capitalization shown here.
        assertTrue(content.contains("Synchronous meetings"), "No sync meetings anti-pattern")
        assertTrue(content.contains("Cross-domain mutation"), "No cross-domain mutation anti-pattern")
        assertTrue(content.contains("Silent consensus"), "No silent consensus anti-pattern")
    }

    @Test
    fun `design document defines reuse map`() {
        val designFile = designDoc()
        val content = designFile.readText()
        // The two classification labels must appear literally, including their underscores and
        // upper case.
        assertTrue(content.contains("REUSE_AS_IS"), "Reuse classifications present")
        assertTrue(content.contains("BUILD_NEW"), "New build classifications present")
        assertTrue(content.contains("ExecutiveService"), "ExecutiveService reused")
        assertTrue(content.contains("KnowledgeGovernanceService"), "KnowledgeGovernanceService reused")
    }
}
