/*
 * Checks the shipped holdout commitments file, parsed once from raw resource text into two fields
 * that every test reads. Each commitment is checked against the executive registry and against the
 * development corpus hashes. The raw text is scanned for its size and for scenario field names. A
 * verifier built on the same commitments must refuse wrong input and leave its ledger empty.
 */
package app.host.executive.benchmark

import app.host.executive.ExecutiveOutputExecutiveRegistry
import java.time.OffsetDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The shipped commitment holdout: only hashes of sealed holdouts ship. */
class ShippedHoldoutCommitmentsTest {
    /**
     * Kept as raw text as well as parsed, so the last content test can measure its length and
     * search it for field names.
     */
    private val raw = ShippedBenchmarkCorpora.resource("holdout-commitments.json").toString(Charsets.UTF_8)
    /**
     * Parsed in the field initializer, so a parse failure fails construction and therefore every
     * test in the class.
     */
    private val commitments = SealedHoldoutCommitments.parse(raw)

    @Test
    fun the_shipped_commitments_describe_complete_thirty_scenario_holdouts_for_known_executives() {
        // Ids of registered definitions; a commitment naming any other id fails the check below.
        val known = ExecutiveOutputExecutiveRegistry.definitions.map { it.id }.toSet()
        assertTrue(commitments.commitments.isNotEmpty())
        commitments.commitments.forEach { commitment ->
            assertTrue(
                commitment.executiveId in known,
                "${commitment.executiveId} is not a registered Executive",
            )
            assertEquals(30, commitment.scenarioCount, "${commitment.executiveId} scenario count")
            assertTrue(commitment.committedBy.isNotBlank(), "${commitment.executiveId} committedBy")
            // The sealing date must parse as an offset date-time.
            OffsetDateTime.parse(commitment.committedAt)
        }
    }

    @Test
    fun no_sealed_commitment_equals_the_hash_of_a_development_corpus() {
        // A sealed hash equal to a development corpus hash would mean the holdout has the same
        // bytes as a shipped corpus.
        val developmentHashes = ShippedBenchmarkCorpora.entries.map { it.sha256 }.toSet()
        commitments.commitments.forEach { commitment ->
            assertFalse(
                commitment.sha256 in developmentHashes,
                "${commitment.executiveId} commitment is a development corpus hash",
            )
        }
        // The sizes match only when no two commitments share a hash: three commitments with two
        // distinct hashes give 3 against 2 and fail.
        assertEquals(
            commitments.commitments.size,
            commitments.commitments.map { it.sha256 }.toSet().size,
            "two Executives share one holdout hash",
        )
    }

    @Test
    fun the_commitments_file_holds_hashes_only() {
        // A generous ceiling: hash records take a few kilobytes, while inline scenario data would run past it.
        assertTrue(raw.length < 6_000, "the file is ${raw.length} characters")
        // Field names of scenario records; any of them in the file means scenario content leaked
        // in.
        listOf("founderQuestion", "companyContext", "mustSurface", "mustNotAssert", "validatorOutcomesAcceptable")
            .forEach { marker ->
                assertFalse(raw.contains(marker), "the commitments file must not contain scenario content such as $marker")
            }
    }

    @Test
    fun the_verifier_refuses_bytes_that_do_not_match_a_shipped_commitment_and_records_nothing() {
        // A fresh in-memory ledger, so the final check sees only what these two calls recorded.
        val ledger = InMemoryHoldoutUsageLedger()
        val verifier = SealedHoldoutVerifier(commitments, ledger)
        val sealed = commitments.commitments.first().executiveId

        val mismatch = assertFailsWith<IllegalStateException> {
            verifier.open(sealed, "not the sealed holdout".toByteArray(), "candidate-1", "tester", "2026-10-10T00:00:00Z")
        }
        assertTrue(mismatch.message!!.contains("do not match the sealed commitment"))
        // An id with no commitment is refused with a different message from a hash mismatch.
        val unknown = assertFailsWith<IllegalStateException> {
            verifier.open("nobody", ByteArray(0), "candidate-1", "tester", "2026-10-10T00:00:00Z")
        }
        assertTrue(unknown.message!!.contains("no sealed holdout commitment exists"))
        // Neither refusal may leave a usage record.
        assertTrue(ledger.entries().isEmpty())
    }
}
