/*
 * Guards a sealed holdout corpus: a commitments file pins each executive's holdout to one digest
 * and scenario count. SealedHoldoutVerifier opens the bytes only when they match that commitment
 * and decode as a valid HOLDOUT corpus for the same executive. A usage ledger records each
 * opening, so one candidate version cannot open the same holdout twice. The verifier reads and
 * writes the ledger only after every content check has passed, and the runner later demands the
 * access value it returns before running a holdout. HoldoutOverlapGuard separately flags holdout
 * scenarios whose title, founder question or wording repeat a development scenario.
 */
package app.host.executive.benchmark

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A published promise: the holdout for this Executive is exactly the file with this digest. */
@Serializable
data class SealedHoldoutCommitment(
    val executiveId: String,
    val scenarioCount: Int,
    val sha256: String,
    val committedAt: String,
    val committedBy: String,
)

/** The commitments file; it carries digests only, never scenario content. */
@Serializable
data class SealedHoldoutCommitments(
    val schemaVersion: String = SCHEMA,
    val commitments: List<SealedHoldoutCommitment>,
) {
    companion object {
        const val SCHEMA = "executive-holdout-commitments-v1"
        /**
         * Unknown keys are rejected, so a misspelt or extra field makes parse throw instead of
         * being silently dropped.
         */
        private val json = Json { ignoreUnknownKeys = false }
        /**
         * Matched against the whole string only: uppercase hex, a prefix or surrounding spaces all
         * fail.
         */
        private val digest = Regex("[0-9a-f]{64}")

        fun parse(raw: String): SealedHoldoutCommitments {
            val parsed = json.decodeFromString(serializer(), raw)
            // Validation runs in a fixed order: schema, then duplicate executives, then each
            // commitment's fields. The first failing require throws IllegalArgumentException with
            // its message.
            require(parsed.schemaVersion == SCHEMA) { "schemaVersion must be $SCHEMA" }
            val ids = parsed.commitments.map { it.executiveId }
            // Comparing list size to set size catches a repeated executiveId, e.g. three
            // commitments naming only two executives.
            require(ids.size == ids.toSet().size) { "one commitment per executive" }
            parsed.commitments.forEach {
                require(it.executiveId.isNotBlank()) { "a commitment needs an executive" }
                require(digest.matches(it.sha256)) { "${it.executiveId}: sha256 must be 64 lowercase hex characters" }
                require(it.scenarioCount >= 1) { "${it.executiveId}: a commitment declares at least one scenario" }
                require(it.committedAt.isNotBlank() && it.committedBy.isNotBlank()) { "${it.executiveId}: a commitment names when and by whom" }
            }
            return parsed
        }
    }
}

/** One opening of a sealed holdout; each candidate version gets one. */
@Serializable
data class HoldoutUsageEntry(
    val executiveId: String,
    val candidateVersion: String,
    val requester: String,
    val openedAt: String,
    val corpusSha256: String,
)

interface HoldoutUsageLedger {
    fun entries(): List<HoldoutUsageEntry>
    fun record(entry: HoldoutUsageEntry)
}

class InMemoryHoldoutUsageLedger : HoldoutUsageLedger {
    private val recorded = mutableListOf<HoldoutUsageEntry>()

    /**
     * Returns a snapshot copy, so a caller's list never grows when later records arrive.
     */
    @Synchronized override fun entries(): List<HoldoutUsageEntry> = recorded.toList()

    @Synchronized override fun record(entry: HoldoutUsageEntry) { recorded += entry }
}

/** An append-only JSON-lines ledger, so the once-per-version rule survives a restart. */
class FileHoldoutUsageLedger(private val path: Path) : HoldoutUsageLedger {
    private val json = Json { encodeDefaults = true }

    /**
     * A missing file means no openings yet. Blank lines are skipped, and any other malformed line
     * makes decoding throw.
     */
    @Synchronized override fun entries(): List<HoldoutUsageEntry> =
        if (!Files.exists(path)) emptyList()
        else Files.readAllLines(path).filter { it.isNotBlank() }.map { json.decodeFromString(HoldoutUsageEntry.serializer(), it) }

    @Synchronized override fun record(entry: HoldoutUsageEntry) {
        path.parent?.let { Files.createDirectories(it) }
        Files.writeString(
            path, json.encodeToString(HoldoutUsageEntry.serializer(), entry) + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND,
        )
    }
}

data class HoldoutOpening(val corpus: LoadedBenchmarkCorpus, val access: SealedHoldoutAccess)

/**
 * Opens a sealed holdout only for the exact committed bytes, only once per candidate version, and
 * records the opening only after every check has passed.
 */
class SealedHoldoutVerifier(
    private val commitments: SealedHoldoutCommitments,
    private val ledger: HoldoutUsageLedger,
) {
    /**
     * Checks run in a fixed order: arguments, commitment lookup, digest, decoding, split,
     * executive, scenario count, corpus validity, then the once-per-version ledger check. The
     * opening is recorded and access returned only if all of them pass.
     */
    fun open(executiveId: String, bytes: ByteArray, candidateVersion: String, requester: String, openedAt: String): HoldoutOpening {
        require(candidateVersion.isNotBlank()) { "a candidate version is required" }
        require(requester.isNotBlank()) { "a requester is required" }
        // checkNotNull throws IllegalStateException when no commitment names this executive.
        val commitment = checkNotNull(commitments.commitments.firstOrNull { it.executiveId == executiveId }) {
            "no sealed holdout commitment exists for $executiveId"
        }
        val sha = BenchmarkCorpusLoader.sha256Hex(bytes)
        // The digest is compared before decoding, so bytes that differ from the committed file are
        // never parsed.
        check(sha == commitment.sha256) { "the bytes for $executiveId do not match the sealed commitment" }
        val corpus = try {
            BenchmarkCorpusLoader.parse(bytes.toString(Charsets.UTF_8), commitment.scenarioCount, 1)
        } catch (e: IllegalArgumentException) {
            // Parse failures are rethrown as IllegalStateException, so a sealed file that does not
            // decode fails like the other content checks rather than like a bad argument.
            throw IllegalStateException("the sealed holdout for $executiveId does not decode", e)
        }
        check(corpus.split == BenchmarkSplit.HOLDOUT) { "the sealed file is not a HOLDOUT corpus" }
        check(corpus.executiveId == executiveId) { "the sealed holdout is for ${corpus.executiveId}, not $executiveId" }
        check(corpus.corpus.scenarios.size == commitment.scenarioCount) {
            "the holdout has ${corpus.corpus.scenarios.size} scenarios, the commitment says ${commitment.scenarioCount}"
        }
        corpus.requireValid()
        // The lookup matches executive and candidate version together, so another version of the
        // same executive may still open this holdout.
        check(ledger.entries().none { it.executiveId == executiveId && it.candidateVersion == candidateVersion }) {
            "candidate version $candidateVersion already opened the $executiveId holdout"
        }
        // Recording comes last, so a rejected attempt does not use up the version's one opening.
        ledger.record(HoldoutUsageEntry(executiveId, candidateVersion, requester, openedAt, corpus.sha256))
        return HoldoutOpening(corpus, SealedHoldoutAccess(executiveId, corpus.sha256, candidateVersion))
    }
}

/** Finds holdout scenarios that copy or closely paraphrase a development scenario. */
object HoldoutOverlapGuard {
    const val SIMILARITY_LIMIT = 0.7
    private val word = Regex("[a-z0-9]+")

    /**
     * Compares every holdout scenario with every scenario of every development corpus. Each pair
     * yields at most one finding, trying exact title first, then exact founder question, then word
     * similarity.
     */
    fun findings(holdout: BenchmarkCorpusDto, development: List<BenchmarkCorpusDto>): List<String> =
        holdout.scenarios.flatMap { h ->
            development.flatMap { d ->
                d.scenarios.mapNotNull { s ->
                    val where = "${d.executiveId} ${s.id}"
                    when {
                        same(h.title, s.title) -> "${h.id}: same title as $where"
                        same(h.founderQuestion, s.founderQuestion) -> "${h.id}: same founder question as $where"
                        // Example: word sets {a, b, c} and {b, c, d} share 2 of 4 words, giving
                        // 0.5, which is below the limit. A pair sharing 7 of 10 words reaches 0.7
                        // and is reported.
                        similarity(h, s) >= SIMILARITY_LIMIT -> "${h.id}: similar to $where"
                        else -> null
                    }
                }
            }
        }

    /** Jaccard overlap of the words a reader sees: title, question, context and evidence. */
    fun similarity(a: BenchmarkScenarioDto, b: BenchmarkScenarioDto): Double {
        val x = words(a)
        val y = words(b)
        // Two scenarios with no words at all count as identical; this also avoids a division by
        // zero.
        if (x.isEmpty() && y.isEmpty()) return 1.0
        return (x intersect y).size.toDouble() / (x union y).size
    }

    private fun words(s: BenchmarkScenarioDto): Set<String> =
        word.findAll((listOf(s.title, s.founderQuestion, s.companyContext) + s.evidence.map { it.statement }).joinToString(" ").lowercase())
            .map { it.value }.toSet()

    /**
     * Surrounding whitespace and letter case are ignored.
     */
    private fun same(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)
}
