/*
 * Checks that the self-improvement design prompt is recorded as completed and that a markdown
 * design document under the project root names the expected loop stages, domain types, boundaries,
 * tables, anti-patterns and scope areas. Each test builds a throwaway database and prompt gate, or
 * finds the document by walking up to the Gradle settings file. Document checks are plain
 * case-sensitive substring matches on the whole file text, so they confirm a phrase appears
 * somewhere but not where or in what context.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.PromptRepository
import app.shared.domain.PromptExecutionStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.io.readText
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Prompt 40 — Governed Self-Improvement and Executive Evolution
 *
 * Validates that the DESIGN prompt is COMPLETED and that the canonical design
 * document exists and covers the full improvement loop, domain types, boundaries,
 * persistence tables, anti-patterns and scope areas.
 */
class SelfImprovementDesignValidationTest {
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * temp directory, database file and gate rather than sharing state.
     */
    private val tempDir = createTempDir("colter-p40-design")
    /**
     * The database file sits inside the per-instance temp directory, so repository writes from one
     * test cannot leak into another.
     */
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val promptRepo = PromptRepository(db)
    /**
     * The vault path points at a directory inside the temp dir that nothing in this class creates
     * or fills.
     */
    private val obsidian = LocalObsidianGateway(File("${tempDir.absolutePath}/vault"))
    /**
     * The registry assertions below see whatever the gate derives from this fresh repository and
     * vault path.
     */
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)

    /**
     * Closing the database after each test releases the file handle.
     */
    @AfterEach
    fun cleanup() = db.close()

    /** Walks up from the working directory to the project root and resolves the design document there. */
    private fun designDoc(): File {
        var dir = File(System.getProperty("user.dir"))
        // Stops at the first ancestor holding either settings file, or at the filesystem root when
        // none is found; for example, starting in /proj/app/host it checks /proj/app/host, then
        // /proj/app, then /proj.
        while (dir.parentFile != null && !File(dir, "settings.gradle.kts").exists() && !File(dir, "settings.gradle").exists()) dir = dir.parentFile
        // If the walk reached the root without a settings file, this path points under the root
        // and the document checks fail.
        return File(dir, "docs/architecture/self-improvement-executive-evolution.md")
    }

    // ---- Prompt authority ----

    @Test
    fun `Prompt 40 is COMPLETED AUTHORITATIVE`() {
        // singleOrNull yields null both when no entry has number 40 and when several do, so a
        // duplicate number also fails the next assertion.
        val p40 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 40 }
        // kotlin.test's assertNotNull lets the compiler treat p40 as non-null in the lines after
        // it, so no safe calls are needed.
        assertNotNull(p40, "Prompt 40 must be in the canonical registry")
        assertEquals("p40-design-self-improvement", p40.promptId)
        assertEquals("DESIGN", p40.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p40.executionStatus)
    }

    @Test
    fun `Prompt 39 is COMPLETED`() {
        // Same lookup as above, so zero or duplicate entries for number 39 also fail; only the
        // completed status is checked here.
        val p39 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 39 }
        assertNotNull(p39)
        assertEquals(PromptExecutionStatus.COMPLETED, p39.executionStatus)
    }

    // ---- Document exists ----

    @Test
    fun `design document exists and covers the governed improvement loop`() {
        val doc = designDoc()
        // Asserting existence first gives a named failure; the other document tests call readText
        // directly and fail with a file-not-found exception instead.
        assertTrue(doc.exists(), "Design document must exist")
        val content = doc.readText()

        // Improvement loop stages
        assertTrue(content.contains("Observe"), "Observe stage")
        // A stage name can also match inside longer words, so "Review" would pass on "Reviewed"
        // alone.
        assertTrue(content.contains("Evaluate"), "Evaluate stage")
        assertTrue(content.contains("Detect Weakness"), "Detect Weakness stage")
        assertTrue(content.contains("Propose Improvement"), "Propose stage")
        assertTrue(content.contains("Simulate"), "Simulate stage")
        assertTrue(content.contains("Review"), "Review stage")
        assertTrue(content.contains("Approve"), "Approve stage")
        assertTrue(content.contains("Deploy"), "Deploy stage")
        assertTrue(content.contains("Runtime-Prove"), "Runtime-Prove stage")
        assertTrue(content.contains("Measure"), "Measure stage")
        assertTrue(content.contains("Learn"), "Learn stage")
    }

    @Test
    fun `design document defines domain types`() {
        // Each later test rereads the whole file, so the tests stay independent of one another.
        val content = designDoc().readText()
        assertTrue(content.contains("PerformanceObservation"), "PerformanceObservation defined")
        assertTrue(content.contains("WeaknessDetection"), "WeaknessDetection defined")
        assertTrue(content.contains("ImprovementProposal"), "ImprovementProposal defined")
        assertTrue(content.contains("EvolutionVersion"), "EvolutionVersion defined")
    }

    // ---- Hard boundaries ----

    @Test
    fun `design document defines hard boundaries`() {
        val content = designDoc().readText()
        assertTrue(content.contains("Constitutional authority"), "Constitutional authority immutable")
        assertTrue(content.contains("Security boundaries"), "Security boundaries immutable")
        assertTrue(content.contains("Financial authority"), "Financial authority immutable")
        assertTrue(content.contains("Human approval requirements"), "Human approval immutable")
        assertTrue(content.contains("Canonical executive ownership"), "Canonical ownership immutable")
    }

    @Test
    fun `design document defines security boundaries`() {
        val content = designDoc().readText()
        assertTrue(content.contains("operator approval"), "Operator approval required")
        assertTrue(content.contains("Simulation before deploy"), "Simulation required")
        assertTrue(content.contains("Rollback plan required"), "Rollback plan required")
        assertTrue(content.contains("No self-modification"), "No self-modification of the loop")
    }

    // ---- Persistence tables ----

    @Test
    fun `design document defines persistence tables`() {
        val content = designDoc().readText()
        // These are snake_case table names, searched separately from the CamelCase type names
        // above, so both spellings must appear in the document.
        assertTrue(content.contains("performance_observation"), "performance_observation table")
        assertTrue(content.contains("weakness_detection"), "weakness_detection table")
        assertTrue(content.contains("improvement_proposal"), "improvement_proposal table")
        assertTrue(content.contains("evolution_version"), "evolution_version table")
    }

    // ---- Anti-patterns ----

    @Test
    fun `design document defines anti-patterns`() {
        val content = designDoc().readText()
        assertTrue(content.contains("Autonomous authority rewrite"), "No autonomous rewrite")
        assertTrue(content.contains("Deploy without approval"), "No deploy without approval")
        assertTrue(content.contains("Deploy without simulation"), "No deploy without simulation")
        assertTrue(content.contains("Silent rollback"), "No silent rollback")
    }

    // ---- Scope areas ----

    @Test
    fun `design document covers all improvement scope areas`() {
        val content = designDoc().readText()
        assertTrue(content.contains("Executive Performance"), "Executive performance")
        assertTrue(content.contains("Prompt Quality"), "Prompt quality")
        assertTrue(content.contains("Skill Quality"), "Skill quality")
        assertTrue(content.contains("Collaboration Quality"), "Collaboration quality")
        assertTrue(content.contains("Runtime Quality"), "Runtime quality")
        // The ampersand must appear literally; a document that writes "and" instead would fail
        // this check.
        assertTrue(content.contains("Cost & Latency"), "Cost & latency")
    }
}
