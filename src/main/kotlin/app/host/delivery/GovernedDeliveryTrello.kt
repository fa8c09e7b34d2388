package app.host.delivery

/**
 * The board, read and written only through [gateway] and only for the configured board. Reads
 * fail closed: a foreign card, an unknown label or list, a label list that may be truncated, or a
 * page the provider says is incomplete stops the read instead of yielding a partial board.
 * Publication writes a run's state into the host-managed block of its card (the human text above
 * it stays) and moves the card to the list of that state; a write already visible on the board is
 * not sent again, so an interrupted publication is finished by observing the board afresh.
 */
class GovernedDeliveryTrello(
    private val config: DeliveryConfiguration,
    private val gateway: DeliveryCapabilityGateway,
    private val verification: DeliveryVerificationService,
    private val queue: HumanDecisionQueue? = null,
) : DeliveryTrelloPort {
    override suspend fun currentCards(): List<TrelloDeliveryCard> {
        // singleOrNull refuses both a missing board and a board id that matches more than one row.
        val board = read("trello.boards.read", emptyMap()).singleOrNull { it["id"] == config.boardId }
        require(board != null && board["closed"] != "true") { "Board ${config.boardId} is not readable or is closed" }
        val lists = lists()
        val labels = labels()
        return read("trello.cards.read", emptyMap()).filter { it["closed"] != "true" }.map { card(it, lists, labels) }
    }

    override suspend fun card(cardId: String): TrelloDeliveryCard {
        val row = read("trello.cards.read", mapOf("cardId" to cardId)).singleOrNull { it["id"] == cardId }
        require(row != null && row["closed"] != "true") { "Card $cardId is not on the board" }
        return card(row, lists(), labels())
    }

    override suspend fun publish(run: DeliveryRun, evaluations: List<AcceptanceEvaluation>) {
        if (run.state == DeliveryState.DONE) require(verification.complete(evaluations)) { "A DONE run without complete acceptance evidence cannot be published" }
        val authority = run.mission.authority
        // Direct publication applies only when card updates are authorised and board publication
        // needs no human approval.
        if ("UPDATE_CARD" in authority.actions && "UPDATE_TRELLO" !in authority.humanApprovalActions) return publishDirectly(run)
        val decisions = queue ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "An exact board publication needs the canonical decision queue")
        // A frozen publication is reused only while the run still hashes as it did when frozen.
        // Otherwise a new one is frozen, approval is requested, and nothing is written yet.
        val publication = run.pendingTrelloPublication?.takeIf { it.expectedCardHash == deliveryTrelloRunHash(run) }
        if (publication == null) {
            val frozen = decisions.freezeTrelloPublication(run, freeze(run, evaluations))
            decisions.requireTrelloAction(frozen)
            return
        }
        // Only the states this exact publication passes through may be on the board: untouched,
        // described but not yet moved, or finished. Anything else is someone else's change.
        val lists = lists()
        val card = card(run.mission.cardId)
        val untouched = deliveryHash(card.description) == publication.requestedSourceHash
        val described = card.description == publication.description
        val state = when {
            untouched && card.listId == publication.expectedListId -> 0
            described && card.listId == publication.expectedListId -> 1
            described && card.listId == publication.destinationListId -> 2
            else -> throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Card ${card.id} changed since its publication was frozen")
        }
        require(lists.containsKey(publication.destinationListId)) { "The frozen destination list is not on the board" }
        // Approval is checked only after the board has been observed and classified, and before
        // any write.
        decisions.requireTrelloAction(run)
        // The description is written before the move, so a crash between the two leaves the card
        // in state 1, which resumes with the move alone.
        if (state == 0) gateway.invoke("trello.cards.update", mapOf("cardId" to card.id, "description" to publication.description), deliveryTrelloKey(run, "trello.cards.update"))
        if (state < 2) gateway.invoke("trello.cards.move", mapOf("cardId" to card.id, "listId" to publication.destinationListId), deliveryTrelloKey(run, "trello.cards.move"))
    }

    private suspend fun publishDirectly(run: DeliveryRun) {
        val lists = lists()
        val card = card(run.mission.cardId)
        require(ProductTruthService.cardHash(card) == run.mission.cardHash) { "Card ${card.id} acceptance changed since mission ${run.mission.id} froze" }
        val description = managedDescription(card.description, run)
        val destination = deliveryTrelloDestination(run)
        // The destination is found by list name and must be unique; two lists with that name are
        // refused like none.
        val destinationId = requireNotNull(lists.entries.singleOrNull { it.value == destination }?.key) { "Board has no $destination list" }
        // Writes already visible on the board are skipped, so a repeated direct publication sends
        // nothing.
        if (card.description != description) {
            gateway.invoke("trello.cards.update", mapOf("cardId" to card.id, "description" to description), deliveryTrelloKey(run, "trello.cards.update"))
        }
        if (card.listId != destinationId) {
            gateway.invoke("trello.cards.move", mapOf("cardId" to card.id, "listId" to destinationId), deliveryTrelloKey(run, "trello.cards.move"))
        }
    }

    /** The exact publication a human is asked to approve, from the board as observed now. */
    private suspend fun freeze(run: DeliveryRun, evaluations: List<AcceptanceEvaluation>): DeliveryTrelloPublication {
        val lists = lists()
        val card = card(run.mission.cardId)
        require(ProductTruthService.cardHash(card) == run.mission.cardHash) { "Card ${card.id} acceptance changed since mission ${run.mission.id} froze" }
        val destination = deliveryTrelloDestination(run)
        val destinationId = requireNotNull(lists.entries.singleOrNull { it.value == destination }?.key) { "Board has no $destination list" }
        // The list id and description are joined by a NUL so their boundary cannot shift between
        // two different pairs.
        return DeliveryTrelloPublication(
            config.boardId, card.id, deliveryTrelloRunHash(run), deliveryHash(card.description), card.listId,
            deliveryHash(card.listId + "\u0000" + card.description), destinationId, run.state, run.blocker,
            run.nextAttemptAt, run.updatedAt, evaluations, managedDescription(card.description, run),
        )
    }

    /**
     * Refuses a frozen publication that would now put the card somewhere its run no longer
     * belongs: above all an execution-only wait frozen for the BLOCKED list. Nothing is written.
     */
    suspend fun verifyFrozenPublication(run: DeliveryRun) {
        val publication = requireNotNull(run.pendingTrelloPublication) { "Run ${run.id} has no frozen publication" }
        val lists = lists()
        val destination = deliveryTrelloDestination(run)
        val frozenDestination = lists[publication.destinationListId]
        // This check runs first, so a wrong BLOCKED destination reports its own reason instead of
        // the general mismatch.
        require(frozenDestination != "BLOCKED" || destination == "BLOCKED") {
            "Frozen execution-only publication would incorrectly block product work"
        }
        require(frozenDestination == destination && publication.boardId == config.boardId && publication.cardId == run.mission.cardId) {
            "Frozen publication of ${run.id} no longer matches the run"
        }
    }

    private suspend fun lists(): Map<String, String> =
        read("trello.lists.read", emptyMap()).filter { (it["boardId"] ?: config.boardId) == config.boardId }
            .associate { checkNotNull(it["id"]) to checkNotNull(it["name"]) }

    private suspend fun labels(): Map<String, String> {
        val rows = read("trello.labels.read", emptyMap())
        // Exactly LABEL_PAGE rows is refused as well, since a full page may hide more labels.
        require(rows.size < LABEL_PAGE) { "The label list may be truncated; labels cannot be resolved against it" }
        return rows.associate { checkNotNull(it["id"]) to it["name"].orEmpty() }
    }

    private fun card(row: Map<String, String>, lists: Map<String, String>, labels: Map<String, String>): TrelloDeliveryCard {
        val id = checkNotNull(row["id"]) { "A card row has no id" }
        require(row["boardId"] == config.boardId) { "Card $id is not on board ${config.boardId}" }
        val listId = checkNotNull(row["listId"]) { "Card $id has no list" }
        return TrelloDeliveryCard(
            cardId = id, boardId = config.boardId, listId = listId,
            listName = checkNotNull(lists[listId]) { "Card $id is in an unknown list $listId" },
            name = row["name"].orEmpty(), description = row["description"].orEmpty(),
            labels = row["labels"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .map { label -> checkNotNull(labels[label]) { "Card $id has an unknown label $label" } },
        )
    }

    private suspend fun read(capability: String, input: Map<String, String>): List<Map<String, String>> = collectPages(gateway, capability, input)

    companion object {
        private const val LABEL_PAGE = 100

        /** The human text of the card followed by exactly one host-managed block describing [run]. */
        fun managedDescription(description: String, run: DeliveryRun): String {
            // The old managed block is stripped before the new one is appended, so the card
            // carries one block, and a publication that changes nothing recreates the same text.
            val human = ProductTruthService.withoutManagedBlock(description).trimEnd()
            val block = deliveryTrelloFields(run).joinToString("\n")
            return "$human\n\n${ProductTruthService.MANAGED_START}\n$block\n${ProductTruthService.MANAGED_END}"
        }
    }
}
