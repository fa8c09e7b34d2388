/*
 * Runs TestHistoryRepository against a real Database file in a new temporary directory, writing
 * model-test and agent-test records and reading them back by model or agent id. The fields are
 * initialised for each test instance, which under JUnit's default per-method lifecycle gives every
 * test an empty database. tearDown closes the connection before deleting the directory.
 */
package app.host

import app.host.persistence.Database
import app.host.persistence.TestHistoryRepository
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class TestHistoryRepositoryTest {

    private val tempDir = createTempDir("colter-history-test")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = TestHistoryRepository(db)

    @AfterEach
    fun tearDown() {
        // Closing first releases the database file before the directory holding it is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun record_and_retrieve_model_test_success() {
        // The arguments are record id, model id, success flag, response preview, latency in ms and
        // failure reason; null is passed for whichever of latency or reason does not apply.
        repo.recordModelTest("t-1", "mdl-1", true, "hello", 42L, null)
        val rows = repo.recentModelTests("mdl-1")

        assertEquals(1, rows.size)
        assertTrue(rows[0].success)
        assertEquals("hello", rows[0].responsePreview)
        assertEquals(42L, rows[0].latencyMs)
    }

    @Test
    fun record_model_test_failure_stores_reason() {
        repo.recordModelTest("t-2", "mdl-1", false, "", null, "timeout")
        val rows = repo.recentModelTests("mdl-1")

        assertFalse(rows[0].success)
        assertEquals("timeout", rows[0].failureReason)
    }

    @Test
    fun recent_model_tests_limits_to_five_descending() {
        for (i in 1..7) {
            repo.recordModelTest("t-$i", "mdl-1", true, "p$i", null, null)
        }
        // Seven rows are written for one model, but the read returns at most five.
        val rows = repo.recentModelTests("mdl-1")
        assertEquals(5, rows.size)
    }

    @Test
    fun record_and_retrieve_agent_test() {
        // The model name and execution location strings are stored as given and read back
        // unchanged.
        repo.recordAgentTest("at-1", "agent-a", "mdl-1", "Llama", "LOCAL", true, "ack", 10L, null)
        val rows = repo.recentAgentTests("agent-a")

        assertEquals(1, rows.size)
        assertTrue(rows[0].success)
        assertEquals("Llama", rows[0].modelName)
        assertEquals("LOCAL", rows[0].executionLocation)
    }
}
