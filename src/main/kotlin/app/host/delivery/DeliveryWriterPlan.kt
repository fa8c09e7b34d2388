package app.host.delivery

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * What a worker proposes after one step: its verdict, a summary, the source changes it asks to
 * write (a builder's; other roles propose none) and the findings behind a negative verdict.
 */
@Serializable
data class DeliveryWorkerProposal(
    val role: WorkerRole,
    val summary: String,
    val verdict: String,
    val changes: List<DeliverySourceChange> = emptyList(),
    val findings: List<String> = emptyList(),
) {
    /** The changes as they may be written: whole files only; replacements must be folded in first. */
    fun applicableChanges(): List<DeliverySourceChange> {
        // One change still carrying replacements fails the whole list, so nothing is written until
        // every replacement has been folded into whole content.
        require(changes.all { it.replacements.isEmpty() }) { "Replacements must be materialized against their input before they are applied" }
        // Nothing is filtered, and an empty list passes.
        return changes
    }
}

/**
 * One whole-file change a worker proposes: the path, the hash the file must still have before it
 * is written ("MISSING" for a file that does not exist yet) and the complete new content. A native
 * builder may instead name exact [replacements] in an existing file (content left empty); they are
 * folded into whole content before anything is written. Absent replacements are not encoded, so
 * stored changes keep their hashes.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DeliverySourceChange(
    val path: String,
    val beforeHash: String,
    val content: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val replacements: List<DeliverySourceReplacement> = emptyList(),
)

/** One exact text replacement: [find] must occur exactly once in the file it is applied to. */
@Serializable
data class DeliverySourceReplacement(val find: String, val replace: String)

/** The fixed write scope and checks of the assessment writer task. */
object DeliveryAssessmentTaskPolicy {
    /**
     * The trailing slash makes this a folder entry for DeliveryWriterTurn.permits.
     * "docs/assessment/a.md" and "docs/assessment/x/b.md" pass, but "docs/assessment" and
     * "docs/assessment-old.md" do not.
     */
    val PATHS: List<String> = listOf("docs/assessment/")
    /**
     * git diff --check exits non-zero on whitespace errors or leftover conflict markers in the
     * diff.
     */
    val CHECKS: List<String> = listOf("git diff --check")
}

/** One writer turn: the lane, the session and process that hold it, its branch, cards, write scope and checks. */
@Serializable
data class DeliveryWriterTurn(
    val lane: String,
    val sessionId: String,
    val pid: Long,
    val startedAt: String,
    val branch: String,
    val cardIds: List<String>,
    val allowedPaths: List<String>,
    val checks: List<String>,
    val itemId: String,
) {
    /** True when [path] lies in this turn's write scope (an entry ending in "/" is a folder). */
    fun permits(path: String): Boolean = allowedPaths.any { if (it.endsWith("/")) path.startsWith(it) else path == it }
}

/** The predecessor and node records an assessment successor mission is bound to, each with its hash. */
@Serializable
data class DeliveryAssessmentSuccessor(
    val predecessorRef: String,
    val predecessorSha256: String,
    val nodeRef: String,
    val nodeSha256: String,
)

/** A serialized plan of writer turns in one worktree, bound to the operator's authorisation and a starting commit. */
@Serializable
data class DeliveryWriterPlan(
    val id: String,
    val operatorId: String,
    val authorisationRef: String,
    val authorisationSha256: String,
    val repositoryId: String,
    val worktreeId: String,
    val previousSessionId: String,
    val previousBranch: String,
    val startingCommit: String,
    val turns: List<DeliveryWriterTurn>,
    val successor: DeliveryAssessmentSuccessor? = null,
)

/**
 * The grant that hands one plan turn to a writer at an expected head; once the turn is released it
 * records when and at which commit ([endingCommit]) the writer handed on.
 */
@Serializable
data class DeliveryWriterGrant(
    val id: String,
    val turnIndex: Int,
    val turn: DeliveryWriterTurn,
    val repoRoot: String,
    val expectedHead: String,
    val claimId: String,
    val readOnlyContextHashes: Map<String, String>,
    val environment: Map<String, String>,
    val releasedGrantIds: List<String>,
    val issuedAt: String,
    val releasedAt: String? = null,
    val endingCommit: String? = null,
)

/** One file a writer commits: path, git mode, blob id and the SHA-256 of its bytes. */
@Serializable
data class DeliveryWriterCommitFileIdentity(val path: String, val mode: String, val blob: String, val sha256: String)

/** A writer's request to commit its reviewed files; [reviewRef] names the review receipt that admits it. */
@Serializable
data class DeliveryWriterCommitRequest(
    val planId: String,
    val grantId: String,
    val targetId: String,
    val targetRef: String,
    val targetSha256: String,
    val expectedHead: String,
    val files: List<DeliveryWriterCommitFileIdentity>,
    val reviewRef: String,
)
