/*
 * Tests the sealed holdout workflow: a commitment that fixes an executive's holdout digest,
 * scenario count and author; a verifier that checks presented bytes against that commitment and
 * records each successful opening in a usage ledger; and an overlap guard that compares holdout
 * scenarios with development corpora. The helpers build a holdout corpus DTO, serialize it to
 * UTF-8 bytes, derive a commitment from those exact bytes and wrap commitments plus a ledger in a
 * verifier. Each test therefore seals the same bytes it later opens, unless it alters them on
 * purpose. Ledger state lives in a per-test in-memory ledger, or in a temporary file for the
 * persistence test.
 */
package app.host.executive.benchmark

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ExecutiveBenchmarkHoldoutTest {

    /**
     * Used both as the commitment's committedAt and as each open's openedAt, so the ledger entry
     * can be compared back against this one value.
     */
    private val openedAt = "2026-10-10T00:00:00Z"

    /**
     * Scenario categories cycle through the first ten schema categories: number 1 maps to index 0
     * and number 10 to index 9. With the default count of 10, each category is used once. Every
     * scenario shares one founder question stem, so passing a different stem gives a corpus of the
     * same shape but different bytes and digest. The grant test relies on this.
     */
    private fun holdoutDto(
        executive: String = "rhys",
        count: Int = 10,
        stem: String = "Holdout question stem about the sealed review number",
    ): BenchmarkCorpusDto = BenchmarkFixtures.corpusDto(
        executive,
        "HOLDOUT",
        (1..count).map { number ->
            BenchmarkFixtures.scenario(
                number,
                executive,
                "HOLDOUT",
                category = ExecutiveBenchmarkSchema.categories[(number - 1) % 10],
                founderQuestion = stem,
            )
        },
    )

    /**
     * These bytes are both hashed into the commitment and handed to open, so any change to the DTO
     * yields a different digest.
     */
    private fun bytesOf(dto: BenchmarkCorpusDto): ByteArray = BenchmarkFixtures.raw(dto).toByteArray(Charsets.UTF_8)

    /**
     * The digest is computed from the exact bytes given. The count defaults to 10 to match
     * holdoutDto's default, and overriding it produces the count-mismatch case.
     */
    private fun commitment(executive: String, bytes: ByteArray, count: Int = 10) = SealedHoldoutCommitment(
        executiveId = executive,
        scenarioCount = count,
        sha256 = BenchmarkCorpusLoader.sha256Hex(bytes),
        committedAt = openedAt,
        committedBy = "holdout-author",
    )

    /**
     * Each call gets a fresh in-memory ledger unless one is passed in. Tests that inspect recorded
     * openings must keep their own reference to the ledger.
     */
    private fun verifier(vararg commitments: SealedHoldoutCommitment, ledger: HoldoutUsageLedger = InMemoryHoldoutUsageLedger()) =
        SealedHoldoutVerifier(
            commitments = SealedHoldoutCommitments(commitments = commitments.toList()),
            ledger = ledger,
        )

    // ----- the commitment file --------------------------------------------------------------------

    @Test
    fun commitments_parse_and_malformed_ones_are_rejected() {
        val bytes = bytesOf(holdoutDto())
        val good = SealedHoldoutCommitments(commitments = listOf(commitment("rhys", bytes)))
        val raw = BenchmarkFixtures.json.encodeToString(SealedHoldoutCommitments.serializer(), good)
        // Round trip: serializing a valid commitment set and parsing it back must give an equal
        // object.
        assertEquals(good, SealedHoldoutCommitments.parse(raw))
        assertFailsWith<IllegalArgumentException> {
            // Relies on the serialized JSON containing the schema identifier as literal text, so
            // the replace swaps in an unknown schema.
            SealedHoldoutCommitments.parse(raw.replace("executive-holdout-commitments-v1", "other-schema"))
        }
        // two commitments for one executive
        assertFailsWith<IllegalArgumentException> {
            SealedHoldoutCommitments.parse(
                BenchmarkFixtures.json.encodeToString(
                    SealedHoldoutCommitments.serializer(),
                    good.copy(commitments = good.commitments + good.commitments),
                ),
            )
        }
        // a malformed digest
        assertFailsWith<IllegalArgumentException> {
            SealedHoldoutCommitments.parse(
                BenchmarkFixtures.json.encodeToString(
                    SealedHoldoutCommitments.serializer(),
                    good.copy(commitments = listOf(good.commitments.single().copy(sha256 = "abc"))),
                ),
            )
        }
        // a commitment must name who made it
        assertFailsWith<IllegalArgumentException> {
            SealedHoldoutCommitments.parse(
                BenchmarkFixtures.json.encodeToString(
                    SealedHoldoutCommitments.serializer(),
                    good.copy(commitments = listOf(good.commitments.single().copy(committedBy = " "))),
                ),
            )
        }
        // a commitment must declare at least one scenario
        assertFailsWith<IllegalArgumentException> {
            SealedHoldoutCommitments.parse(
                BenchmarkFixtures.json.encodeToString(
                    SealedHoldoutCommitments.serializer(),
                    good.copy(commitments = listOf(good.commitments.single().copy(scenarioCount = 0))),
                ),
            )
        }
    }

    // ----- the sealed test ------------------------------------------------------------------------

    @Test
    fun opening_with_the_exact_sealed_bytes_gives_access_and_records_the_attempt() {
        val bytes = bytesOf(holdoutDto())
        val ledger = InMemoryHoldoutUsageLedger()
        val opening = verifier(commitment("rhys", bytes), ledger = ledger)
            .open("rhys", bytes, "candidate-1", requester = "tester", openedAt = openedAt)

        assertTrue(opening.corpus.valid)
        assertEquals(BenchmarkSplit.HOLDOUT, opening.corpus.split)
        // The access returned by a successful open must grant the very corpus it was opened from.
        assertTrue(opening.access.grants(opening.corpus))
        val entry = ledger.entries().single()
        // The four fields are compared as one list, so a failure shows every recorded value at
        // once.
        assertEquals(listOf("rhys", "candidate-1", "tester", openedAt),
            listOf(entry.executiveId, entry.candidateVersion, entry.requester, entry.openedAt))
        // The ledger keeps the digest of the corpus actually opened, which ties each entry to
        // specific bytes.
        assertEquals(opening.corpus.sha256, entry.corpusSha256)
    }

    @Test
    fun bytes_that_differ_from_the_commitment_are_refused_and_leave_no_ledger_entry() {
        val bytes = bytesOf(holdoutDto())
        val ledger = InMemoryHoldoutUsageLedger()
        // any difference at all is a different corpus: not one byte of slack
        val tampered = bytes + " ".toByteArray(Charsets.UTF_8)
        val failure = assertFailsWith<IllegalStateException> {
            verifier(commitment("rhys", bytes), ledger = ledger).open("rhys", tampered, "candidate-1", "tester", openedAt)
        }
        assertTrue("do not match the sealed commitment" in failure.message!!)
        // The refusal must come before any write, so a rejected attempt leaves the ledger empty.
        assertTrue(ledger.entries().isEmpty())
    }

    @Test
    fun each_candidate_version_may_open_a_holdout_only_once() {
        val bytes = bytesOf(holdoutDto())
        val ledger = InMemoryHoldoutUsageLedger()
        val v = verifier(commitment("rhys", bytes), ledger = ledger)
        v.open("rhys", bytes, "candidate-1", requester = "tester", openedAt = openedAt)

        val failure = assertFailsWith<IllegalStateException> {
            // Reopening with the same executive and candidate version is refused because the
            // ledger already holds that pair.
            v.open("rhys", bytes, "candidate-1", requester = "tester", openedAt = openedAt)
        }
        assertTrue("already opened" in failure.message!!)
        // a fresh candidate version still opens
        v.open("rhys", bytes, "candidate-2", requester = "tester", openedAt = openedAt)
        // Two entries: one each for candidate-1 and candidate-2; the refused second attempt added
        // nothing.
        assertEquals(2, ledger.entries().size)
    }

    @Test
    fun a_missing_commitment_or_blank_identity_is_refused() {
        val bytes = bytesOf(holdoutDto())
        // No commitment exists for the other executive, so this is a state failure. The blank
        // candidate version and empty requester below are argument failures, and the test tells
        // the two kinds apart.
        assertFailsWith<IllegalStateException> {
            verifier(commitment("rhys", bytes)).open("orion", bytes, "candidate-1", "tester", openedAt)
        }
        assertFailsWith<IllegalArgumentException> {
            verifier(commitment("rhys", bytes)).open("rhys", bytes, " ", "tester", openedAt)
        }
        assertFailsWith<IllegalArgumentException> {
            verifier(commitment("rhys", bytes)).open("rhys", bytes, "candidate-1", "", openedAt)
        }
    }

    @Test
    fun a_development_corpus_cannot_be_sealed_and_opened_as_a_holdout() {
        val developmentBytes = bytesOf(
            BenchmarkFixtures.corpusDto(
                "rhys",
                "DEV",
                (1..10).map {
                    BenchmarkFixtures.scenario(it, "rhys", "DEV",
                        category = ExecutiveBenchmarkSchema.categories[it - 1])
                },
            ),
        )
        val failure = assertFailsWith<IllegalStateException> {
            // The commitment matches these bytes exactly, so the only reason left for refusal is
            // the corpus's DEV split.
            verifier(commitment("rhys", developmentBytes)).open("rhys", developmentBytes, "candidate-1", "tester", openedAt)
        }
        assertTrue("not a HOLDOUT corpus" in failure.message!!)
    }

    @Test
    fun a_holdout_for_another_executive_cannot_be_opened_under_this_executive() {
        val orionsBytes = bytesOf(holdoutDto("orion"))
        val failure = assertFailsWith<IllegalStateException> {
            // The other executive's holdout is committed under this executive with its own true
            // digest. The digest therefore matches, and only the executive check inside the corpus
            // can fail.
            verifier(commitment("rhys", orionsBytes)).open("rhys", orionsBytes, "candidate-1", "tester", openedAt)
        }
        assertTrue("is for orion, not rhys" in failure.message!!)
    }

    @Test
    fun a_scenario_count_that_differs_from_the_commitment_is_refused() {
        val bytes = bytesOf(holdoutDto(count = 10))
        assertFailsWith<IllegalStateException> {
            // The bytes hold 10 scenarios while the commitment declares 12.
            verifier(commitment("rhys", bytes, count = 12)).open("rhys", bytes, "candidate-1", "tester", openedAt)
        }
    }

    @Test
    fun an_invalid_sealed_corpus_is_refused_before_it_is_recorded_as_opened() {
        // bytes that match the commitment but are not a valid corpus: the ledger must not say it was opened
        val good = holdoutDto()
        // Every scenario gets an unknown category, and the commitment is then taken over these
        // invalid bytes, so the digest check passes and only corpus validation can refuse.
        val invalid = good.copy(scenarios = good.scenarios.map { it.copy(category = "IMPOSSIBLE") })
        val bytes = bytesOf(invalid)
        val ledger = InMemoryHoldoutUsageLedger()
        assertFailsWith<IllegalStateException> {
            verifier(commitment("rhys", bytes), ledger = ledger).open("rhys", bytes, "candidate-1", "tester", openedAt)
        }
        // An empty ledger shows that validation runs before the opening is recorded.
        assertTrue(ledger.entries().isEmpty())
    }

    // ----- the grant ------------------------------------------------------------------------------

    @Test
    fun access_grants_only_the_exact_holdout_it_was_issued_for() {
        val openedFrom = bytesOf(holdoutDto())
        val opening = verifier(commitment("rhys", openedFrom)).open("rhys", openedFrom, "candidate-1", "tester", openedAt)

        val otherHoldout = BenchmarkFixtures.load(holdoutDto(stem = "A different sealed holdout question stem number"),
            expectedScenarioCount = 10, minimumScenariosPerCategory = 1)
        // Asserting validity first ensures the refusal below comes from a digest mismatch, not
        // from an invalid corpus.
        assertTrue(otherHoldout.valid, otherHoldout.findings.toString())

        assertFalse(opening.access.grants(otherHoldout))
        assertFalse(opening.access.grants(BenchmarkFixtures.smallCorpus(40)))

        val development = BenchmarkFixtures.smallCorpus(40)
        // The access is built directly with the development corpus's own digest and is still
        // refused. A grant therefore depends on the HOLDOUT split as well as on the digest.
        assertFalse(
            SealedHoldoutAccess("rhys", sha256 = development.sha256, candidateVersion = "v1").grants(development),
            "a development corpus is never granted",
        )
    }

    // ----- the ledger -----------------------------------------------------------------------------

    @Test
    fun the_file_ledger_persists_across_instances() {
        // The temporary directory is removed in the finally block, even when an assertion fails.
        val dir = Files.createTempDirectory("holdout-ledger-test")
        try {
            val ledgerPath = dir.resolve("ledger.jsonl")
            val bytes = bytesOf(holdoutDto())
            val commitments = SealedHoldoutCommitments(commitments = listOf(commitment("rhys", bytes)))

            SealedHoldoutVerifier(commitments, FileHoldoutUsageLedger(ledgerPath))
                .open("rhys", bytes, "candidate-1", requester = "tester", openedAt = openedAt)

            // a fresh instance over the same file still refuses the candidate version already opened
            val reloaded = FileHoldoutUsageLedger(ledgerPath)
            // A second ledger instance over the same file sees the entry written through the first
            // instance.
            assertEquals(1, reloaded.entries().size)
            assertEquals("candidate-1", reloaded.entries().single().candidateVersion)
            assertFailsWith<IllegalStateException> {
                SealedHoldoutVerifier(commitments, reloaded).open("rhys", bytes, "candidate-1", "tester", openedAt)
            }
            // and a new candidate version still opens
            SealedHoldoutVerifier(commitments, reloaded).open("rhys", bytes, "candidate-2", "tester", openedAt)
            // A third instance reads both lines, so the candidate-2 opening was appended to the
            // file.
            assertEquals(2, FileHoldoutUsageLedger(ledgerPath).entries().size)

            // an absent ledger file is empty, not an error
            val absent = FileHoldoutUsageLedger(dir.resolve("absent.jsonl"))
            // Reading a path that was never written yields no entries rather than an exception.
            assertTrue(absent.entries().isEmpty())
        } finally {
            dir.toFile().deleteRecursively()
        }
    }

    // ----- the overlap guard ----------------------------------------------------------------------

    private val unrelated = BenchmarkFixtures.scenario(1, "orion", "HOLDOUT").copy(
        title = "Supplier concentration review for the warehouse lease",
        founderQuestion = "Should we sign the three year warehouse lease before the supplier contract renews?",
        companyContext = "A small distributor is weighing a long lease against an uncertain supplier renewal and seasonal demand.",
        evidence = listOf(
            BenchmarkFixtures.evidence("ev-1", value = "1000", unit = "money", currency = "NZD")
                .copy(statement = "The lease costs one thousand per month over thirty six months."),
            BenchmarkFixtures.evidence("ev-2", value = "250", unit = "money", currency = "NZD")
                .copy(statement = "Seasonal demand varies by a quarter between the peak and the trough."),
            BenchmarkFixtures.evidence("ev-3").copy(
                statement = "The supplier has not confirmed its renewal terms in writing."),
        ),
    )

    /**
     * Ten DEV scenarios for one executive, one per schema category, serving as the development
     * side of the overlap checks.
     */
    private fun devDto(): BenchmarkCorpusDto = BenchmarkFixtures.corpusDto(
        "rhys",
        "DEV",
        (1..10).map {
            BenchmarkFixtures.scenario(it, "rhys", "DEV",
                category = ExecutiveBenchmarkSchema.categories[it - 1])
        },
    )

    @Test
    fun the_overlap_guard_flags_a_copied_title_and_a_close_paraphrase_but_not_an_unrelated_scenario() {
        val development = devDto()
        val originalDev = development.scenarios.first()
        // Keeps the fixture title of scenario 1 but changes the question. The test expects that
        // title to equal development scenario 1's title, so only the title rule fires.
        val copiedTitle = BenchmarkFixtures.scenario(1, "rhys", "HOLDOUT").copy(
            founderQuestion = "A completely different question about hiring plans?")
        // A copy of development scenario 1 with a new id, a new title and one phrase of the
        // question changed. Only the similarity measure can catch it.
        val paraphrase = originalDev.copy(
            id = "RHYS-HOLDOUT-002",
            title = "A reworded title about the quarterly pilot",
            founderQuestion = originalDev.founderQuestion.replace("do about", "decide about"),
        )
        val holdout = BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", listOf(copiedTitle, paraphrase, unrelated.copy(id = "RHYS-HOLDOUT-003")))

        val findings = HoldoutOverlapGuard.findings(holdout, listOf(development))
        // Findings are strings that begin with the holdout scenario id and name the rule that
        // fired.
        assertTrue(findings.any { it.startsWith("RHYS-HOLDOUT-001") && "same title" in it }, findings.toString())
        assertTrue(findings.any { it.startsWith("RHYS-HOLDOUT-002") && "similar to" in it }, findings.toString())
        // The unrelated distributor scenario must produce no finding at all.
        assertTrue(findings.none { it.startsWith("RHYS-HOLDOUT-003") }, findings.toString())
    }

    @Test
    fun the_overlap_guard_flags_an_identical_founder_question() {
        val development = devDto()
        val copied = unrelated.copy(
            id = "RHYS-HOLDOUT-001",
            founderQuestion = development.scenarios[2].founderQuestion,
        )
        val findings = HoldoutOverlapGuard.findings(
            BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", listOf(copied)),
            listOf(development),
        )
        assertTrue(findings.any { "same founder question as rhys RHYS-DEV-003" in it }, findings.toString())
    }

    @Test
    fun overlap_is_checked_against_every_executives_development_corpus() {
        val orionsDevelopment = BenchmarkFixtures.corpusDto(
            "orion",
            "DEV",
            (1..10).map {
                BenchmarkFixtures.scenario(it, "orion", "DEV",
                    category = ExecutiveBenchmarkSchema.categories[it - 1])
            },
        )
        // Holdout scenario 4 is expected to overlap the other executive's development scenario 4.
        // The guard scans every development corpus in the list, and each finding names the matched
        // executive and scenario id.
        val copied = BenchmarkFixtures.scenario(4, "rhys", "HOLDOUT")
        val holdout = BenchmarkFixtures.corpusDto("rhys", "HOLDOUT", listOf(copied))
        val findings = HoldoutOverlapGuard.findings(holdout, listOf(devDto(), orionsDevelopment))
        assertTrue(findings.any { "orion ORION-DEV-004" in it }, findings.toString())
    }

    @Test
    fun similarity_is_symmetric_and_bounded() {
        val a = devDto().scenarios[0]
        val b = unrelated
        val ab = HoldoutOverlapGuard.similarity(a, b)
        val ba = HoldoutOverlapGuard.similarity(b, a)
        // Swapping the arguments must give the same score, within a 1e-12 tolerance for
        // floating-point rounding.
        assertEquals(ab, ba, 1e-12)
        assertTrue(ab in 0.0..1.0)
        // A scenario compared with itself scores exactly 1.0, the top of the range.
        assertEquals(1.0, HoldoutOverlapGuard.similarity(a, a), 1e-12)
        // The unrelated scenario must score below 0.7 against a development scenario.
        assertTrue(ab < 0.7)
    }
}
