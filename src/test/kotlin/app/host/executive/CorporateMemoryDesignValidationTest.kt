/*
 * Checks the registry state of prompts 38 and 39, and checks that a markdown design document names
 * a set of required terms. The prompt tests read getCanonicalRegistry from a gate built over a
 * fresh temp database and a vault path under the temp directory. The document tests find the file
 * by walking up from the working directory to the Gradle settings file. They read the whole file
 * and assert plain case-sensitive substring matches.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.PromptRepository
import app.shared.domain.PromptExecutionStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** P39 validation: design-first corporate memory and decision intelligence. */
class CorporateMemoryDesignValidationTest {
    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test gets its
     * own temp directory and database file.
     */
    private val tempDir = createTempDir("colter-p39-design")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val promptRepo = PromptRepository(db)
    private val obsidian = LocalObsidianGateway(File("${tempDir.absolutePath}/vault"))
    private val promptGate = PromptAuthorityGate(promptRepo, obsidian)

    /**
     * Runs after every test, including the document tests that never use the database.
     */
    @AfterEach fun cleanup() { db.close() }

    private fun designDoc(): File {
        // Find the doc relative to project root
        var dir = File(System.getProperty("user.dir"))
        // Stops at the first directory that holds either settings file, or at the filesystem root.
        // For example, from /repo/app/build it climbs to /repo when /repo holds
        // settings.gradle.kts.
        while (dir.parentFile != null && !File(dir, "settings.gradle.kts").exists() &&
               !File(dir, "settings.gradle").exists()) dir = dir.parentFile
        // The path is returned even when the file is absent. Only the capabilities test checks
        // that it exists, and readText in the other tests would throw instead.
        return File(dir, "docs/architecture/corporate-memory-decision-intelligence.md")
    }

    @Test fun `Prompt 39 is COMPLETED AUTHORITATIVE`() {
        // singleOrNull gives null both when no entry has number 39 and when several do, so a
        // duplicate entry also fails the assertion below.
        val p39 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 39 }
        assertNotNull(p39, "Prompt 39 must be in the canonical registry")
        // The contract of assertNotNull smart-casts p39 to non-null, so its fields are read
        // directly.
        assertEquals("p39-design-corporate-memory", p39.promptId)
        assertEquals("DESIGN", p39.category)
        assertEquals(PromptExecutionStatus.COMPLETED, p39.executionStatus)
    }

    @Test fun `Prompt 38 is COMPLETED`() {
        val p38 = promptGate.getCanonicalRegistry().singleOrNull { it.promptNumber == 38 }
        assertNotNull(p38)
        assertEquals(PromptExecutionStatus.COMPLETED, p38.executionStatus)
    }

    @Test fun `design document exists and covers all required capabilities`() {
        val doc = designDoc()
        assertTrue(doc.exists(), "Design document must exist")
        val content = doc.readText()

        // Matching is by case-sensitive substring, so a longer name such as AssumptionRecord also
        // satisfies the Assumption check.
        assertTrue(content.contains("DecisionLineage"), "DecisionLineage defined")
        assertTrue(content.contains("Assumption"), "Assumption tracking defined")
        assertTrue(content.contains("OutcomeRecord"), "OutcomeRecord defined")
        assertTrue(content.contains("StaleDecisionAlert"), "StaleDecisionAlert defined")
        assertTrue(content.contains("Contradiction"), "Contradiction detection defined")
        assertTrue(content.contains("ReusablePattern"), "ReusablePattern defined")
        assertTrue(content.contains("AntiPattern"), "AntiPattern defined")
        assertTrue(content.contains("ExplanationChain"), "Explain-why defined")
        assertTrue(content.contains("CorporateMemoryService"), "CorporateMemoryService defined")
    }

    @Test fun `design document defines security boundaries`() {
        val content = designDoc().readText()

        assertTrue(content.contains("No silent supersession"), "No silent supersession")
        assertTrue(content.contains("No evidence deletion"), "No evidence deletion")
        assertTrue(content.contains("No assumption hiding"), "No assumption hiding")
        assertTrue(content.contains("No outcome fabrication"), "No outcome fabrication")
    }

    @Test fun `design document defines persistence tables`() {
        val content = designDoc().readText()

        // Because contains is case-sensitive, the capitalised type names above do not satisfy
        // these lowercase table checks.
        assertTrue(content.contains("decision_lineage"), "decision_lineage table")
        assertTrue(content.contains("assumption"), "assumption table")
        assertTrue(content.contains("outcome_record"), "outcome_record table")
        assertTrue(content.contains("stale_decision_alert"), "stale_decision_alert table")
        assertTrue(content.contains("contradiction"), "contradiction table")
    }

    @Test fun `design document defines Obsidian paths`() {
        val content = designDoc().readText()

        // The trailing slash is part of each expected path, so a mention without it does not
        // match.
        assertTrue(content.contains("/Company/Memory/Decisions/"), "Decisions path")
        assertTrue(content.contains("/Company/Memory/Assumptions/"), "Assumptions path")
        assertTrue(content.contains("/Company/Memory/Patterns/"), "Patterns path")
        assertTrue(content.contains("/Company/Memory/Lineage/"), "Lineage path")
    }

    @Test fun `design document defines anti-patterns`() {
        val content = designDoc().readText()

        assertTrue(content.contains("Decision without lineage"), "No lineage anti-pattern")
        assertTrue(content.contains("Silent assumption"), "No silent assumption anti-pattern")
        assertTrue(content.contains("Outcome-free decision"), "No outcome-free anti-pattern")
        assertTrue(content.contains("Stale evidence blindness"), "No stale blindness anti-pattern")
    }
}
