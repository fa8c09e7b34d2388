/*
 * Tests the governed Trello and GitHub ports and their helper functions against in-memory
 * capability gateways, which answer by capability name and record each write. The Trello tests
 * cover board ingestion, idempotent publication, the destination list and status lines a run maps
 * to, frozen publications, and the approval queue gate. Under that gate a publication is frozen on
 * the run, a decision is queued, and only an approved replay writes. The GitHub tests cover the CI
 * observation, the zero-cash preflight over the workflow catalogue, and pull request reuse and
 * approval. Credential parsing and page collection are also checked. Each test opens its own
 * fixture, and any database, in the temporary directory and closes it in finally.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Gateways that need the approved workflow catalogue are passed this test instance and read
 * workflowBlobs from it.
 */
class DeliveryProvidersTest {
    /**
     * Fresh per test; the fixture store and each approval database live under it.
     */
    @TempDir lateinit var temporary: Path
    /**
     * One workflow path mapped to a 40-character blob id; the CI preflight test treats this map as
     * the approved catalogue and swaps it for drifted copies.
     */
    val workflowBlobs = mapOf(
        ".github/workflows/repository-ci.yml" to "b".repeat(40),
    )
    /**
     * Snapshot of the run's final sha, its base sha and the approved blobs; checkNotNull throws if
     * the run has no final sha yet.
     */
    private fun workflows(run: DeliveryRun) = DeliveryWorkflowSnapshot(
        checkNotNull(run.sourceFinalSha), run.mission.sourceBaseSha, workflowBlobs,
    )
    /**
     * Every gateway call throws, yet observeWriterCi returns a BLOCKED_EXTERNAL observation with
     * no run ids instead of throwing. Its summary keeps both the provider error and the runner
     * registration flag.
     */
    @Test fun `native writer preserves an external CI observation gate without claiming CI proof`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val github = GovernedDeliveryGitHub(
            fixture.config(), DeliveryCapabilityGateway { _, _, _ -> error("CONTROLLED_EXISTING_PROVIDER_UNAVAILABLE") },
        )

        val observed = github.observeWriterCi("delivery/mobile-controlled", "b".repeat(40))

        assertEquals("BLOCKED_EXTERNAL", observed.state)
        assertTrue(observed.runIds.isEmpty())
        assertTrue(observed.summary.contains("CONTROLLED_EXISTING_PROVIDER_UNAVAILABLE"))
        assertTrue(observed.summary.contains("CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES"))
    }

    /**
     * Unlike the provider error above, a gate carrying BLOCKED_HUMAN or STATE_CONFLICT must come
     * out of observeWriterCi with its state unchanged rather than being folded into an
     * observation.
     */
    @Test fun `native writer CI cannot conceal human authority or uncertain provider outcomes`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        for (state in listOf(DeliveryState.BLOCKED_HUMAN, DeliveryState.STATE_CONFLICT)) {
            val github = GovernedDeliveryGitHub(
                fixture.config(), DeliveryCapabilityGateway { _, _, _ -> throw DeliveryGate(state, "Controlled writer CI outcome") },
            )

            val gate = assertFailsWith<DeliveryGate> {
                github.observeWriterCi("delivery/mobile-controlled", "b".repeat(40))
            }

            assertEquals(state, gate.state)
        }
    }

    /**
     * Two stored runs for the same card whose move inputs are equal must still get different
     * idempotency keys. Changing only state and blocker on the first, as an interrupted replay
     * does, keeps its key. A different capability changes the key.
     */
    @Test fun `same card and destination use distinct publication keys while interrupted replay retains its exact key`() {
        val f=DeliveryFixture(temporary)
        // Shadows the member frozen(f, run); here it only stores the run and returns it unchanged.
        fun frozen(run: DeliveryRun): DeliveryRun { f.store.saveRun(run); return run }
        val first=frozen(f.run().copy(state=DeliveryState.BLOCKED_INTERNAL))
        // Differs from first only in the value passed to copy, which is enough to change the key
        // while leaving the move input equal.
        val second=frozen(first.copy("controlled-new-recovery"))
        assertEquals(deliveryTrelloInput(first,"trello.cards.move"),deliveryTrelloInput(second,"trello.cards.move"))
        assertNotEquals(deliveryTrelloKey(first,"trello.cards.move"),deliveryTrelloKey(second,"trello.cards.move"))
        assertEquals(deliveryTrelloKey(first,"trello.cards.move"),deliveryTrelloKey(
            first.copy(state=DeliveryState.STATE_CONFLICT,blocker=DeliveryBlocker(DeliveryState.STATE_CONFLICT,"Controlled interrupted publication")),
            "trello.cards.move",
        ))
        assertNotEquals(deliveryTrelloKey(first,"trello.cards.move"),deliveryTrelloKey(first,"trello.cards.update"))
    }
    /**
     * Builds and stores a run at the PR step whose authority allows CREATE_PR. It has one passing
     * receipt for each contract test command, all bound to the same source snapshot hash and test
     * artifact. It also stores the workflow snapshot artifact under the run id and final sha.
     */
    private fun approvedSource(fixture: DeliveryFixture): DeliveryRun {
        val authority = fixture.authority.copy(actions=setOf("CREATE_PR"))
        val mission = fixture.mission().copy(authority=authority)
        // The same snapshot hash is set as the run's sourceSnapshotSha256 and in every receipt, so
        // receipts and source agree.
        val snapshot = deliveryHash("CONTROLLED_PR_SOURCE"); val artifact = fixture.store.saveArtifact("Artifacts/controlled-pr-source-tests.json","CONTROLLED_TEST_INPUT")
        val base = fixture.run(mission).copy(currentStep = DeliveryStep.PR, repository = "controlled-repository", worktree = "controlled-worktree",
            changedFiles = listOf("src/Feature.kt"), sourceSnapshotSha256 = snapshot, sourceRepositoryReady = true,
            testReceipts = mission.contract.testCommands.map { command -> DeliveryTestReceipt(
                command, 0, artifact.toString(),deliveryHash("CONTROLLED_TEST_INPUT"),snapshot,deliveryNow(),
                DeliveryExecutedTestSummary(1,1,1,0,0,0,0,listOf("app.host.fixture.FeatureTest#acceptance"),emptyList()),
            ) })
        fixture.store.saveRun(base)
        // The artifact name carries the run's final sha, so the snapshot is tied to the exact
        // source being proposed.
        fixture.store.saveArtifact("Artifacts/${base.id}/workflow-source-${base.sourceFinalSha}.json",deliveryJson.encodeToString(DeliveryWorkflowSnapshot.serializer(),workflows(base)))
        return base
    }

    /**
     * The first card carries a label id resolved through the label read, and an archived copy of
     * it is added. Only the open card comes back, with its label name rather than its id.
     */
    @Test fun `board ingestion reads the whole collection resolves label IDs and excludes archived cards`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f)
        gateway.rows[0] = gateway.rows[0] + ("labels" to "label-core")
        // Same fields as the first card except a new id and closed set to true.
        gateway.rows.add(gateway.rows[0] + mapOf("id" to "archived", "closed" to "true"))
        val trello = GovernedDeliveryTrello(f.config(), gateway, f.verification)

        val cards = trello.currentCards()

        assertEquals(1, cards.size)
        assertEquals(listOf("Domain: Core"), cards.single().labels)
    }


    @Test
    fun `foreign cards unknown labels and potentially incomplete labels fail closed`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f)
        val port = GovernedDeliveryTrello(f.config(), gateway, f.verification)
        val original = gateway.rows.single()

        gateway.rows[0] = original + ("boardId" to "foreign")
        assertFailsWith<IllegalArgumentException> { port.currentCards() }

        gateway.rows[0] = original + ("labels" to "missing-label")
        assertFailsWith<IllegalStateException> { port.currentCards() }

        gateway.rows[0] = original
        gateway.labels.clear()
        // One hundred labels replace the single known label; the port refuses this list instead of
        // resolving cards against it.
        repeat(100) { gateway.labels.add(mapOf("id" to "label-$it", "name" to "Label $it")) }
        assertFailsWith<IllegalArgumentException> { port.currentCards() }
        assertTrue(gateway.writes.isEmpty())
    }

    @Test
    fun `same card publication preserves human description and replay causes no duplicate write`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f)
        val port = GovernedDeliveryTrello(f.config(), gateway, f.verification)
        val run = f.run().copy(currentStep = DeliveryStep.TEST)

        port.publish(run, emptyList())
        // Row values are typed Any?, so the description is cast and a missing one reads as empty.
        val description = gateway.rows.single()["description"] as String? ?: ""
        assertTrue(description.startsWith(f.card("COL-TEST-A").description))
        assertEquals(1, "<!-- COLTER_BUILDER_STATE -->".toRegex().findAll(description).count())
        val firstWrites = gateway.writes.toList()

        port.publish(run, emptyList())
        // Same run and evaluations, so the port must find the board already matching and skip both
        // writes.
        assertEquals(firstWrites, gateway.writes)
        assertEquals(listOf("trello.cards.update", "trello.cards.move"), gateway.writes)
    }

    @Test
    fun `fresh remote observation resolves an applied uncertain update without replaying it`() = runBlocking {
        val f = DeliveryFixture(temporary)
        val gateway = BoardFixture(f).apply { uncertainUpdate = true }
        val port = GovernedDeliveryTrello(f.config(), gateway, f.verification)
        val run = f.run().copy(currentStep = DeliveryStep.TEST)

        assertFailsWith<DeliveryGate> { port.publish(run, emptyList()) }
        port.publish(run, emptyList())
        assertEquals(1, gateway.writes.count { it == "trello.cards.update" })
        assertEquals(1, gateway.writes.count { it == "trello.cards.move" })
    }

    @Test
    fun actual_execution_only_publications_retain_unfinished_work_without_poisoning_the_product_board() =
        runBlocking {
            val f = DeliveryFixture(temporary)
            // Each case is a run, the STATUS line its description must carry and the list it must
            // land in. For example, WAITING_FOR_CI expects STATUS=WAITING_FOR_CI in list-REVIEW,
            // while a BLOCKED_EXTERNAL run at PUSH whose blocker has true as third argument
            // expects WAITING_FOR_RESOURCE in list-IN PROGRESS.
            val cases = listOf(
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.FAILED_RETRYABLE,
                            "Controlled exhausted builder revision",
                        ),
                        state = DeliveryState.BLOCKED_INTERNAL,
                        currentStep = DeliveryStep.IMPLEMENT,
                        implementationRound = f.mission().contract.budget.retryLimit,
                    ),
                    "REQUIRES_BOUNDED_REPAIR",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(DeliveryState.STATE_CONFLICT, "Controlled checkout contention"),
                        state = DeliveryState.STATE_CONFLICT,
                    ),
                    "WAITING_FOR_RESOURCE",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        nextAttemptAt = "2026-10-11T00:00:00Z",
                        state = DeliveryState.FAILED_RETRYABLE,
                    ),
                    "RETRY_BACKOFF",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        state = DeliveryState.WAITING_FOR_RESOURCE,
                    ),
                    "WAITING_FOR_RESOURCE",
                    "IN PROGRESS",
                ),
                Triple(
                    f.run().copy(
                        state = DeliveryState.WAITING_FOR_CI,
                    ),
                    "WAITING_FOR_CI",
                    "REVIEW",
                ),
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_EXTERNAL,
                            "Controlled unavailable CI runner",
                        ),
                        state = DeliveryState.BLOCKED_EXTERNAL,
                        currentStep = DeliveryStep.CI,
                        ciStatus = "BLOCKED_EXTERNAL",
                    ),
                    "WAITING_FOR_CI",
                    "REVIEW",
                ),
                Triple(
                    f.run().copy(
                        blocker = DeliveryBlocker(
                            DeliveryState.BLOCKED_EXTERNAL,
                            "Controlled temporary integration contention",
                            true,
                        ),
                        state = DeliveryState.BLOCKED_EXTERNAL,
                        currentStep = DeliveryStep.PUSH,
                    ),
                    "WAITING_FOR_RESOURCE",
                    "IN PROGRESS",
                ),
            )

            for ((run, status, destination) in cases) {
                // A fresh board per case, so each publication starts from the human card and its
                // single row can be checked alone.
                val gateway = BoardFixture(f)
                val trello = GovernedDeliveryTrello(
                    config = f.config(),
                    gateway = gateway,
                    verification = f.verification,
                )
                trello.publish(run, emptyList())
                val row = gateway.rows.single()
                val description = row.getValue("description") as String
                // BoardFixture names its lists "list-" followed by the list name, so the expected
                // destination maps straight to a list id.
                assertEquals("list-$destination", row.getValue("listId"))
                assertTrue(description.startsWith(f.card(run.mission.itemId).description))
                assertTrue(description.contains("\nSTATUS=$status\n"))
                assertTrue(description.contains("\nEXECUTION_STATE=${run.state}\n"))
                // None of these runs may mark the product as blocked, and each must say executable
                // work remains, whatever its execution state.
                assertTrue(description.contains("\nPRODUCT_BLOCKED=false\n"))
                assertTrue(description.contains("\nEXECUTABLE_REMAINING=YES\n"))
                // A waiting or internally stuck run must never be reported as DONE.
                assertFalse(description.contains("\nSTATUS=DONE\n"))
            }
        }

    @Test
    fun genuine_human_and_external_dependency_publications_remain_blocked_without_executable_work() =
        runBlocking {
            val f = DeliveryFixture(temporary)

            // Here the blocker's state equals the run's state and is not flagged, so unlike the
            // cases above both land in list-BLOCKED as product blocks with no executable work
            // left.
            for (state in listOf(DeliveryState.BLOCKED_HUMAN, DeliveryState.BLOCKED_EXTERNAL)) {
                val run = f.run().copy(
                    state = state,
                    blocker = DeliveryBlocker(
                        state,
                        "Controlled genuine unavailable dependency",
                    ),
                )
                val gateway = BoardFixture(f)
                val trello = GovernedDeliveryTrello(
                    config = f.config(),
                    gateway = gateway,
                    verification = f.verification,
                )
                trello.publish(run, emptyList())
                assertEquals("list-BLOCKED", gateway.rows.single().getValue("listId"))
                val description = gateway.rows.single().getValue("description") as String
                assertTrue(description.contains("\nSTATUS=$state\n"))
                assertTrue(description.contains("\nPRODUCT_BLOCKED=true\n"))
                assertTrue(description.contains("\nEXECUTABLE_REMAINING=NO\n"))
            }
        }

    @Test
    fun legacy_frozen_internal_blocked_destinations_refuse_without_rewriting_their_original_publication() =
        runBlocking {
            val f = DeliveryFixture(temporary)
            // Same execution-only state as the first case of the previous test, which publishes to
            // IN PROGRESS.
            val original = f.run().copy(
                blocker = DeliveryBlocker(
                    DeliveryState.FAILED_RETRYABLE,
                    "Controlled historical exhausted execution",
                ),
                state = DeliveryState.BLOCKED_INTERNAL,
            )
            // A publication frozen on the run with destination list-BLOCKED and the run's own
            // hash, state, blocker and evaluations, so only the destination disagrees with the
            // current rules.
            val publication = DeliveryTrelloPublication(
                f.config().boardId,
                original.mission.cardId,
                deliveryTrelloRunHash(original),
                deliveryHash(f.card(original.mission.itemId).description),
                f.card(original.mission.itemId).listId,
                "CONTROLLED_ORIGINAL_IMMUTABLE_PUBLICATION",
                "list-BLOCKED",
                original.state,
                original.blocker,
                original.nextAttemptAt,
                original.updatedAt,
                f.verification.evaluate(original.mission, original),
            )
            val run = original.copy(pendingTrelloPublication = publication)
            f.store.saveRun(run)
            val before = f.store.read().runs.single()
            val gateway = BoardFixture(f)

            // The port is constructed inside the assertion, so only verifyFrozenPublication can be
            // the call that throws.
            val error = assertFailsWith<IllegalArgumentException> {
                val trello = GovernedDeliveryTrello(
                    config = f.config(),
                    gateway = gateway,
                    verification = f.verification,
                )
                trello.verifyFrozenPublication(run)
            }

            assertTrue(
                (error.message ?: "").contains(
                    "Frozen execution-only publication would incorrectly block product work",
                ),
            )
            // The stored run, frozen publication included, is unchanged and the board saw no
            // write.
            assertEquals(before, f.store.read().runs.single())
            assertTrue(gateway.writes.isEmpty())
        }


    /**
     * Plain key=value lines and RTF with \par separators both yield "key:token". A duplicated API
     * key line is refused with an IllegalArgumentException whose message contains neither the key
     * nor the token.
     */
    @Test fun `plain and RTF owned credential inputs parse without exposing values on failure`() {
        val key = "K".repeat(32)
        val token = "T".repeat(64)

        assertEquals("$key:$token", parseOwnedTrelloCredential("TRELLO_API_KEY=$key\nTRELLO_TOKEN=$token".toByteArray()))
        val rtf = "{\\rtf1\\ansi TRELLO_API_KEY=$key\\par TRELLO_TOKEN=$token\\par}"
        assertEquals("$key:$token", parseOwnedTrelloCredential(rtf.toByteArray()))
        val failure = assertFailsWith<IllegalArgumentException> {
            parseOwnedTrelloCredential(
                "TRELLO_API_KEY=$key\nTRELLO_API_KEY=${"X".repeat(32)}\nTRELLO_TOKEN=$token".toByteArray()
            )
        }
        assertFalse(failure.message.orEmpty().contains(key))
        assertFalse(failure.message.orEmpty().contains(token))
    }

    // Copies the run with a fixed Trello publication record that observed a controlled failure
    // while moving the card from the in-progress list to the blocked list.
    private fun frozen(f: DeliveryFixture, run: DeliveryRun): DeliveryRun = run.copy(
        pendingTrelloPublication = DeliveryTrelloPublication(
            f.config().boardId,
            run.mission.cardId,
            deliveryTrelloRunHash(run),
            deliveryHash("controlled-before"),
            "list-IN PROGRESS",
            "CONTROLLED_FAILURE_OBSERVATION",
            "list-BLOCKED",
            run.state,
            run.blocker,
            run.nextAttemptAt,
            run.updatedAt,
            emptyList()
        )
    )

    /**
     * In-memory board with one card row built from the fixture's COL-TEST-A card and one known
     * label. Reads return copies of the lists, and move and update merge into the row and record
     * the capability.
     */
    private class BoardFixture(private val fixture: DeliveryFixture) : DeliveryCapabilityGateway {
        // Capability names of accepted writes in call order; reads are never recorded, so an empty
        // list means nothing was written.
        val writes = mutableListOf<String>()
        // One row per card, with every value a string; labels holds comma-free label ids and
        // closed is "true" or "false".
        val rows = mutableListOf(
            fixture.card("COL-TEST-A").let { card ->
                mapOf(
                    "id" to card.id, "boardId" to card.boardId,
                    "listId" to card.listId, "name" to card.name,
                    "description" to card.description, "labels" to "", "closed" to "false"
                )
            }
        )
        val labels = mutableListOf(mapOf("id" to "label-core", "name" to "Domain: Core"))
        // When set, the next update is applied and then reported as an unknown outcome; it resets
        // itself after one use.
        var uncertainUpdate = false

        override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
            val items = when (capability) {
                "trello.lists.read" -> listOf("READY", "IN PROGRESS", "REVIEW", "DONE", "BLOCKED", "RUNTIME / EVIDENCE PROOF")
                    .map { mapOf("id" to "list-$it", "name" to it, "boardId" to fixture.config().boardId) }
                "trello.boards.read" -> listOf(mapOf("id" to fixture.config().boardId, "shortLink" to fixture.config().boardShortLink, "closed" to "false"))
                "trello.cards.read" -> {
                    // Only a cardId filter is accepted, so any paging parameter the port sends
                    // fails the test.
                    assertTrue(input.keys.all { it == "cardId" }, "The full-collection endpoint does not accept invented pagination")
                    val requestedId = input["cardId"]
                    // With a cardId only that card is returned, otherwise the whole collection, as
                    // a copy so later row changes do not alter what the caller already got.
                    if (requestedId != null) rows.filter { it["id"] == requestedId } else rows.toList()
                }
                "trello.labels.read" -> labels.toList()
                "trello.cards.move", "trello.cards.update" -> {
                    // Every write must carry a non-blank idempotency key.
                    assertTrue(!idempotencyKey.isNullOrBlank())
                    writes += capability
                    val index = rows.indexOfFirst { it["id"] == input["cardId"] }
                    assertTrue(index >= 0)
                    // Only description and listId are taken from the input; other keys are
                    // ignored. The row is changed before the uncertain failure below, so the board
                    // keeps the write even when the caller sees an error.
                    rows[index] = rows[index] + input.filterKeys { it in setOf("description", "listId") }
                    if (capability == "trello.cards.update" && uncertainUpdate) {
                        // Cleared before throwing, so exactly one update is reported as uncertain
                        // and the retry succeeds.
                        uncertainUpdate = false
                        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "CONTROLLED_TEST_WRITE_OUTCOME_UNKNOWN")
                    }
                    listOf(rows[index])
                }
                else -> error("Unexpected controlled fixture capability: $capability")
            }
            // A single page with no next cursor.
            return DeliveryProviderPage(items, null, false)
        }
    }

    @Test
    fun `execution waits and missing CI never move the product card to BLOCKED or DONE`() {
        val f = DeliveryFixture(temporary)
        assertEquals("REVIEW", deliveryTrelloDestination(f.run().copy(state = DeliveryState.WAITING_FOR_CI)))
        assertEquals("IN PROGRESS", deliveryTrelloDestination(f.run().copy(state = DeliveryState.WAITING_FOR_RESOURCE)))
        assertEquals("RUNTIME / EVIDENCE PROOF", deliveryTrelloDestination(f.run().copy(state = DeliveryState.RUNTIME_EVIDENCE)))
        assertEquals("BLOCKED", deliveryTrelloDestination(f.run().copy(state = DeliveryState.BLOCKED_HUMAN)))
    }

    @Test
    fun `provider reads fail closed on cursor loops and contradictions`() {
        runBlocking {
            assertFailsWith<IllegalArgumentException> {
                collectPages(DeliveryProvidersTestCyclicGateway, "fixture.read", emptyMap())
            }

            assertFailsWith<IllegalArgumentException> {
                collectPages(
                    DeliveryProvidersTestContradictoryGateway,
                    "fixture.read",
                    emptyMap(),
                )
            }
        }
    }

    @Test
    fun changed_acceptance_and_unproven_DONE_cannot_write_the_canonical_card() = runBlocking {
        val holder = DeliveryFixture(temporary)
        val trello = BoardFixture(holder)
        val port = GovernedDeliveryTrello(holder.config(), trello, holder.verification)
        val run = holder.run().copy(state = DeliveryState.DONE)

        // A DONE run with no evaluations is refused before any write.
        assertFailsWith<IllegalArgumentException> { port.publish(run, emptyList()) }
        // The card's acceptance text now differs from what the mission was compiled from, so even
        // a plain run is refused.
        trello.rows[0] = trello.rows[0] + ("description" to "ITEM_ID=COL-TEST-A\nAcceptance changed")
        assertFailsWith<IllegalArgumentException> { port.publish(holder.run(), emptyList()) }
        assertTrue(trello.writes.isEmpty())
    }

    @Test
    fun required_exact_publication_is_queued_before_any_description_or_move_write() = runBlocking {
        val holder = DeliveryFixture(temporary)
        val authority = holder.authority.copy(actions = setOf("UPDATE_TRELLO"))
        val config = holder.config().copy(authority = authority)
        val run = holder.run(holder.mission().copy(authority = authority)).copy(
            currentStep = DeliveryStep.CI,
            ciStatus = "PENDING",
        )
        holder.store.saveRun(run)
        // Each approval test opens its own database file under the temporary directory and closes
        // it in finally, even when an assertion fails.
        val db = Database.open(temporary.resolve("controlled-trello-approval.db").toString())
        try {
            val queue = HumanDecisionQueue(
                holder.store,
                ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster()),
                authority,
                operatorResolver = { decision ->
                    authority.operatorId
                },
            )
            val trello = BoardFixture(holder)
            val port = GovernedDeliveryTrello(config, trello, holder.verification, queue)

            val blocked = assertFailsWith<DeliveryGate> {
                // The evaluations are computed now and frozen into the pending publication, and
                // the approved replay reuses them below.
                port.publish(run, holder.verification.evaluate(run.mission, run))
            }
            assertEquals(DeliveryState.BLOCKED_HUMAN, blocked.state)
            assertTrue(trello.writes.isEmpty())

            // Read back from the store, since only the stored run carries the frozen publication
            // that the decision approves.
            val frozen = holder.store.read().runs.single()
            val publication = checkNotNull(frozen.pendingTrelloPublication)
            val decision = holder.store.read().decisions.single()
            assertTrue(publication.description.startsWith(holder.card(run.mission.itemId).description))

            // The option string must match what the queue offered for this decision.
            queue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
            // Publishing again after approval must not repeat the writes.
            port.publish(frozen, publication.evaluations)
            port.publish(frozen, publication.evaluations)
            assertEquals(
                listOf("trello.cards.update", "trello.cards.move"),
                trello.writes,
            )
            // The board now holds exactly the frozen description and destination, not a fresh
            // rendering.
            assertEquals(publication.description, trello.rows.single()["description"])
            assertEquals(publication.destinationListId, trello.rows.single()["listId"])
            // The decision is consumed by this run and recorded as applied on it, so it cannot
            // approve another write.
            assertEquals(run.id, holder.store.read().decisions.single().consumedBy)
            assertEquals(
                setOf(decision.id),
                holder.store.read().runs.single().appliedDecisionIds,
            )
        } finally {
            db.close()
        }
    }

    @Test fun `partial approved publication recovers by fresh observation without duplicating description update`() = runBlocking {
        // Approval is required here through humanApprovalActions, where the previous test used
        // actions.
        val f = DeliveryFixture(temporary); val config = f.config().copy(authority=f.authority.copy(humanApprovalActions=setOf("UPDATE_TRELLO")))
        val run = f.run(f.mission().copy(authority=config.authority)).copy(currentStep=DeliveryStep.CI, ciStatus="PENDING"); f.store.saveRun(run)
        val db = Database.open(temporary.resolve("controlled-trello-partial.db").toString())
        try {
            val queue = HumanDecisionQueue(f.store, ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster()), config.authority, operatorResolver={config.authority.operatorId})
            val gateway = BoardFixture(f); val trello = GovernedDeliveryTrello(config, gateway, f.verification, queue)
            assertFailsWith<DeliveryGate> { trello.publish(run, f.verification.evaluate(run.mission, run)) }
            val decision = f.store.read().decisions.single(); queue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
            // Set after approval, so the approved publication's description update lands on the
            // board but is reported as an unknown outcome.
            gateway.uncertainUpdate = true
            val frozen = f.store.read().runs.single(); val publication = checkNotNull(frozen.pendingTrelloPublication)
            // The uncertain update ends the publish with STATE_CONFLICT before the move, leaving
            // just the one write.
            assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { trello.publish(frozen, publication.evaluations) }.state)
            assertEquals(listOf("trello.cards.update"), gateway.writes)
            // Drop what was recorded about the applied decision so the retry has to observe the board again.
            f.store.update { state -> state.copy(runs=state.runs.map { it.copy(appliedDecisionIds=emptySet()) }, decisions=state.decisions.map { it.copy(decisionCanonicalSha256=null, decisionSignature=null, decisionSignedAt=null) }) }
            // A new port over the same gateway and queue, so the retry must rely on what it
            // observes on the board.
            val recovered = GovernedDeliveryTrello(config, gateway, f.verification, queue)
            // The description already matches, so only the move is written.
            recovered.publish(frozen, publication.evaluations)
            assertEquals(listOf("trello.cards.update", "trello.cards.move"), gateway.writes)
            // The recovered publish records the decision as applied again.
            assertEquals(setOf(decision.id), f.store.read().runs.single().appliedDecisionIds)
        } finally { db.close() }
    }

    @Test
    fun approved_publication_cannot_overwrite_another_managed_observation_or_a_changed_destination() = runBlocking {
        val f = DeliveryFixture(temporary)
        val config = f.config().copy(authority = f.authority.copy(humanApprovalActions = setOf("UPDATE_TRELLO")))
        val run = f.run(f.mission().copy(authority = config.authority)).copy(currentStep = DeliveryStep.CI, ciStatus = "PENDING")
        f.store.saveRun(run)
        val database = Database.open(temporary.resolve("controlled-trello-drift.db").toString())
        try {
            val queue = HumanDecisionQueue(f.store, ApprovalService(ApprovalRequestRepository(database), RealtimeBroadcaster()), config.authority) { config.authority.operatorId }
            val gateway = BoardFixture(f)
            val port = GovernedDeliveryTrello(config, gateway, f.verification, queue)
            assertFailsWith<DeliveryGate> { port.publish(run, f.verification.evaluate(run.mission, run)) }
            val decision = f.store.read().decisions.single()
            queue.decide(decision.id, "APPROVE_EXACT_TRELLO_PUBLICATION")
            val frozen = f.store.read().runs.single()
            val publication = checkNotNull(frozen.pendingTrelloPublication)
            val original = gateway.rows.single()
            // Appended with the same markers the port writes, so it looks like a managed block the
            // approved publication did not observe.
            gateway.rows[0] = original + ("description" to original["description"] +
                "\n\n<!-- COLTER_BUILDER_STATE -->\nANOTHER_MANAGED_OBSERVATION\n<!-- /COLTER_BUILDER_STATE -->")
            // The card as read back still hashes to the mission's recorded card hash
            assertEquals(run.mission.cardHash, ProductTruthService.cardHash(port.card(run.mission.cardId)))
            assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { port.publish(frozen, publication.evaluations) }.state)
            // Rebuilt from the original row, so only the list differs this time.
            gateway.rows[0] = original + ("listId" to "list-IN PROGRESS")
            assertEquals(DeliveryState.STATE_CONFLICT, assertFailsWith<DeliveryGate> { port.publish(frozen, publication.evaluations) }.state)
            assertTrue(gateway.writes.isEmpty())
            // Neither failed replay consumed the decision, so it remains usable once the board
            // matches again.
            assertEquals(null, f.store.read().decisions.single().consumedBy)
        } finally {
            database.close()
        }
    }

    // Both publications fail before any Trello write.
    @Test
    fun required_publication_without_canonical_queue_and_unproven_DONE_fail_before_writes() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val config = fixture.config().copy(authority = fixture.authority.copy(actions = setOf("UPDATE_TRELLO")))
        val run = fixture.run(fixture.mission().copy(authority = config.authority))
        val board = BoardFixture(fixture)
        // Built without a decision queue, so a publication that needs approval cannot be queued.
        val port = GovernedDeliveryTrello(config, board, fixture.verification)

        // Needing approval without a queue is reported as an internal block rather than a human
        // one.
        assertEquals(
            DeliveryState.BLOCKED_INTERNAL,
            assertFailsWith<DeliveryGate> {
                port.publish(run, fixture.verification.evaluate(run.mission, run))
            }.state,
        )

        // A DONE run reporting success without any evidence is rejected too.
        assertFailsWith<IllegalArgumentException> {
            port.publish(run.copy(state = DeliveryState.DONE, conclusion = "SUCCESS"), emptyList())
        }
        assertTrue(board.writes.isEmpty())
    }

    @Test
    fun `CI preflight binds the exact workflow catalogue even for a public repository`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = fixture.run()
        var approved = workflowBlobs
        var providerSource = run.mission.sourceBaseSha
        var canonicalMain = run.mission.sourceBaseSha
        // The gateway reads the current values, so the reassignments below reach it.
        val port = GovernedDeliveryGitHub(
            fixture.config(),
            SourceRoutedGateway({ canonicalMain }, run, { providerSource }, { approved }),
        )

        port.verifyZeroCashDelivery(run, workflows(run))
        // Three drifts: no workflows, one extra workflow and a changed blob for the approved path;
        // any of them needs a human.
        for (drifted in listOf(
            emptyMap<String, String>(),
            workflowBlobs + (".github/workflows/added.yml" to "d".repeat(40)),
            mapOf(".github/workflows/repository-ci.yml" to "d".repeat(40)),
        )) {
            approved = drifted
            val gate = assertFailsWith<DeliveryGate> { port.verifyZeroCashDelivery(run, workflows(run)) }
            assertEquals(DeliveryState.BLOCKED_HUMAN, gate.state)
        }

        approved = workflowBlobs
        // Only the provider's source differs now, with the catalogue restored.
        providerSource = "d".repeat(40)
        assertEquals(
            DeliveryState.BLOCKED_EXTERNAL,
            assertFailsWith<DeliveryGate> {
                port.verifyZeroCashDelivery(run, workflows(run))
            }.state,
        )

        providerSource = run.mission.sourceBaseSha
        // The provider source is back at the base, but canonical main has moved past it.
        canonicalMain = "d".repeat(40)
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            assertFailsWith<DeliveryGate> {
                port.verifyZeroCashDelivery(run, workflows(run))
            }.state,
        )
        assertFailsWith<IllegalArgumentException> {
            // The snapshot itself names a different base sha than the run, which the port refuses
            // outright.
            port.verifyZeroCashDelivery(run, workflows(run).copy(baseSha = "d".repeat(40)))
        }
    }

    @Test
    fun `matching source cannot grant private CI spend without owned runner routing`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = fixture.run()
        var routing = "false"
        // The gateway reads the current routing value, so switching it below reaches it.
        val port = GovernedDeliveryGitHub(
            fixture.config(),
            RoutingDeliveryGateway(run, this@DeliveryProvidersTest, { routing }),
        )

        assertEquals(
            DeliveryState.BLOCKED_HUMAN,
            assertFailsWith<DeliveryGate> { port.verifyZeroCashDelivery(run, workflows(run)) }.state,
        )
        routing = "true"
        port.verifyZeroCashDelivery(run, workflows(run))
    }

    @Test
    fun existing_exact_head_PR_is_reused_and_a_different_head_is_an_explicit_conflict() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = fixture.run()
        // A mutable box shared with the gateway, so reassigning it changes the head the next read
        // reports.
        val head = Ref.ObjectRef<String>()
        head.element = checkNotNull(run.sourceFinalSha)
        val creates = Ref.IntRef()
        val port = GovernedDeliveryGitHub(fixture.config(), PullRequestGateway(run, this@DeliveryProvidersTest, head, creates))

        assertEquals("https://github.com/example-org/delivery-app/pull/12", port.ensurePullRequest(run, workflows(run)))

        head.element = "d".repeat(40)
        assertFailsWith<IllegalArgumentException> { port.ensurePullRequest(run, workflows(run)) }
        assertEquals(0, creates.element)
    }
    @Test
    fun exact_PR_approval_gates_the_frozen_provider_request_and_replay_reuses_the_same_PR() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = approvedSource(fixture)
        val config = fixture.config().copy(authority = run.mission.authority)
        val database = Database.open(temporary.resolve("controlled-provider-approval.db").toString())
        try {
            val decisions = HumanDecisionQueue(
                fixture.store,
                ApprovalService(ApprovalRequestRepository(database), RealtimeBroadcaster()),
                config.authority,
            ) { config.authority.operatorId }
            // Both boxes are shared with ApprovalGateway: it fills createdUrl on create and counts
            // creates in writes.
            val createdUrl = Ref.ObjectRef<String?>()
            val writes = Ref.IntRef()
            val port = GovernedDeliveryGitHub(config, ApprovalGateway(run, this@DeliveryProvidersTest, createdUrl, writes), decisions)

            // No decision exists yet, so the call stops at the gate before the create capability
            // is reached.
            assertFailsWith<DeliveryGate> { port.ensurePullRequest(run, workflows(run)) }
            assertEquals(0, writes.element)
            val requested = fixture.store.read().decisions.single()
            decisions.decide(requested.id, "APPROVE_EXACT_PR_ACTION")

            // The approved call creates the pull request and returns its URL.
            assertEquals("https://github.com/example-org/delivery-app/pull/12", port.ensurePullRequest(run, workflows(run)))
            assertEquals(run.id, fixture.store.read().decisions.single().consumedBy)
            assertEquals(setOf(requested.id), fixture.store.read().runs.single().appliedDecisionIds)

            // Replay reuses the same pull request without another write.
            assertEquals("https://github.com/example-org/delivery-app/pull/12", port.ensurePullRequest(run, workflows(run)))
            // Only the approved call wrote; the replay found the pull request through the read.
            assertEquals(1, writes.element)
        } finally {
            database.close()
        }
    }
}
