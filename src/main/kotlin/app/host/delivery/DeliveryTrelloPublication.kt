package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * One board publication frozen for approval: the card and board state it expects (card hash,
 * source description hash, list and the observation that saw it), where it moves the card, the
 * run state it reports and the evaluations it rests on, and the exact description it writes.
 */
@Serializable
data class DeliveryTrelloPublication(
    val boardId: String,
    val cardId: String,
    val expectedCardHash: String,
    val requestedSourceHash: String,
    val expectedListId: String,
    val expectedListObservationToken: String = "",
    val destinationListId: String,
    val runStateCode: DeliveryState,
    val blockerCode: DeliveryBlocker?,
    val nextAttemptAt: String?,
    val nextAttemptToken: String,
    val evaluations: List<AcceptanceEvaluation> = emptyList(),
    val description: String = "",
    /** The publication's operations the board has already carried out; none is delegated again. */
    val completedCapabilities: List<String> = emptyList(),
)

/** What a run means on the product board, as the STATUS of its card. */
fun deliveryTrelloStatus(run: DeliveryRun): String = when {
    /**
     * Waiting for CI is checked first, so a run waiting on CI never falls through to another
     * status.
     */
    run.state == DeliveryState.WAITING_FOR_CI -> "WAITING_FOR_CI"
    /**
     * A CI step that stopped on an external CI status still reads as waiting for CI rather than as
     * an external block.
     */
    run.state == DeliveryState.BLOCKED_EXTERNAL && run.currentStep == DeliveryStep.CI && run.ciStatus == "BLOCKED_EXTERNAL" -> "WAITING_FOR_CI"
    run.state == DeliveryState.WAITING_FOR_RESOURCE || run.state == DeliveryState.STATE_CONFLICT -> "WAITING_FOR_RESOURCE"
    /**
     * This comes before the FAILED_RETRYABLE check, so a retryable failure that carries a
     * retryable blocker reports WAITING_FOR_RESOURCE, not RETRY_BACKOFF.
     */
    run.blocker?.retryable == true -> "WAITING_FOR_RESOURCE"
    run.state == DeliveryState.FAILED_RETRYABLE -> "RETRY_BACKOFF"
    /**
     * An internal block that grew out of a retryable failure is reported as bounded repair, which
     * is an execution-only wait, not a product block.
     */
    run.state == DeliveryState.BLOCKED_INTERNAL && run.blocker?.state == DeliveryState.FAILED_RETRYABLE -> "REQUIRES_BOUNDED_REPAIR"
    else -> run.state.name
}

/**
 * The only operations deliveryTrelloInput accepts; the key and input of any other operation are
 * refused.
 */
private val PUBLICATION_OPERATIONS = setOf("trello.cards.update", "trello.cards.move")

/** Execution-only waits: the product work is not blocked, the host still has work it can do. */
private val EXECUTION_ONLY = setOf("WAITING_FOR_CI", "WAITING_FOR_RESOURCE", "RETRY_BACKOFF", "REQUIRES_BOUNDED_REPAIR")
/**
 * These are compared with the status string, so a BLOCKED_* state that the status remapped (for
 * example a retryable blocker) never counts as blocked.
 */
private val GENUINELY_BLOCKED = setOf(DeliveryState.BLOCKED_HUMAN.name, DeliveryState.BLOCKED_EXTERNAL.name, DeliveryState.BLOCKED_INTERNAL.name)

/**
 * The board list a run's card belongs in. Only a genuine human, external or internal block moves
 * a card to BLOCKED; waiting for CI is REVIEW and the other execution-only waits stay IN PROGRESS.
 */
fun deliveryTrelloDestination(run: DeliveryRun): String {
    val status = deliveryTrelloStatus(run)
    return when {
        // WAITING_FOR_CI is also in EXECUTION_ONLY, so it must be tested first to land in REVIEW
        // and not IN PROGRESS.
        status == "WAITING_FOR_CI" -> "REVIEW"
        status in EXECUTION_ONLY -> "IN PROGRESS"
        // Only a status that stayed a BLOCKED_* state name reaches here.
        status in GENUINELY_BLOCKED -> "BLOCKED"
        else -> when (run.state) {
            DeliveryState.READY_NOW -> "READY"
            DeliveryState.IMPLEMENTED_NOT_PROVEN -> "REVIEW"
            DeliveryState.RUNTIME_EVIDENCE -> "RUNTIME / EVIDENCE PROOF"
            DeliveryState.DONE -> "DONE"
            else -> "IN PROGRESS"
        }
    }
}

/** The host-managed fields a run publishes on its card, one KEY=VALUE per line. */
internal fun deliveryTrelloFields(run: DeliveryRun): List<String> {
    val status = deliveryTrelloStatus(run)
    // A run held by a retryable blocker reports PRODUCT_BLOCKED=false, because its status became
    // WAITING_FOR_RESOURCE.
    val blocked = status in GENUINELY_BLOCKED
    return buildList {
        add("ITEM_ID=${run.mission.itemId}")
        add("STATUS=$status")
        add("EXECUTION_STATE=${run.state}")
        add("PRODUCT_BLOCKED=$blocked")
        // A DONE run reports nothing remaining even though it is not blocked.
        add("EXECUTABLE_REMAINING=${if (blocked || run.state == DeliveryState.DONE) "NO" else "YES"}")
        add("STEP=${run.currentStep}")
        add("RUN=${run.id}")
        add("MISSION=${run.mission.id}")
        add("BRANCH=${run.mission.branch}")
        // Newlines in the reason are flattened so the blocker stays on a single KEY=VALUE line.
        run.blocker?.let { add("BLOCKER=${it.state}: ${it.reason.replace('\n', ' ')}") }
        run.nextAttemptAt?.let { add("NEXT_ATTEMPT_AT=$it") }
    }
}

/**
 * The provider-neutral input of one publication operation of [run]: which card, where it goes and
 * what it reports. Two runs publishing the same thing to the same card have the same input.
 */
fun deliveryTrelloInput(run: DeliveryRun, operation: String): Map<String, String> = buildMap {
    // Any other operation throws IllegalArgumentException before any input is built.
    require(operation in PUBLICATION_OPERATIONS) { "$operation is not a board publication" }
    put("operation", operation)
    put("cardId", run.mission.cardId)
    put("destination", deliveryTrelloDestination(run))
    // Only the update reports a status; a move carries just the card and its destination.
    if (operation == "trello.cards.update") put("status", deliveryTrelloStatus(run))
}

/**
 * The idempotency key of one publication operation: bound to the run, its card and the
 * operation, not to the state it reports, so a replay after an interruption reuses it.
 */
fun deliveryTrelloKey(run: DeliveryRun, operation: String): String =
    "delivery-trello-" + deliveryHash(listOf(operation, run.id, run.mission.id, run.mission.cardId).joinToString("\u0000")).take(32)

/** The identity of what a run reports at one moment; a publication frozen for it expects exactly this. */
fun deliveryTrelloRunHash(run: DeliveryRun): String = deliveryHash(
    listOf(run.id, run.mission.id, run.mission.cardHash, run.state.name, run.currentStep.name,
        run.blocker?.let { "${it.state}:${it.reason}:${it.retryable}" }.orEmpty(), run.nextAttemptAt.orEmpty(), run.updatedAt,
        run.ciStatus.orEmpty()).joinToString("\u0000"),
)

/**
 * Reads every page of a provider collection. A page that names a next cursor but says it is the
 * last, one that says more follow but names none, or a cursor met twice is refused: such a
 * collection cannot be reported complete.
 */
suspend fun collectPages(gateway: DeliveryCapabilityGateway, capability: String, input: Map<String, String>): List<Map<String, String>> {
    // Rows are only returned once the last page is reached, so a failing page yields no partial
    // collection.
    val rows = mutableListOf<Map<String, String>>()
    // This holds only the cursors a page returned; the first request is sent without a cursor.
    val seen = mutableSetOf<String>()
    var cursor: String? = null
    while (true) {
        val page = gateway.invoke(capability, if (cursor == null) input else input + ("cursor" to cursor), null)
        // hasMore must be true exactly when a next cursor is given.
        require(page.hasMore == (page.nextCursor != null)) { "$capability answered a contradictory page" }
        rows += page.items
        // A page with no next cursor ends the collection.
        val next = page.nextCursor ?: return rows
        // A repeated cursor would otherwise loop forever over the same pages.
        require(seen.add(next)) { "$capability repeated cursor $next" }
        cursor = next
    }
}

/**
 * Reads the owned Trello credential file (plain `KEY=VALUE` lines, or the same saved as RTF) as
 * `key:token`. Each of TRELLO_API_KEY and TRELLO_TOKEN must appear exactly once; failures never
 * repeat a value.
 */
fun parseOwnedTrelloCredential(bytes: ByteArray): String {
    // RTF handling: \par becomes a line break, control words such as "\fs24 " are removed, and
    // then every brace is dropped.
    val text = bytes.toString(Charsets.UTF_8)
        .replace("\\par", "\n")
        .replace(Regex("""\\[a-z]+-?\d* ?"""), "")
        .replace("{", "").replace("}", "")
    // Lines without '=' are ignored, and a value keeps everything after the first '=', including
    // any later '=' signs.
    val fields = text.lines().map { it.trim() }.filter { '=' in it }
        .map { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    fun single(name: String): String {
        val values = fields.filter { it.first == name }.map { it.second }
        // The message names only the key, never any value that was found.
        require(values.size == 1) { "$name must appear exactly once in the owned credential file" }
        // Each value must be 16 to 128 ASCII letters or digits, with nothing else.
        require(values.single().matches(Regex("[A-Za-z0-9]{16,128}"))) { "$name is not a well-formed credential" }
        return values.single()
    }
    return single("TRELLO_API_KEY") + ":" + single("TRELLO_TOKEN")
}

/** The idempotency key of [run]'s pull request: bound to the exact request, so a replay reuses it. */
fun deliveryPullRequestKey(run: DeliveryRun): String =
    "delivery-pr-" + deliveryHash(deliveryPullRequestInput(run).entries.sortedBy { it.key }.joinToString("\u0000") { "${it.key}=${it.value}" }).take(32)

/**
 * What the code host is asked when [run]'s pull request is opened: its branch and exact head
 * onto the mission base, with a title and body naming the item, mission and proof.
 */
fun deliveryPullRequestInput(run: DeliveryRun): Map<String, String> = mapOf(
    "head" to run.mission.branch,
    "headSha" to requireNotNull(run.sourceFinalSha) { "A pull request needs a committed source" },
    "baseSha" to run.mission.sourceBaseSha,
    "title" to "${run.mission.itemId}: ${run.mission.cardName}",
    "body" to listOf(
        "Mission ${run.mission.id}", "Objective: ${run.mission.objective}",
        "Changed files: ${run.changedFiles.joinToString(", ")}",
        "Tested snapshot: ${run.sourceSnapshotSha256.orEmpty()}",
        "Test receipts: ${run.testReceipts.joinToString(", ") { it.outputHash }}",
        "Evidence: ${run.evidence.joinToString(", ") { it.id }}",
    ).joinToString("\n"),
)
