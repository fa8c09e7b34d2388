/*
 * Checks that the canonical prompt registry records prompts 35 to 38 as completed with the
 * expected ids and categories, and that the operating-cadence design document contains each
 * required term. Each test instance builds its own database under a fresh temp directory and wraps
 * it in a repository, which is passed with a local vault gateway to a PromptAuthorityGate whose
 * getCanonicalRegistry supplies the prompt records. Document tests find the file by climbing to
 * the Gradle project root, read it whole and assert plain substring matches. cleanup closes the
 * database after every test.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.PromptRepository
import app.shared.domain.PromptExecutionStatus
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class OperatingCadenceDesignValidationTest {

    /**
     * JUnit 5 creates a new test instance per method by default, so each test gets its own temp
     * directory, and the vault and database paths below it are never shared between tests.
     */
    private val tempDir: File = createTempDir("colter-p36-design")
    private val vaultRoot = File(tempDir.absolutePath + "/vault")
    private val db = Database.open(tempDir.absolutePath + "/app.db")
    private val promptRepo = PromptRepository(db)
    private val obsidian = LocalObsidianGateway(vaultRoot)
    /**
     * The gate is built from both the repository and the vault gateway, and the registry tests
     * read only from this gate.
     */
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)

    @AfterEach
    fun cleanup() {
        // Runs after each test so the per-instance database is closed before the next instance
        // opens a new one.
        db.close()
    }

    // Walks up from the working directory to the Gradle project root.
    private fun designDoc(): File {
        var dir = File(System.getProperty("user.dir"))
        // The loop stops when a settings file is found or when the filesystem root is reached. For
        // a working directory such as project/app/host it climbs two levels to project. If no
        // settings file exists anywhere above, dir ends at the root and the returned path points
        // outside the project.
        while (dir.parentFile != null &&
            !File(dir, "settings.gradle.kts").exists() &&
            !File(dir, "settings.gradle").exists()
        ) {
            dir = dir.parentFile
        }
        return File(dir, "docs/architecture/autonomous-operating-cadence.md")
    }

    @Test
    fun Prompt_36_is_COMPLETED_AUTHORITATIVE() {
        // singleOrNull yields null when no entry or more than one entry has number 36, so
        // duplicate numbering also fails the next assertion.
        val p36 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 36 }
        // assertNotNull smart-casts p36 to non-null, which lets the following property reads
        // compile without safe calls.
        assertNotNull(p36, "Prompt 36 must be in the canonical registry")
        assertEquals("p36-design-operating-cadence", p36.promptId)
        assertEquals("DESIGN", p36.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p36.executionStatus)
    }

    @Test
    fun Prompt_37_is_COMPLETED_AUTHORITATIVE() {
        val p37 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 37 }
        assertNotNull(p37, "Prompt 37 must be in the canonical registry")
        assertEquals("p37-implement-operating-cadence", p37.promptId)
        assertEquals("IMPLEMENTATION", p37.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p37.executionStatus)
    }

    @Test
    fun Prompt_38_is_COMPLETED_AUTHORITATIVE() {
        val p38 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 38 }
        assertNotNull(p38, "Prompt 38 must be in the canonical registry")
        assertEquals("p38-runtime-prove-cadence", p38.promptId)
        assertEquals("RUNTIME_PROOF", p38.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p38.executionStatus)
    }

    @Test
    fun Prompt_35_is_COMPLETED() {
        // Only the status is checked for prompt 35; its id and category are not asserted.
        val p35 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 35 }
        assertNotNull(p35)
        assertEquals(PromptExecutionStatus.COMPLETED, p35.executionStatus)
    }

    @Test
    fun design_document_exists_and_covers_all_required_cadence_types() {
        val doc = designDoc()
        // Existence is asserted before reading so a missing file fails with this message rather
        // than an exception from readText; the later tests read without this check.
        assertTrue(doc.exists(), "Design document must exist")
        val content = doc.readText()

        // contains is case-sensitive here, so each hyphenated id must appear exactly in lowercase.
        assertTrue(content.contains("daily-executive-state-refresh"), "Daily state refresh")
        assertTrue(content.contains("daily-critical-risk-review"), "Daily risk review")
        assertTrue(content.contains("weekly-executive-operating-review"), "Weekly operating review")
        assertTrue(content.contains("weekly-company-objective-review"), "Weekly objective review")
        assertTrue(content.contains("weekly-customer-product-intelligence-synthesis"), "Weekly synthesis")
        assertTrue(content.contains("monthly-company-performance-review"), "Monthly performance")
        assertTrue(content.contains("monthly-financial-review"), "Monthly financial")
        assertTrue(content.contains("monthly-growth-review"), "Monthly growth")
        assertTrue(content.contains("monthly-brand-review"), "Monthly brand")
        assertTrue(content.contains("monthly-community-review"), "Monthly community")
        assertTrue(content.contains("quarterly-strategy-review"), "Quarterly strategy")
        assertTrue(content.contains("quarterly-portfolio-reprioritisation"), "Quarterly portfolio")
        assertTrue(content.contains("knowledge-freshness-check"), "Knowledge freshness")
        assertTrue(content.contains("stale-decision-review"), "Stale decision review")
        assertTrue(content.contains("unresolved-dependency-review"), "Dependency review")
        assertTrue(content.contains("lessons-and-self-improvement"), "Lessons")
    }

    @Test
    fun design_document_defines_domain_types() {
        val content = designDoc().readText()
        assertTrue(content.contains("ScheduleDefinition"), "ScheduleDefinition defined")
        assertTrue(content.contains("ScheduleRun"), "ScheduleRun defined")
        assertTrue(content.contains("MissedRunRecovery"), "MissedRunRecovery defined")
    }

    @Test
    fun design_document_specifies_schedules_disabled_by_default() {
        val content = designDoc().readText()
        // ignoreCase lets a capitalised phrase such as a heading starting with "Disabled" still
        // match.
        assertTrue(content.contains("disabled by default", ignoreCase = true), "Schedules disabled by default")
        assertTrue(content.contains("operator approval", ignoreCase = true), "Operator approval required")
    }

    @Test
    fun design_document_defines_persistence_tables() {
        val content = designDoc().readText()
        // These are substring checks, so a longer name that contains the table name also passes.
        assertTrue(content.contains("schedule_definition"), "schedule_definition table")
        assertTrue(content.contains("schedule_run"), "schedule_run table")
        assertTrue(content.contains("missed_run_recovery"), "missed_run_recovery table")
    }

    @Test
    fun design_document_defines_security_boundaries() {
        val content = designDoc().readText()
        assertTrue(content.contains("disabled by default", ignoreCase = true), "Disabled by default")
        assertTrue(content.contains("Budget enforced", ignoreCase = true), "Budget enforced")
        // Unlike its neighbours, this check is case-sensitive and needs the capital D.
        assertTrue(content.contains("Deduplication"), "Deduplication")
        assertTrue(content.contains("No schedule may trigger external communication"), "No external comms")
    }

    @Test
    fun design_document_defines_anti_patterns() {
        val content = designDoc().readText()
        assertTrue(content.contains("Always-on autonomous operation"), "No always-on anti-pattern")
        assertTrue(content.contains("Unbounded cost"), "No unbounded cost anti-pattern")
    }

    @Test
    fun design_document_defines_reuse_map() {
        val content = designDoc().readText()
        // Both classification tags must appear verbatim in upper case with underscores.
        assertTrue(content.contains("REUSE_AS_IS"), "Reuse classifications")
        assertTrue(content.contains("BUILD_NEW"), "New build classifications")
    }
}
