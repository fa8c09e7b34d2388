package app.host.delivery

import app.host.security.SecureCredentialStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** What one card may claim from a prior foundation: its documents (path to SHA-256) and test cases. */
@Serializable
data class DeliveryPriorEvidenceScope(
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val documents: Map<String, String>,
    val cases: List<String>,
)

/** A request to import prior evidence: the foundation request it rests on and the scopes claimed. */
@Serializable
data class DeliveryPriorEvidenceRequest(val version: Int, val foundation: String, val scopes: List<DeliveryPriorEvidenceScope>)

/** The verified facts of one scope, stored content-addressed as a receipt. */
@Serializable
data class DeliveryPriorEvidenceReceipt(
    val scope: DeliveryPriorEvidenceScope,
    val boardId: String,
    val sourceBaseSha: String,
    val tree: String,
    val foundation: String,
    val foundationHash: String,
    val bindingHash: String,
    val reportHash: String,
)

/** Where a stored receipt is and what it must still hash to; the runtime state lists these. */
@Serializable
data class DeliveryPriorEvidenceReference(
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val sourceBaseSha: String,
    val artifactPath: String,
    val artifactHash: String,
)

/** The receipts a prepared intake would store; nothing is written until it is persisted. */
class DeliveryPreparedPriorEvidence internal constructor(internal val receipts: List<DeliveryPriorEvidenceReceipt>)

/**
 * The inputs a foundation's test attestation covers: the foundation request (without the
 * binding's own hash, which the attestation cannot contain) and the authority it was produced for.
 */
fun foundationProofInputsHash(foundation: DeliveryFoundationRequest, authority: DeliveryAuthority): String =
    deliveryHash(
        deliveryJson.encodeToString(DeliveryFoundationRequest.serializer(), foundation.copy(bindingHash = "")) + "\u0000" +
            listOf(authority.tenantId, authority.workerId, authority.mandateId).joinToString("\u0000"),
    )

/**
 * Imports what earlier, local work proved about board items, without turning it into a run or
 * into accepted work. Intake checks the whole chain: the foundation's manifest, platform, image
 * and report still hash as attested, the attestation is signed by this authority's producer key
 * (never created here), the tests were positive and skip-free, each claimed case was required and
 * passed, each document is cited by its current card with the same hash and lies inside the
 * frozen source, and main and the cards are still what the evidence was gathered under. A broken
 * rule is BLOCKED_INTERNAL; drift from current state is STATE_CONFLICT.
 */
class DeliveryPriorEvidenceIntake(
    private val configuration: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val reader: (Path) -> ByteArray = { Files.readAllBytes(it) },
    private val credentialStore: () -> SecureCredentialStore,
) {
    // Every file read below goes through this boundary, so a path outside the store root is
    // refused before any byte is read.
    private val boundary = ColterPathBoundary(store.root)

    fun prepare(requestPath: String, cards: List<TrelloDeliveryCard>, currentMain: String): DeliveryPreparedPriorEvidence {
        val request = decode(DeliveryPriorEvidenceRequest.serializer(), receipt(requestPath))
        // Only version 1 is understood; any other version blocks rather than being read under the
        // wrong shape.
        internal(request.version == 1) { "Unknown prior-evidence request version" }
        // Scopes must be non-empty, and each one must name its own item and its own card. A
        // repeated item or card would let two claims rest on one card.
        internal(request.scopes.isNotEmpty() && request.scopes.map { it.itemId }.toSet().size == request.scopes.size &&
            request.scopes.map { it.cardId }.toSet().size == request.scopes.size) { "Prior-evidence scopes must name distinct items and cards" }

        val foundationText = receipt(request.foundation)
        val foundation = decode(DeliveryFoundationRequest.serializer(), foundationText)
        val manifestText = receipt(foundation.manifest)
        // The manifest hash is checked before the manifest is parsed, so an edited manifest stops
        // here as drift.
        conflict(deliveryHash(manifestText) == foundation.manifestHash) { "The foundation manifest changed" }
        // An unparsable manifest becomes null here, so it fails the repository check below as a
        // conflict rather than as a decode error.
        val manifest = runCatching { deliveryJson.parseToJsonElement(manifestText).jsonObject }.getOrNull()
        val tree = (manifest?.get("tree") as? JsonPrimitive)?.contentOrNull
        val base = (manifest?.get("baseSha") as? JsonPrimitive)?.contentOrNull
        conflict(tree != null && base != null && (manifest["repository"] as? JsonPrimitive)?.contentOrNull == configuration.repositoryName) {
            "The foundation manifest is not for this repository"
        }
        val platformText = receipt(foundation.testPlatform)
        conflict(deliveryHash(platformText) == foundation.testPlatformHash) { "The foundation test platform changed" }
        val platform = decode(DeliveryTestPlatform.serializer(), platformText)
        // The image digest is the one the platform records for its main artifact. A missing entry
        // is a conflict.
        val imageHash = platform.artifacts[platform.mainArtifact]
        conflict(imageHash != null && deliveryHash(read(boundary.requireOwned(Path.of(platform.mainArtifact)))) == imageHash) {
            "The producer image no longer has its attested digest"
        }

        val bindingText = receipt(foundation.executedTests)
        // The binding hash is checked first; the signature check then runs against inputs that
        // leave this hash out.
        conflict(deliveryHash(bindingText) == foundation.bindingHash) { "The test attestation changed" }
        val binding = decode(DeliveryFoundationTests.serializer(), bindingText)
        DeliveryFoundationTestExecutor.requireVerified(configuration, binding, foundationProofInputsHash(foundation, configuration.authority), credentialStore())
        // The attestation must name the manifest tree as its source commit, the manifest base as
        // its image commit, and the digest just verified.
        conflict(binding.sourceCommit == tree && binding.imageCommit == base && binding.imageDigest == imageHash) {
            "The attestation does not cover the foundation tree, base and image"
        }
        val reportText = receipt(binding.reportPath)
        conflict(deliveryHash(reportText) == binding.reportDigest) { "The attested test report changed" }
        val tests = decode(DeliveryExecutedTestSummary.serializer(), reportText)
        // Example: 40 discovered, 38 required, 40 started and 40 succeeded passes. A single skip,
        // abort, error or failure entry blocks, even if every required case passed.
        internal(
            tests.discovered >= foundation.requiredTestCount && tests.started == tests.discovered && tests.succeeded == tests.started &&
                tests.failed == 0L && tests.skipped == 0L && tests.aborted == 0L && tests.errors == 0L && tests.failures.isEmpty() &&
                tests.passedCases.containsAll(foundation.requiredCases),
        ) { "The attested tests are not positive skip-free local proof" }
        // Evidence gathered under an older main is refused outright; observations later report the
        // same drift per item.
        conflict(currentMain == base) { "Main moved from the base the evidence was gathered under" }

        val receipts = request.scopes.map { scope ->
            val card = cards.singleOrNull { it.id == scope.cardId }
            conflict(card != null && card.boardId == configuration.boardId && ProductTruthService.cardHash(card) == scope.cardHash &&
                ProductTruthService.itemId(card) == scope.itemId) { "Card ${scope.cardId} is not the card the evidence was scoped to" }
            internal(scope.cases.isNotEmpty() && scope.cases.all { it in foundation.requiredCases && it in tests.passedCases }) {
                "A claimed case was not required and passed"
            }
            // base cannot be null here: the repository check above required both tree and base.
            val citations = citations(checkNotNull(card).description, base!!)
            internal(scope.documents.isNotEmpty()) { "A scope must claim its documents" }
            scope.documents.forEach { (path, hash) ->
                internal(citations[path] == hash) { "Document $path is not cited by its current card with this hash" }
                // The source root is resolved for each document. No root, or more than one, blocks
                // the whole intake.
                val root = platform.sourceRoots.singleOrNull()?.let { boundary.requireOwned(Path.of(it)) }
                    ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "The foundation names no single source root")
                val document = boundary.sourcePath(root, path)
                internal(Files.isRegularFile(document)) { "Document $path is missing from the frozen source" }
                val actual = deliveryHash(read(document))
                // The document must match both its bytes on disk and the hash the frozen source
                // recorded under the resolved path's string form.
                conflict(actual == hash && platform.sourceHashes[document.toString()] == hash) { "Document $path changed" }
            }
            // The receipt keeps the hash of the foundation text as read, so a later edit to that
            // request can be detected.
            DeliveryPriorEvidenceReceipt(scope, configuration.boardId, base, tree!!, request.foundation, deliveryHash(foundationText), foundation.bindingHash, binding.reportDigest)
        }
        return DeliveryPreparedPriorEvidence(receipts)
    }

    /** Stores each receipt under its own hash and lists it in the runtime state once. */
    fun persist(prepared: DeliveryPreparedPriorEvidence): List<DeliveryPriorEvidenceReference> {
        // Receipts are content-addressed: the same receipt always lands on the same path and is
        // never rewritten.
        val references = prepared.receipts.map { receipt ->
            val text = deliveryJson.encodeToString(DeliveryPriorEvidenceReceipt.serializer(), receipt)
            val hash = deliveryHash(text)
            val path = "Artifacts/PriorEvidence/Receipts/$hash.json"
            if (!store.artifactExists(path)) store.saveArtifact(path, text)
            DeliveryPriorEvidenceReference(receipt.scope.itemId, receipt.scope.cardId, receipt.scope.cardHash, receipt.sourceBaseSha, path, hash)
        }
        // Only references not already listed are added, so persisting the same intake twice leaves
        // the state unchanged.
        store.update { state -> state.copy(priorEvidence = state.priorEvidence + references.filterNot { it in state.priorEvidence }) }
        return references
    }

    /**
     * What each imported receipt says now, per item: verified, or why not (an unreadable or
     * altered receipt, a changed card, moved main). One item's problem never touches another.
     */
    fun observations(
        references: List<DeliveryPriorEvidenceReference>,
        cards: List<TrelloDeliveryCard>,
        currentMain: String,
    ): Map<String, DeliveryPriorObservation> = references.associate { reference ->
        val refs = listOf(reference.artifactPath)
        // Any read failure, including a path outside the boundary, becomes an INVALID observation
        // for this item instead of stopping the others.
        val bytes = try {
            read(boundary.requireOwned(store.root.resolve(reference.artifactPath)))
        } catch (_: Exception) {
            null
        }
        val card = cards.singleOrNull { it.id == reference.cardId }
        // The checks run in a fixed order (storage, address, card, main), so only the first
        // problem is reported.
        reference.itemId to when {
            bytes == null -> DeliveryPriorObservation(reference.itemId, INVALID, "Prior-evidence storage read failed", refs)
            deliveryHash(bytes) != reference.artifactHash -> DeliveryPriorObservation(reference.itemId, INVALID, "The stored receipt no longer matches its address", refs)
            card == null || ProductTruthService.cardHash(card) != reference.cardHash ->
                DeliveryPriorObservation(reference.itemId, "PRIOR_EVIDENCE_CARD_DRIFT", "The card changed since its evidence was imported", refs)
            currentMain != reference.sourceBaseSha ->
                DeliveryPriorObservation(reference.itemId, "PRIOR_EVIDENCE_SOURCE_DRIFT", "Main moved from ${reference.sourceBaseSha}", refs)
            else -> DeliveryPriorObservation(reference.itemId, "PRIOR_DOCUMENTS_AND_LOCAL_TESTS_VERIFIED", null, refs)
        }
    }

    /** The documents a card cites at [base]: EVIDENCE_PATH lines with the SHA256 of the next receipt line. */
    private fun citations(description: String, base: String): Map<String, String> {
        val cited = mutableMapOf<String, String>()
        var path: String? = null
        description.lines().map { it.trim() }.forEach { line ->
            when {
                // Only a path under this base's blob is kept. For base abc, "x/blob/abc/docs/a.md"
                // gives "docs/a.md"; a path under another commit gives null and clears the pending
                // path.
                line.startsWith("EVIDENCE_PATH=") -> path = line.substringAfter('=').substringAfter("/blob/$base/", "").ifEmpty { null }
                // A receipt line pairs only with the latest EVIDENCE_PATH before it. A receipt
                // line with no pending path is ignored, and a repeated path keeps the later hash.
                line.startsWith("EVIDENCE_RECEIPT=") && path != null -> {
                    // A value that does not match SHA256 leaves the path uncited, but still
                    // consumes it.
                    line.substringAfter("SHA256=", "").takeIf { SHA256.matches(it) }?.let { cited[path!!] = it }
                    path = null
                }
            }
        }
        return cited
    }

    /** A bounded operational receipt (Artifacts/ or Evidence/, inside the root, no links). */
    private fun receipt(ref: String): String {
        val segments = ref.split('/')
        // The reference must have at least two segments, start with Artifacts or Evidence, and
        // contain no empty, "." or ".." segment.
        internal(segments.size > 1 && segments.first() in setOf("Artifacts", "Evidence") && segments.none { it.isEmpty() || it == "." || it == ".." }) {
            "Prior evidence may only point at bounded operational receipts"
        }
        val path = boundary.requireOwned(store.root.resolve(ref))
        // A link is refused even inside the root, since its target could lie anywhere.
        if (Files.isSymbolicLink(path)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Receipt $ref is a link")
        // The cap is 2,000,000 bytes; a larger receipt is treated as missing.
        internal(Files.isRegularFile(path) && Files.size(path) <= MAX_BYTES) { "Receipt $ref is missing or oversized" }
        return read(path).toString(Charsets.UTF_8)
    }

    // Only IOException is turned into a retryable external block; any other failure from the
    // reader propagates unchanged.
    private fun read(path: Path): ByteArray = try {
        reader(path)
    } catch (failure: java.io.IOException) {
        throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Prior-evidence storage read failed", retryable = true)
    }

    // Malformed JSON and a wrong shape both count as drift from the recorded form, not as an
    // internal fault.
    private fun <T> decode(serializer: kotlinx.serialization.KSerializer<T>, text: String): T = try {
        deliveryJson.decodeFromString(serializer, text)
    } catch (failure: kotlinx.serialization.SerializationException) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "A prior-evidence receipt no longer has its recorded form")
    } catch (failure: IllegalArgumentException) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "A prior-evidence receipt no longer has its recorded form")
    }

    private inline fun internal(condition: Boolean, reason: () -> String) {
        if (!condition) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, reason())
    }

    private inline fun conflict(condition: Boolean, reason: () -> String) {
        if (!condition) throw DeliveryGate(DeliveryState.STATE_CONFLICT, reason())
    }

    private companion object {
        const val INVALID = "PRIOR_EVIDENCE_INVALID"
        const val MAX_BYTES = 2_000_000L
    }
}
