package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The frozen toolchain a delivery test run used: the JDK, the jars by role, the main artifact and
 * the SHA-256 of every artifact and source file it read.
 */
@Serializable
data class DeliveryTestPlatform(
    val schemaVersion: Int,
    val javaHome: String,
    val definitionAndGeneratorJars: List<String>,
    val annotationJars: List<String>,
    val runtimeJars: List<String>,
    val agentJar: String,
    val mainArtifact: String,
    val artifacts: Map<String, String>,
    val sourceHashes: Map<String, String> = emptyMap(),
    val sourceRoots: List<String> = emptyList(),
)

/**
 * A request to admit a foundation: pointers (with the SHA-256 of their bytes) to the frozen
 * candidate manifest, the test platform, the executed-test binding and the independent review,
 * plus the test cases that must have run.
 */
@Serializable
data class DeliveryFoundationRequest(
    val version: Int,
    val manifest: String,
    val manifestHash: String,
    val testPlatform: String,
    val testPlatformHash: String,
    val executedTests: String,
    val bindingHash: String,
    val requiredTestCount: Int,
    val requiredCases: List<String>,
    val review: String,
    val reviewHash: String,
)

/**
 * How a failed foundation step is classified: only a failure of the remote is an outside outage;
 * local proof, authority and git failures keep their own states so nobody retries them as one.
 */
fun deliveryFoundationFailureState(code: String): DeliveryState = when (code) {
    "REMOTE_FAILED" -> DeliveryState.BLOCKED_EXTERNAL
    "STATE_CONFLICT" -> DeliveryState.STATE_CONFLICT
    "AUTHORITY_DENIED" -> DeliveryState.BLOCKED_HUMAN
    else -> DeliveryState.BLOCKED_INTERNAL
}

/**
 * Admits a foundation for publication only when every file the request points at is a bounded
 * operational receipt whose bytes still hash as recorded, the executed tests were positive and
 * skip-free for exactly the required cases, they ran on the exact frozen tree, base and image, an
 * independent reviewer (never the delivery actor, never claiming human authority) approved that
 * tree, and the running host is the image the tests covered. Construction fails on the first
 * broken rule.
 */
class DeliveryFoundationCandidate(
    private val configuration: DeliveryConfiguration,
    store: DeliveryStore,
    requestPath: String,
    private val boundary: ColterPathBoundary,
) {
    /**
     * Declared before request because property initializers run in order and read() needs root
     * already set.
     */
    private val root: Path = store.root
    /**
     * The request file itself must pass the same receipt rules as every file it points at.
     */
    val request: DeliveryFoundationRequest = deliveryJson.decodeFromString(DeliveryFoundationRequest.serializer(), read(requestPath))

    init {
        require(request.version == 1) { "Unknown foundation request version ${request.version}" }
        val manifestText = read(request.manifest)
        // The hash is taken over the text as read, re-encoded as UTF-8.
        require(deliveryHash(manifestText) == request.manifestHash) { "Foundation manifest is not the exact foundation tree it names" }
        val manifest = deliveryJson.parseToJsonElement(manifestText).jsonObject
        val tree = requireNotNull(manifest.text("tree")) { "Foundation manifest names no tree" }
        val base = requireNotNull(manifest.text("baseSha")) { "Foundation manifest names no base" }

        val platformText = read(request.testPlatform)
        require(deliveryHash(platformText) == request.testPlatformHash) { "Foundation test platform does not match the exact foundation tree" }
        val platform = deliveryJson.decodeFromString(DeliveryTestPlatform.serializer(), platformText)
        // Only schema 2 is read. A platform of any other schema is refused, not upgraded.
        require(platform.schemaVersion == 2) { "Foundation test platform schema ${platform.schemaVersion} is not supported" }

        val bindingText = read(request.executedTests)
        require(deliveryHash(bindingText) == request.bindingHash) { "Installed tests are not bound to the exact foundation tree" }
        val binding = deliveryJson.decodeFromString(DeliveryFoundationTests.serializer(), bindingText)
        val reportText = read(binding.reportPath)
        // imageDigest must equal the platform's recorded hash of its main artifact. A main
        // artifact missing from artifacts gives null and never matches.
        require(
            binding.sourceCommit == tree && binding.imageCommit == base &&
                binding.imageDigest == platform.artifacts[platform.mainArtifact] && deliveryHash(reportText) == binding.reportDigest,
        ) { "Installed tests did not run on the exact foundation tree, base, image and report" }

        val tests = deliveryJson.decodeFromString(DeliveryExecutedTestSummary.serializer(), reportText)
        // This is stricter than proves: every discovered test must start, a case listed twice is
        // refused, and the passed set must equal the required set with nothing extra or missing.
        // Example: required [A, B] refuses passed [A, B, B] and [A, B, C].
        require(
            tests.discovered >= request.requiredTestCount && tests.started == tests.discovered && tests.succeeded == tests.started &&
                tests.failed == 0L && tests.skipped == 0L && tests.aborted == 0L && tests.errors == 0L && tests.failures.isEmpty() &&
                tests.passedCases.size == tests.passedCases.toSet().size && tests.passedCases.toSet() == request.requiredCases.toSet(),
        ) { "Foundation needs a positive skip-free run of exactly the required cases" }

        val reviewText = read(request.review)
        val review = deliveryJson.parseToJsonElement(reviewText).jsonObject
        val reviewer = review.text("reviewerId")
        // genuineHumanAuthority must be present and false, since an absent key reads as null and
        // is refused. The reviewer must differ from the delivery actor.
        require(
            deliveryHash(reviewText) == request.reviewHash && review.text("reviewType") == "INDEPENDENT_STATIC_CODE_REVIEW" &&
                (review["approved"] as? JsonPrimitive)?.booleanOrNull == true &&
                (review["genuineHumanAuthority"] as? JsonPrimitive)?.booleanOrNull == false &&
                reviewer != null && reviewer != configuration.authority.actorId && review.text("candidateTree") == tree,
        ) { "Foundation needs an approved independent static review of the exact tree" }

        // Checked last, after every receipt holds. It is retryable because restarting on the
        // covered image can clear it. A host running from loose classes yields null and is always
        // refused here.
        if (runningImageDigest() != binding.imageDigest) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "The running host is not the image these foundation tests covered", retryable = true)
        }
    }

    /**
     * Reads a bounded operational receipt: only Artifacts/ and Evidence/ files inside the root,
     * never through a link, and never more than [MAX_BYTES]; the pointer is judged before any read.
     */
    private fun read(ref: String): String {
        // Example: "Evidence/run/report.json" passes. "Evidence", "/Evidence/x", "Evidence//x",
        // "Evidence/x/" and "Artifacts/../x" are refused, for a missing second segment or an
        // empty, "." or ".." one.
        val segments = ref.split('/')
        require(segments.first() in RECEIPT_ROOTS && segments.size > 1 && segments.none { it.isEmpty() || it == "." || it == ".." } && '\\' !in ref) {
            "Foundation pointers must name bounded operational receipts, not $ref"
        }
        val path = boundary.requireOwned(root.resolve(ref))
        // The lexical check above cannot see links. A final link is refused outright, and an
        // existing path whose real location leaves root through a linked directory is refused too.
        if (Files.isSymbolicLink(path) || (Files.exists(path) && !path.toRealPath().startsWith(root.toRealPath()))) {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Foundation receipt $ref leaves the operational root")
        }
        // The size is checked before reading, so an oversized file is never loaded.
        require(Files.isRegularFile(path)) { "Foundation receipt $ref is missing" }
        require(Files.size(path) <= MAX_BYTES) { "Foundation receipt $ref is oversized" }
        return Files.readString(path)
    }

    /**
     * Yields null for a missing key, a nested object or array, or JSON null.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        private val RECEIPT_ROOTS = setOf("Artifacts", "Evidence")
        /**
         * Each receipt is capped at 2,000,000 bytes.
         */
        private const val MAX_BYTES = 2_000_000L

        /** The SHA-256 of the packaged jar this host runs from; null when it runs from loose classes. */
        fun runningImageDigest(): String? {
            // Yields null when there is no code source, its location is not a file path, or it is
            // a directory rather than a jar.
            val location = DeliveryFoundationCandidate::class.java.protectionDomain?.codeSource?.location ?: return null
            val path = runCatching { Path.of(location.toURI()) }.getOrNull() ?: return null
            return if (Files.isRegularFile(path)) deliveryHash(Files.readAllBytes(path)) else null
        }
    }
}
