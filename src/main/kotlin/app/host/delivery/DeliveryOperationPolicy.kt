package app.host.delivery

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * One physical checkout an operator selected for an operation. [evidenceRef] names the stored
 * artifact that selected it and must stay an admissible artifact reference: it is checked on every
 * construction, copies included.
 */
@Serializable
data class DeliverySelectedCheckout(
    val id: String,
    val worktree: String,
    val evidenceRef: String,
    val evidenceHash: String,
) {
    /**
     * An init block runs on every construction, and `copy()` constructs too, so no copy can carry
     * an inadmissible reference or a malformed hash.
     */
    init {
        requireArtifactReference(evidenceRef)
        // The regex must match the whole string, so only 64 lowercase hex characters pass;
        // uppercase hex is refused.
        require(SHA256.matches(evidenceHash)) { "Selected checkout evidence hash must be SHA-256" }
    }
}

/**
 * An operator's explicit, isolated delivery operation: the evidence artifact that authorised it
 * (pinned by hash), the root its worktrees live under and the card identities it was approved
 * for. Runs of an operation use their own branches and checkouts, so earlier runs stay history.
 */
@Serializable
data class DeliveryOperationPolicy(
    val id: String,
    val operatorId: String,
    val evidenceRef: String,
    val evidenceHash: String,
    val worktreeRoot: String,
    val cardHashes: Map<String, String>,
    val selectedCheckout: DeliverySelectedCheckout? = null,
) {
    init {
        require(id.isNotBlank() && operatorId.isNotBlank()) { "An operation needs an id and an operator" }
        requireArtifactReference(evidenceRef)
        require(SHA256.matches(evidenceHash)) { "Operation evidence hash must be SHA-256" }
    }

    /** The selected checkout pins one path for every branch; otherwise each branch gets its own. */
    fun worktree(branch: String): String =
        selectedCheckout?.worktree ?: Path.of(worktreeRoot, "delivery-" + deliveryHash(branch).take(12)).toString()
}

/** Moves a configuration from one operation to the next; [predecessorHash] pins the exact policy replaced. */
@Serializable
data class DeliveryOperationContinuation(val predecessorHash: String, val operation: DeliveryOperationPolicy)

/**
 * Refuses a replayed preparation whose receipt does not carry every [expected] snapshot field with
 * the same value; other receipt keys (run and operation ids) are allowed.
 */
fun requireSelectedReplaySnapshot(receipt: Map<String, String>, expected: Map<String, String>) {
    /**
     * An empty map would pass the loop below without checking anything, so it is refused outright.
     */
    require(expected.isNotEmpty()) { "A replay needs the expected snapshot" }
    /**
     * A field missing from the receipt reads as null, which never equals a String value, so a
     * missing field counts as differing.
     */
    expected.forEach { (field, value) ->
        require(receipt[field] == value) { "Replayed preparation $field differs from the selected snapshot" }
    }
}

/** Artifact references are relative paths under Artifacts/ with no empty, dot or parent segments. */
internal fun requireArtifactReference(ref: String) {
    val segments = ref.split('/')
    // For example, "Artifacts/a/../b" fails on "..", "Artifacts//a" and "Artifacts/" fail on an
    // empty segment, and "./Artifacts/a" fails the prefix.
    require(ref.startsWith("Artifacts/") && !ref.contains('\\') && segments.none { it.isEmpty() || it == "." || it == ".." }) {
        "Artifact reference is not admissible: $ref"
    }
}

internal val SHA256 = Regex("[0-9a-f]{64}")
