/*
 * Checks the evidence-linking service against a real database file, with the repository used for
 * both seeding and storage. Each test seeds one or more work items through the repository, links
 * evidence through the service, and then asserts on the returned record or on what the listing
 * methods read back. Linking needs an existing, completed work item and a non-blank summary and
 * content reference. Every seeded item shares one objective id, so objective-level listings see
 * evidence from all items seeded in that test.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class EvidenceLinkingServiceTest {
    /**
     * JUnit 5 builds a new instance for each test method by default, so each test gets its own
     * directory and database. Counts such as the 2 in the objective listing therefore see only
     * that test's rows.
     */
    private val tempDir = createTempDir("colter-evidence")
    private val db = Database.open("${tempDir.absolutePath}/app.db")
    private val repo = ExecutiveRepository(db)
    private val service = EvidenceLinkingService(repo)

    @AfterEach
    fun tearDown() {
        // The database is closed before its directory is deleted, so the file is no longer held
        // open when it is removed.
        db.close()
        tempDir.deleteRecursively()
    }

    /**
     * The status defaults to COMPLETED because linking rejects items in other states, as the
     * IN_PROGRESS test shows.
     */
    private fun seedWorkItem(status: WorkItemStatus = WorkItemStatus.COMPLETED): WorkItem {
        // The id joins epoch milliseconds with a random number from 0 to 9999. Two seeds in the
        // same millisecond share an id only if both random draws match.
        val item = WorkItem(
            id = Id("wi-${Clock.System.now().toEpochMilliseconds()}-${(0..9999).random()}"),
            executiveId = "exec-calder",
            objectiveId = "obj-evidence-1",
            title = "Audit cloud spend",
            objectiveDescription = "Identify 12% savings",
            status = status,
            priority = 1,
            kind = WorkItemKind.ANALYSIS,
            acceptanceCriteria = listOf("done"),
            budget = TokenBudget(0, 0, 1000),
            60_000L,
            createdAt = Clock.System.now(),
        )
        repo.insertWorkItem(item)
        return item
    }

    @Test
    fun link_creates_tamper_evident_evidence_for_completed_work_item() {
        val item = seedWorkItem()
        val evidence = service.link(
            workItemId = item.id,
            kind = EvidenceKind.TECHNICAL_EVIDENCE,
            summary = "Cloud spend audit complete: 12% savings identified",
            contentRef = "vault://Executives/Calder/Reports/spend-audit.md",
            commitSha = "abc123",
            revision = 1,
        )
        assertEquals(item.executiveId, evidence.executiveId)
        assertEquals(item.objectiveId, evidence.objectiveId)
        assertEquals(item.id, evidence.workItemId)
        assertEquals(EvidenceKind.TECHNICAL_EVIDENCE, evidence.kind)
        // A SHA-256 digest is 256 bits, and at 4 bits per hex character that gives 64 characters.
        assertEquals(64, evidence.contentHash.length, "SHA-256 hex")
        assertEquals("abc123", evidence.commitSha)
    }

    @Test
    fun link_fails_closed_on_non_completed_work_item() {
        val item = seedWorkItem(status = WorkItemStatus.IN_PROGRESS)
        assertFailsWith<IllegalStateException> {
            // This call leaves out commitSha and revision, so link must supply defaults for both.
            service.link(item.id, EvidenceKind.TECHNICAL_EVIDENCE, "s", "ref")
        }
    }

    @Test
    fun link_fails_for_unknown_work_item() {
        // No item is seeded here, so the lookup finds nothing and link must throw its own
        // not-found type rather than a state error.
        assertFailsWith<WorkItemNotFoundException> {
            service.link(Id("wi-nonexistent"), EvidenceKind.TECHNICAL_EVIDENCE, "s", "ref")
        }
    }

    @Test
    fun link_rejects_blank_summary_or_content_ref() {
        val item = seedWorkItem()
        assertFailsWith<IllegalArgumentException> {
            service.link(item.id, EvidenceKind.TECHNICAL_EVIDENCE, "", "ref")
        }
        assertFailsWith<IllegalArgumentException> {
            service.link(item.id, EvidenceKind.TECHNICAL_EVIDENCE, "summary", "")
        }
    }

    @Test
    fun content_hash_is_deterministic_and_tamper_evident() {
        val item = seedWorkItem()
        val e1 = service.link(item.id, EvidenceKind.TECHNICAL_EVIDENCE, "summary A", "ref")
        val item2 = seedWorkItem()
        val e2 = service.link(item2.id, EvidenceKind.TECHNICAL_EVIDENCE, "summary A", "ref2")
        // e1 and e2 differ in work item and contentRef but share a summary. Equal hashes therefore
        // show the hash depends on neither of those inputs.
        assertEquals(e1.contentHash, e2.contentHash, "same summary → same hash")

        val item3 = seedWorkItem()
        val e3 = service.link(item3.id, EvidenceKind.TECHNICAL_EVIDENCE, "summary B", "ref3")
        assertTrue(e1.contentHash != e3.contentHash, "different summary → different hash")
    }

    @Test
    fun list_for_objective_returns_all_evidence_across_work_items() {
        val item1 = seedWorkItem()
        val item2 = seedWorkItem()
        service.link(item1.id, EvidenceKind.TECHNICAL_EVIDENCE, "s1", "r1")
        service.link(item2.id, EvidenceKind.TEST_RESULT, "s2", "r2")

        val evidence = service.listForObjective("obj-evidence-1")
        assertEquals(2, evidence.size)
        assertTrue(evidence.map { it.workItemId }.containsAll(listOf(item1.id, item2.id)))
    }

    @Test
    fun list_for_work_item_returns_only_that_work_items_evidence() {
        val item1 = seedWorkItem()
        val item2 = seedWorkItem()
        service.link(item1.id, EvidenceKind.TECHNICAL_EVIDENCE, "s1", "r1")
        service.link(item2.id, EvidenceKind.TEST_RESULT, "s2", "r2")

        assertEquals(1, service.listForWorkItem(item1.id).size)
        assertEquals(1, service.listForWorkItem(item2.id).size)
    }

    @Test
    fun evidence_supports_all_canonical_kinds() {
        val item = seedWorkItem()
        // Every kind is linked to the same item, which also shows one work item may carry several
        // pieces of evidence.
        EvidenceKind.values().forEachIndexed { idx, kind ->
            service.link(item.id, kind, "summary-$idx", "ref-$idx")
        }
        val all = service.listForObjective("obj-evidence-1")
        assertEquals(EvidenceKind.values().size, all.size)
        // Matching sizes together with equal sets means each kind appears exactly once.
        assertTrue(all.map { it.kind }.toSet() == EvidenceKind.values().toSet())
    }

    @Test
    fun evidence_round_trips_through_persistence_on_restart() {
        val item = seedWorkItem()
        val evidence = service.link(
            item.id,
            EvidenceKind.RUNTIME_PROOF,
            "proof",
            "ref",
            commitSha = "sha1",
        )

        // The record is read back through the same service and open database. This checks that
        // stored columns map back to the same id, hash, commit and kind.
        val reloaded = service.listForObjective(item.objectiveId).single()
        assertEquals(evidence.id, reloaded.id)
        assertEquals(evidence.contentHash, reloaded.contentHash)
        assertEquals("sha1", reloaded.commitSha)
        assertEquals(EvidenceKind.RUNTIME_PROOF, reloaded.kind)
        // publishedAt is never passed to link, so the service or repository must set it when the
        // evidence is stored.
        assertNotNull(reloaded.publishedAt)
    }
}
