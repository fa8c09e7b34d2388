package app.host.governance

import app.host.persistence.Database
import app.host.search.SearchIndexService
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * Migration proof. Shows that opening an already-migrated database is idempotent and that
 * existing data is preserved across a close/reopen, and that the search-index rebuild is the
 * recovery primitive for FTS5 tables.
 */
class MigrationProofTest {

    private val tempDir: File = Files.createTempDirectory("colter-migration-proof").toFile()
    private val dbPath: String = tempDir.absolutePath + "/app.db"
    /**
     * Every handle opened is tracked here, so teardown closes whatever a failed test left open.
     */
    private val relays = mutableListOf<Database>()

    @AfterEach
    fun tearDown() {
        // Each close is wrapped so one failing handle does not stop the rest from closing or the
        // directory from being deleted.
        relays.forEach { runCatching { it.close() } }
        tempDir.deleteRecursively()
    }

    @Test
    fun opening_an_already_migrated_database_is_idempotent_and_non_destructive() {
        // First open: migrate a fresh database and seed a row.
        val first = Database.open(dbPath)
        relays += first
        first.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO conversation(id, workspace_id, title, type, is_group, created_at, last_activity_at) VALUES(?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, "conv-mig"); ps.setString(2, "ws-mig"); ps.setString(3, "Migration proof conversation")
                ps.setString(4, "ONE_TO_ONE"); ps.setInt(5, 0)
                ps.setString(6, "2025-01-01T00:00:00Z"); ps.setString(7, "2025-01-01T00:00:00Z")
                ps.executeUpdate()
            }
        }
        first.close()
        // The closed handle is dropped from the list so teardown does not close it a second time.
        relays -= first

        // Re-open the SAME on-disk database.
        val second = Database.open(dbPath)
        relays += second

        // Existing data is preserved across the re-open (non-destructive initialization).
        val count = second.withConnection { c ->
            c.prepareStatement("SELECT COUNT(*) AS n FROM conversation WHERE id = ?").use { ps ->
                ps.setString(1, "conv-mig")
                // An empty result counts as zero so a missing row fails the assertion instead of
                // throwing.
                ps.executeQuery().use { rs -> if (rs.next()) rs.getLong("n") else 0L }
            }
        }
        assertEquals(1L, count, "seeded conversation survives a re-open (non-destructive migration)")

        // Every core table is still present after re-open.
        second.withConnection { c ->
            val tables = mutableListOf<String>()
            c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name").use { rs ->
                while (rs.next()) tables += rs.getString("name")
            }
            // Each core table must still exist after the second open, proving initialization did
            // not drop or recreate them away.
            listOf(
                "conversation", "message", "agent_definition", "skill", "mt_record", "attachment", "provider_config",
            ).forEach { t -> assertTrue(t in tables, "table $t is present after re-open") }
        }
    }

    @Test
    fun search_index_rebuild_is_the_migration_recovery_primitive_for_fts5_tables() {
        val db = Database.open(dbPath)
        relays += db
        // Constructing the service is expected to create message_fts, which the next step drops.
        SearchIndexService(db)

        // Simulate the damage a migration must be able to recover from: drop the FTS5 table.
        db.withConnection { c -> c.createStatement().executeUpdate("DROP TABLE message_fts") }
        // Re-open, then rebuild the index (the recovery path).
        val reopened = Database.open(dbPath)
        relays += reopened
        val result = SearchIndexService(reopened).rebuild()

        // After rebuild the integrity checks pass.
        val integrity = SearchIndexService(reopened).integrityCheck()
        assertTrue(integrity.allOk, "after rebuild following a dropped FTS5 table, integrity is restored")
        // The rebuild result must name message_fts among its entries, showing the dropped table
        // was recreated.
        assertTrue(result.entries.any { it.table == "message_fts" }, "message_fts is rebuilt")
    }
}
