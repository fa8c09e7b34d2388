package app.host.delivery

import kotlinx.serialization.Serializable

/** A board card as read from Trello; [sourceId] names the board source it came from. */
@Serializable
data class TrelloDeliveryCard(
    val cardId: String,
    val boardId: String,
    val listId: String,
    val listName: String,
    val name: String,
    val description: String,
    val labels: List<String> = emptyList(),
    val sourceId: String = SOURCE,
) {
    val id: String get() = cardId

    companion object {
        const val SOURCE = "trello"
    }
}

@Serializable
enum class DependencyKind { BLOCKED_BY, BLOCKS }

@Serializable
data class DeliveryDependency(val itemId: String, val dependsOn: String, val kind: DependencyKind)

/**
 * What an earlier, outside record says about an item: its [state] names the verdict, [problem]
 * why it is not verified, [evidenceRefs] the stored receipts it rests on.
 */
@Serializable
data class DeliveryPriorObservation(val itemId: String, val state: String, val problem: String? = null, val evidenceRefs: List<String> = emptyList())

/**
 * One board item as reconciled against its ratified contract: its state, who must act next,
 * and the ordering inputs the selector weighs.
 */
@Serializable
data class DeliveryBoardItem(
    val itemId: String,
    val card: TrelloDeliveryCard,
    val cardHash: String,
    val objective: String,
    val contract: DeliveryItemContract?,
    val state: DeliveryState,
    val executableNow: Boolean,
    val nextSafeAction: String,
    val dependencies: List<DeliveryDependency> = emptyList(),
    val humanGate: String? = null,
    /** Why the item is in STATE_CONFLICT with its own history, when that is the reason. */
    val stateConflict: String? = null,
    /** Reconciliation never proves runtime behaviour; only runtime evidence of a run could. */
    val runtimeProofState: String = "NOT_PROVEN",
    /** The prior-evidence receipts the item's state rests on. */
    val evidenceRefs: List<String> = emptyList(),
    val priority: Int = 3,
    val value: Int = 50,
    val effort: Int = 10,
    val risk: Int = 10,
)

/**
 * Turns board cards into items the runner may act on. Only the card's current fields count:
 * the host-managed status block and preserved history below the heading are ignored, and any
 * disagreement (duplicate or missing identity, list versus declared state, a dependency cycle)
 * is an explicit conflict rather than a guess.
 */
class ProductTruthService(private val verification: DeliveryVerificationService) {
    /**
     * Every card yields one item, but duplicate cards of one ITEM_ID collapse to the first. The
     * result then passes through the dependency graph, so cycle members end as STATE_CONFLICT and
     * items with an open dependency are not executable.
     */
    fun reconcile(
        configuration: DeliveryConfiguration,
        cards: List<TrelloDeliveryCard>,
        observations: Map<String, DeliveryPriorObservation>,
        runs: List<DeliveryRun>,
        @Suppress("UNUSED_PARAMETER") now: String,
    ): List<DeliveryBoardItem> {
        cards.forEach {
            // One card from another source or board fails the whole reconciliation with
            // IllegalArgumentException; it is not dropped.
            require(it.sourceId == TrelloDeliveryCard.SOURCE && it.boardId == configuration.boardId) { "Card ${it.cardId} is not from the configured board" }
        }
        // Counted over every card, so each id read below is a key here and getValue cannot miss.
        // Cards without an ITEM_ID share the null key.
        val counts = cards.groupingBy { itemId(it) }.eachCount()
        // Items with a run in an active state are not executable, so the same item is not started
        // twice.
        val active = runs.filter { it.state in ACTIVE_RUN_STATES }.map { it.mission.itemId }.toSet()
        val items = cards.map { card ->
            val fields = currentFields(card.description)
            val id = fields["ITEM_ID"]
            // Because of singleOrNull, two contracts for one id count as none, which leaves the
            // item BLOCKED_INTERNAL.
            val contract = configuration.contracts.singleOrNull { it.itemId == id }
            val declared = fields["STATE"] ?: fields["STATUS"]
            val blockerType = fields["CURRENT_BLOCKER_TYPE"] ?: fields["BLOCKER_TYPE"]
            val blocker = fields["CURRENT_BLOCKER"] ?: fields["BLOCKER"]
            // The last matching run in the list is taken as the latest.
            val latest = runs.lastOrNull { it.mission.itemId == id }
            // A mission counts as frozen only when the item has a contract and its latest run was
            // ratified with a contract, intent or authority other than the configured one.
            val frozen = latest?.mission?.takeIf { mission ->
                contract != null && (mission.contract != contract || mission.intent != configuration.intent || mission.authority != configuration.authority)
            }
            // Order matters. Identity conflicts come first, then prior evidence, a missing
            // contract and a frozen mission, then the run. The card's gates and blocker fields
            // decide only when there is no run.
            val (state, action, gate) = when {
                id == null -> Triple(DeliveryState.STATE_CONFLICT, "Give the card one canonical ITEM_ID", null)
                counts.getValue(id) > 1 -> Triple(DeliveryState.STATE_CONFLICT, "Resolve the duplicate cards of $id", null)
                // A list other than the declared state is accepted only when it is the list the
                // latest run sends the card to. STATE=Doing on a card that the run moved to its
                // destination list is not a conflict.
                declared != null && declared != card.listName && (latest == null || card.listName != deliveryTrelloDestination(latest)) -> Triple(DeliveryState.STATE_CONFLICT, "Align list ${card.listName} with declared $declared", null)
                // Any prior observation of the id is a conflict until its acceptance is imported,
                // whatever its verdict.
                observations[id] != null -> Triple(DeliveryState.STATE_CONFLICT, "Import acceptance after prior evidence ${observations.getValue(id).state}", null)
                contract == null -> Triple(DeliveryState.BLOCKED_INTERNAL, "Ratify a delivery contract for $id", null)
                frozen != null -> Triple(DeliveryState.STATE_CONFLICT, "Reconcile the frozen mission of $id with its current ratification", null)
                // The card follows its run once the host works on it: the run says where it stands.
                latest != null -> Triple(latest.state, latest.blocker?.reason ?: "Run ${latest.id} is ${latest.state} at ${latest.currentStep}", null)
                fields["HUMAN_GATE"] != null -> Triple(DeliveryState.BLOCKED_HUMAN, "Human decision required", fields["HUMAN_GATE"])
                fields["EXTERNAL_GATE"] != null -> Triple(DeliveryState.BLOCKED_EXTERNAL, fields.getValue("EXTERNAL_GATE"), null)
                // A card with no blocker field at all is READY_NOW.
                blockerType == null || blockerType == "NONE" -> Triple(DeliveryState.READY_NOW, "Deliver $id", null)
                blockerType in HUMAN_BLOCKERS -> Triple(DeliveryState.BLOCKED_HUMAN, "Human decision required", blocker ?: blockerType)
                blockerType in EXTERNAL_BLOCKERS -> Triple(DeliveryState.BLOCKED_EXTERNAL, blocker ?: blockerType, null)
                else -> Triple(DeliveryState.BLOCKED_INTERNAL, "Classify the unknown blocker type $blockerType", null)
            }
            // BLOCKED_BY is a comma list, so "A, NONE, ,B" yields dependencies on A and B. A card
            // without an ITEM_ID gets none.
            val dependencies = fields["BLOCKED_BY"].orEmpty().split(',').map { it.trim() }
                .filter { it.isNotEmpty() && it != "NONE" && id != null }
                .map { DeliveryDependency(id!!, it, DependencyKind.BLOCKED_BY) }
            // Without an ITEM_ID the card id becomes the itemId, so the card still shows up as its
            // own conflicted item.
            DeliveryBoardItem(
                itemId = id ?: card.cardId, card = card, cardHash = cardHash(card),
                objective = fields["OBJECTIVE"] ?: card.name, contract = contract,
                state = state, executableNow = state == DeliveryState.READY_NOW && id !in active,
                nextSafeAction = action, dependencies = dependencies, humanGate = gate,
                stateConflict = frozen?.let { "Frozen mission ${it.id} was ratified with another contract, intent or authority" }
                    ?: id?.let { observations[it] }?.let { "Prior evidence ${it.state}: acceptance is not yet imported" + (it.problem?.let { problem -> " ($problem)" } ?: "") },
                evidenceRefs = id?.let { observations[it] }?.evidenceRefs.orEmpty(),
                priority = PRIORITY.find(card.name)?.groupValues?.get(1)?.toInt() ?: 3,
            )
        }
        // Duplicate cards of one item are one conflicted item, never a choice between them.
        return DependencyGraphService().derive(items.distinctBy { it.itemId })
    }

    companion object {
        private val HUMAN_BLOCKERS = setOf("HUMAN", "HUMAN_APPROVAL", "DESIGN")
        private val EXTERNAL_BLOCKERS = setOf("EXTERNAL", "EXTERNAL_PROVIDER")
        /**
         * Only a single digit right at the start matches. "[P1] Fix login" gives 1, while "[P12]
         * ..." or a tag later in the name leaves the default 3.
         */
        private val PRIORITY = Regex("""^\[P(\d)]""")
        /**
         * A description may hold several managed blocks, and all are cut before fields or the hash
         * are read.
         */
        internal const val MANAGED_START = "<!-- COLTER_BUILDER_STATE -->"
        internal const val MANAGED_END = "<!-- /COLTER_BUILDER_STATE -->"
        /**
         * Everything from the first occurrence of this heading on is history and is never read as
         * current fields.
         */
        private const val HISTORY = "PRESERVED PRE-RECONCILIATION HISTORY"

        fun itemId(card: TrelloDeliveryCard): String? = currentFields(card.description)["ITEM_ID"]

        /** The acceptance identity of a card: its body without the managed block, and its labels in any order. */
        fun cardHash(card: TrelloDeliveryCard): String =
            deliveryHash(withoutManagedBlock(card.description).trimEnd() + "\u0000" + card.labels.sorted().joinToString("\u0000"))

        /**
         * The KEY=VALUE fields of the card body before preserved history; the first paragraph
         * holds the current fields, so a key met there is not overridden further down.
         */
        fun currentFields(description: String): Map<String, String> {
            // The managed block is removed before the history cut, so a heading inside a managed
            // block does not truncate the card.
            val current = withoutManagedBlock(description).substringBefore(HISTORY)
            val fields = LinkedHashMap<String, String>()
            // Only the first '=' splits, so "OBJECTIVE=a=b" gives key OBJECTIVE and value "a=b".
            // Lines without '=' are skipped.
            current.lines().map { it.trim() }.filter { '=' in it }.forEach { line ->
                fields.putIfAbsent(line.substringBefore('=').trim(), line.substringAfter('=').trim())
            }
            return fields
        }

        /** The card body without any host-managed block, however many a board holds. */
        internal fun withoutManagedBlock(description: String): String {
            var text = description
            // Each pass removes a start marker through the next end marker after it. A start with
            // no end after it stops the loop and stays, as does text outside the pairs.
            while (true) {
                val start = text.indexOf(MANAGED_START)
                val end = text.indexOf(MANAGED_END, start + 1)
                if (start < 0 || end < 0) return text
                text = text.removeRange(start, end + MANAGED_END.length)
            }
        }
    }
}

/** The dependency graph between board items: cycles are conflicts, open dependencies hold an item back. */
class DependencyGraphService {
    /** Each strongly connected group of two or more items, members in board order. */
    fun cycles(items: List<DeliveryBoardItem>): List<List<String>> {
        val ids = items.map { it.itemId }
        // Dependencies on ids not on the board are left out of the graph. They cannot form a
        // cycle, but they still hold the item back in derive.
        val edges = items.associate { item -> item.itemId to item.dependencies.map { it.dependsOn }.filter { it in ids } }
        // This is a depth-first walk of everything reachable from [from]. [from] itself is in the
        // set only if a path leads back to it.
        fun reach(from: String): Set<String> {
            val seen = LinkedHashSet<String>()
            val stack = ArrayDeque(edges[from].orEmpty())
            while (stack.isNotEmpty()) stack.removeLast().let { if (seen.add(it)) stack.addAll(edges[it].orEmpty()) }
            return seen
        }
        val reachable = ids.associateWith(::reach)
        // Two items share a group when each reaches the other. Each group lists its ids in board
        // order, and distinct() keeps one copy per group. The cost is one walk per item.
        return ids.map { id -> ids.filter { other -> other == id || (other in reachable.getValue(id) && id in reachable.getValue(other)) } }
            .filter { it.size > 1 }.distinct()
    }

    /** Marks cycle members as conflicts and holds back items whose dependency is not DONE. */
    fun derive(items: List<DeliveryBoardItem>): List<DeliveryBoardItem> {
        val cyclic = cycles(items).flatten().toSet()
        // DONE is read from the states before this pass, so a DONE item turned into a cycle
        // conflict still satisfies its dependants. A dependency on an id not on the board never
        // counts as done.
        val done = items.filter { it.state == DeliveryState.DONE }.map { it.itemId }.toSet()
        return items.map { item ->
            when {
                item.itemId in cyclic -> item.copy(state = DeliveryState.STATE_CONFLICT, executableNow = false, nextSafeAction = "Break the dependency cycle")
                // Only executability changes; a READY_NOW state is kept.
                item.dependencies.any { it.dependsOn !in done } -> item.copy(executableNow = false)
                else -> item
            }
        }
    }
}

data class DeliverySelection(val item: DeliveryBoardItem, val reason: String)

/** Picks the next executable item: most items unlocked first, then priority, value, effort and risk. */
class DeliveryWorkSelector {
    fun select(items: List<DeliveryBoardItem>, excluded: Set<String> = emptySet()): DeliverySelection? {
        // Counts how many dependency entries name each item, across all items whether done or not.
        // An item named in two items' BLOCKED_BY has unlocks=2.
        val unlocks = items.flatMap { item -> item.dependencies.map { it.dependsOn } }.groupingBy { it }.eachCount()
        // The best item under this order comes first: more unlocks, then a lower priority number,
        // higher value, lower effort and lower risk. itemId settles ties the same way each time.
        // An item with unlocks 2 and priority 3 beats one with unlocks 0 and priority 1.
        val best = items.filter { it.executableNow && it.itemId !in excluded }.minWithOrNull(
            compareByDescending<DeliveryBoardItem> { unlocks[it.itemId] ?: 0 }
                .thenBy { it.priority }.thenByDescending { it.value }.thenBy { it.effort }.thenBy { it.risk }.thenBy { it.itemId },
        ) ?: return null
        return DeliverySelection(best, "unlocks=${unlocks[best.itemId] ?: 0} priority=${best.priority} value=${best.value} effort=${best.effort} risk=${best.risk}")
    }
}
