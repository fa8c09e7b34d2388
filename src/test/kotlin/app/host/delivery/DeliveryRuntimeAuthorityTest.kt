/*
 * These tests check that DeliveryRuntimeAuthority allows a delegated capability call only when the
 * request exactly matches what the stored run and the stored authority binding derive. Each test
 * builds a fresh Fixture. The Fixture writes an operator mandate artifact, a binding JSON artifact
 * and a PR-step run into a store under a temporary directory. Each test then calls exactRunInput,
 * exactPublicationInput, epoch or boundedModeDecision with one field changed at a time. Calls to
 * saveRun and saveArtifact sit between assertions, so order inside a test matters: each later
 * assertion sees the most recently saved run or artifact.
 */
package app.host.delivery

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import java.nio.file.Path
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryRuntimeAuthorityTest {
    /**
     * JUnit injects a fresh directory for each test. Fixture is an inner class that reads this
     * field when it is constructed, so it must be created inside a test method and not at class
     * initialisation.
     */
    @TempDir lateinit var temporary: Path

    @Test fun `bounded request accepts only the persisted positively tested reviewed mission inputs`() {
        val x = Fixture()

        // This is the baseline: the unchanged pr() request is accepted, so every rejection below
        // comes from the single field altered in that case.
        assertTrue(x.authority.exactRunInput(x.pr()))
        // Each copy differs from pr() in exactly one way: caller type, caller id, tenant,
        // capability key, added head branch, added owner, added draft flag, or an idempotency key
        // that lacks the ":delegation:" suffix carrying the binding hash prefix.
        listOf(
            x.pr().copy(caller = CallerTypeDto.AGENT),
            x.pr().copy(callerId = "foreign-caller"),
            x.pr().copy(tenantId = "foreign-tenant"),
            x.pr().copy(capabilityKey = "github.issues.create"),
            x.pr().copy(input = x.pr().input + ("head" to "main")),
            x.pr().copy(input = x.pr().input + ("owner" to "OtherOrganisation")),
            x.pr().copy(idempotencyKey = deliveryPullRequestKey(x.run)),
            x.pr().copy(input = x.pr().input + ("draft" to "false")),
        ).forEach { assertFalse(x.authority.exactRunInput(it)) }
        // Every saveRun below copies the pristine x.run rather than the previously saved run, so
        // exactly one approval or receipt condition differs from the accepted baseline each time.
        x.f.store.saveRun(x.run.copy(reviewApproved = false))
        assertFalse(x.authority.exactRunInput(x.pr()))
        // Receipts keep everything except the executed test summary, so the request is rejected
        // when receipts are present but carry no summary.
        x.f.store.saveRun(x.run.copy(testReceipts = x.run.testReceipts.map { it.copy(executedTestSummary = null) }))
        assertFalse(x.authority.exactRunInput(x.pr()))
        // nextAttemptAt is placed one millisecond past the mission time budget. For example, a
        // 600000 ms budget puts it 600001 ms before now, and the PR request is then rejected.
        x.f.store.saveRun(x.run.copy(nextAttemptAt = Instant.now().minusMillis(x.run.mission.contract.budget.timeBudgetMs + 1).toString()))
        assertFalse(x.authority.exactRunInput(x.pr()))
    }

    @Test fun `a scoped native publication cannot fall back to another legacy run authority`() {
        val x = Fixture()
        // Without a predicate, the authority accepts the run-derived PR request as publication
        // input.
        assertTrue(x.authority.exactPublicationInput(x.pr()))
        // This request differs from pr() in body, idempotency key and operation id, so it cannot
        // match the run-derived input and can pass only through the predicate.
        val request = x.pr().copy(
            input = x.pr().input + ("body" to "CONTROLLED_NATIVE_PUBLICATION"),
            idempotencyKey = "controlled-native-intent",
            operationId = "controlled-native-intent",
        )
        // The trailing lambda is a predicate over whole requests, and this one accepts only the
        // exact request built above.
        val scoped = DeliveryRuntimeAuthority(x.config, x.f.store) { it == request }

        assertTrue(scoped.exactPublicationInput(request))
        // Once a predicate is supplied, the run-derived request that passed on the default
        // authority is rejected.
        assertFalse(scoped.exactPublicationInput(x.pr()))
        assertFalse(scoped.exactPublicationInput(request.copy(input = request.input + ("head" to "main"))))
        // A predicate that returns false rejects even the request the default authority accepted.
        assertFalse(DeliveryRuntimeAuthority(x.config, x.f.store) { false }.exactPublicationInput(x.pr()))
        // An exception thrown inside the predicate reaches the caller as DeliveryGate rather than
        // being turned into a false result.
        assertFailsWith<DeliveryGate> { DeliveryRuntimeAuthority(x.config, x.f.store) { throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Controlled writer identity changed") }.exactPublicationInput(request) }
        // Supplying a predicate leaves epoch equal to the stored binding's request hash, and the
        // publication checks leave the stored run unchanged.
        assertEquals(x.binding.requestHash, scoped.epoch())
        assertEquals(x.run, x.f.store.read().runs.single())
    }

    @Test fun `changed mandate authority connection and unsupported capability cannot inherit a bound epoch`() {
        val x = Fixture()
        // With the fixture artifacts and config unchanged, epoch returns the binding's
        // requestHash.
        assertEquals(x.binding.requestHash, x.authority.epoch())

        // Overwriting the mandate text makes its hash differ from request.authorisationHash, and
        // epoch throws. The next line restores it so each later failure isolates one change.
        x.f.store.saveArtifact(x.request.authorisationRef, "ALTERED_OPERATOR_SOURCE")
        assertFailsWith<IllegalArgumentException> { x.authority.epoch() }
        x.f.store.saveArtifact(x.request.authorisationRef, x.source)
        // Only the config's GitHub connection account differs from the value recorded in the
        // binding.
        assertFailsWith<IllegalArgumentException> { DeliveryRuntimeAuthority(x.config.copy(githubConnectionAccountId = "different-connection"), x.f.store).epoch() }
        // Changing the authority sequence changes authorityHash(config.authority) away from the
        // hash stored in the request.
        assertFailsWith<IllegalArgumentException> { DeliveryRuntimeAuthority(x.config.copy(authority = x.config.authority.copy(sequence = 3)), x.f.store).epoch() }

        // The capability set is replaced by a key outside the three the fixture grants. The
        // binding is rewritten with a recomputed requestHash, so the stored hash still matches and
        // the rejection comes from the capability key.
        val unsupported = x.request.copy(allowedCapabilityKeys = setOf("github.repository.delete"))
        x.f.store.saveArtifact(
            "Artifacts/Authority/native-runtime-binding.json",
            deliveryJson.encodeToString(
                DeliveryRuntimeAuthorityBinding.serializer(),
                x.binding.copy(
                    request = unsupported,
                    requestHash = deliveryHash(deliveryJson.encodeToString(DeliveryRuntimeAuthorityRequest.serializer(), unsupported)),
                ),
            ),
        )
        assertFailsWith<IllegalArgumentException> { x.authority.epoch() }
    }

    @Test fun `expired run permits only its exact frozen failure metadata not progress success or PR authority`() {
        val x = Fixture()
        // The base run is BLOCKED_INTERNAL at the ARCHITECT step, one millisecond past its time
        // budget, and has no PR, changed files, snapshot, approval or receipts.
        val original = x.run.copy(
            state = DeliveryState.BLOCKED_INTERNAL,
            currentStep = DeliveryStep.ARCHITECT,
            nextAttemptAt = Instant.now().minusMillis(x.run.mission.contract.budget.timeBudgetMs + 1).toString(),
            pullRequestUrl = null,
            changedFiles = emptyList(),
            sourceSnapshotSha256 = null,
            reviewApproved = false,
            testReceipts = emptyList(),
        )

        // Run in the given state carrying a pending Trello publication observed from that same run.
        fun frozen(state: DeliveryState): DeliveryRun {
            // The pending publication is built from the run with the requested state applied, so
            // expectedCardHash and runStateCode reflect that state. Only DONE targets the DONE
            // list, and only BLOCKED_INTERNAL carries the builder-state block.
            val run = original.copy(state = state)
            return run.copy(
                pendingTrelloPublication = DeliveryTrelloPublication(
                    boardId = x.config.boardId,
                    cardId = run.mission.cardId,
                    expectedCardHash = deliveryTrelloRunHash(run),
                    requestedSourceHash = deliveryHash("controlled-before"),
                    expectedListId = "list-IN PROGRESS",
                    description = if (state == DeliveryState.BLOCKED_INTERNAL) {
                        """
                        <!-- COLTER_BUILDER_STATE -->
                        STATUS=REQUIRES_BOUNDED_REPAIR
                        EXECUTION_STATE=BLOCKED_INTERNAL
                        PRODUCT_BLOCKED=false
                        EXECUTABLE_REMAINING=YES
                        <!-- /COLTER_BUILDER_STATE -->
                        """.trimIndent()
                    } else {
                        "CONTROLLED_FROZEN_OBSERVATION"
                    },
                    destinationListId = if (state == DeliveryState.DONE) "list-DONE" else "list-IN PROGRESS",
                    runStateCode = state,
                    blockerCode = run.blocker,
                    nextAttemptAt = run.nextAttemptAt,
                    nextAttemptToken = run.updatedAt,
                    completedCapabilities = emptyList(),
                ),
            )
        }

        // This builds the Trello move request for a given run: the run's Trello input plus
        // boardId, and an idempotency key suffixed with ":delegation:" and the first 24 characters
        // of the binding hash.
        fun input(run: DeliveryRun) = InvokeCapabilityRequest(
            tenantId = x.config.authority.tenantId,
            moduleName = "controlled-trello-module",
            accountId = "controlled-trello",
            capabilityKey = "trello.cards.move",
            caller = CallerTypeDto.WORKFLOW,
            callerId = x.config.authority.actorId,
            input = deliveryTrelloInput(run, "trello.cards.move") + ("boardId" to x.config.boardId),
            idempotencyKey = deliveryTrelloKey(run, "trello.cards.move") + ":delegation:${x.binding.requestHash.take(24)}",
            operationId = "CONTROLLED_CORRELATION",
        )

        val failure = frozen(DeliveryState.BLOCKED_INTERNAL)
        x.f.store.saveRun(failure)

        // The request matching the frozen BLOCKED_INTERNAL publication exactly is accepted even
        // though the run is past its budget.
        assertTrue(x.authority.exactRunInput(input(failure)))
        // Redirecting listId to the DONE list is rejected, and so is the PR request the fixture
        // run was built for.
        assertFalse(x.authority.exactRunInput(input(failure).copy(input = input(failure).input + ("listId" to "list-DONE"))))
        assertFalse(x.authority.exactRunInput(x.pr()))
        // Each save replaces the previous frozen run. The same publication shape is rejected for
        // IN_PROGRESS, FAILED_RETRYABLE and DONE states.
        listOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE, DeliveryState.DONE).forEach { state ->
            val run = frozen(state)
            x.f.store.saveRun(run)
            assertFalse(x.authority.exactRunInput(input(run)))
        }
    }

    @Test fun `native delegation denies obsolete internal blocked publication without changing its frozen inputs`() {
        val x = Fixture()
        val original = x.run.copy(state = DeliveryState.BLOCKED_INTERNAL, currentStep = DeliveryStep.ARCHITECT)
        // This publication carries a legacy description and targets the BLOCKED list instead of
        // the builder-state block and the IN PROGRESS list.
        val publication = DeliveryTrelloPublication(
            boardId = x.config.boardId,
            cardId = original.mission.cardId,
            expectedCardHash = deliveryTrelloRunHash(original),
            requestedSourceHash = deliveryHash("controlled-before"),
            expectedListId = "list-IN PROGRESS",
            description = "CONTROLLED_LEGACY_INTERNAL_BLOCKED_OBSERVATION",
            destinationListId = "list-BLOCKED",
            runStateCode = original.state,
            blockerCode = original.blocker,
            nextAttemptAt = original.nextAttemptAt,
            nextAttemptToken = original.updatedAt,
            completedCapabilities = emptyList(),
        )
        val run = original.copy(pendingTrelloPublication = publication)
        x.f.store.saveRun(run)

        // Both the update and the move capability are rejected for this publication.
        listOf("trello.cards.update", "trello.cards.move").forEach { capability ->
            assertFalse(
                x.authority.exactRunInput(
                    InvokeCapabilityRequest(
                        tenantId = x.config.authority.tenantId,
                        moduleName = "controlled-trello-module",
                        accountId = "controlled-trello",
                        capabilityKey = capability,
                        caller = CallerTypeDto.WORKFLOW,
                        callerId = x.config.authority.actorId,
                        input = deliveryTrelloInput(run, capability) + ("boardId" to x.config.boardId),
                        idempotencyKey = deliveryTrelloKey(run, capability) + ":delegation:${x.binding.requestHash.take(24)}",
                        operationId = "CONTROLLED_CORRELATION",
                    ),
                ),
            )
        }
        // The rejections leave the stored run identical to what was saved.
        assertEquals(run, x.f.store.read().runs.single())

        // New run and mission ids let this run be stored alongside the old one instead of
        // replacing it, and expectedCardHash is recomputed for it.
        val next = original.copy(
            id = "controlled-new-execution-observation",
            mission = original.mission.copy(id = "${original.mission.id}-new"),
        )
        val description = """
            <!-- COLTER_BUILDER_STATE -->
            STATUS=REQUIRES_BOUNDED_REPAIR
            EXECUTION_STATE=BLOCKED_INTERNAL
            PRODUCT_BLOCKED=false
            EXECUTABLE_REMAINING=YES
            <!-- /COLTER_BUILDER_STATE -->
        """.trimIndent()
        // This publication differs from the rejected one only in card hash, builder-state
        // description and IN PROGRESS destination.
        val current = next.copy(
            pendingTrelloPublication = publication.copy(
                expectedCardHash = deliveryTrelloRunHash(next),
                description = description,
                destinationListId = "list-IN PROGRESS",
            ),
        )
        x.f.store.saveRun(current)

        // The same two capabilities that were rejected for the legacy publication are now
        // accepted.
        listOf("trello.cards.update", "trello.cards.move").forEach { capability ->
            assertTrue(
                x.authority.exactRunInput(
                    InvokeCapabilityRequest(
                        tenantId = x.config.authority.tenantId,
                        moduleName = "controlled-trello-module",
                        accountId = "controlled-trello",
                        capabilityKey = capability,
                        caller = CallerTypeDto.WORKFLOW,
                        callerId = x.config.authority.actorId,
                        input = deliveryTrelloInput(current, capability) + ("boardId" to x.config.boardId),
                        idempotencyKey = deliveryTrelloKey(current, capability) + ":delegation:${x.binding.requestHash.take(24)}",
                        operationId = "CONTROLLED_CORRELATION",
                    ),
                ),
            )
        }
        // The store now holds two runs, so the old one is looked up by id to confirm it kept its
        // frozen inputs.
        assertEquals(run, x.f.store.read().runs.single { it.id == run.id })
    }

    @Test fun `explicit modes can restrict but never widen the exact native delegation scope`() {
        val x = Fixture()
        // The policy is in ACTION mode and is timestamped at the binding's authenticatedAt.
        val action = ExecutiveOperatingModePolicy(
            tenantId = x.config.authority.tenantId,
            lastChangedBy = x.config.authority.actorId,
            mode = ExecutiveOperatingMode.ACTION,
            authenticationReference = "CONTROLLED_HUMAN_NOT_AUTHENTICATION",
            lastChangedAt = kotlinx.datetime.Instant.parse(x.binding.authenticatedAt),
            lastChangeReason = "CONTROLLED_EXPLICIT_POLICY",
        )
        // With the boolean argument true, the request is allowed both with no policy and with the
        // ACTION policy.
        assertTrue(x.authority.boundedModeDecision(x.pr(), x.binding, true, null).allowed)
        assertTrue(x.authority.boundedModeDecision(x.pr(), x.binding, true, action).allowed)
        // With the boolean argument false, the same ACTION policy is denied.
        assertFalse(x.authority.boundedModeDecision(x.pr(), x.binding, false, action).allowed)
        // A policy that sets allowedCapabilityKeys to the PR capability key is denied.
        assertFalse(x.authority.boundedModeDecision(x.pr(), x.binding, true, action.copy(allowedCapabilityKeys = listOf(x.pr().capabilityKey))).allowed)
        // ADVISE and DISABLED modes both deny the request that ACTION allows.
        listOf(ExecutiveOperatingMode.ADVISE, ExecutiveOperatingMode.DISABLED).forEach { mode ->
            assertFalse(x.authority.boundedModeDecision(x.pr(), x.binding, true, action.copy(mode = mode)).allowed)
        }
    }

    /**
     * The fixture holds one consistent set: config, mandate source, authority request, binding,
     * authority and a PR-ready run, all written to the store.
     */
    private inner class Fixture {
        val f = DeliveryFixture(temporary)
        val config = f.config().copy(
            trelloConnectionAccountId = "controlled-trello",
            githubConnectionAccountId = "controlled-github",
        )
        val source = "CONTROLLED_OPERATOR_MANDATE_NOT_GENUINE_AUTHENTICATION"
        /**
         * authorisationHash is the hash of the mandate source text that init saves at
         * authorisationRef, and authorityHash is computed from the config's authority.
         */
        val request = DeliveryRuntimeAuthorityRequest(
            operatorId = config.authority.operatorId,
            authorityHash = DeliveryRuntimeAuthority.authorityHash(config.authority),
            authorisationRef = "Artifacts/Authority/controlled-owner.txt",
            authorisationHash = deliveryHash(source),
            trelloConnectionAccountId = "controlled-trello-account",
            githubConnectionAccountId = "controlled-github-account",
            allowedCapabilityKeys = setOf(
                "github.pull_requests.create",
                "trello.cards.update",
                "trello.cards.move",
            ),
        )
        /**
         * requestHash is the hash of the request's JSON encoding. epoch is compared to it, and
         * idempotency keys embed its first 24 characters. The connection account ids are copied
         * from config, not from the request.
         */
        val binding = DeliveryRuntimeAuthorityBinding(
            request = request,
            requestHash = deliveryHash(deliveryJson.encodeToString(DeliveryRuntimeAuthorityRequest.serializer(), request)),
            tenantId = config.authority.tenantId,
            actorId = config.authority.actorId,
            trelloConnectionAccountId = config.trelloConnectionAccountId,
            githubConnectionAccountId = config.githubConnectionAccountId,
            authenticatedAt = deliveryNow(),
        )
        /**
         * The authority is constructed before init writes the artifacts and the run, so its checks
         * read the store when they are called.
         */
        val authority = DeliveryRuntimeAuthority(config, f.store)
        val run: DeliveryRun

        init {
            f.store.saveArtifact(request.authorisationRef, source)
            // The binding is saved at the same path that the capability test overwrites.
            f.store.saveArtifact("Artifacts/Authority/native-runtime-binding.json", deliveryJson.encodeToString(DeliveryRuntimeAuthorityBinding.serializer(), binding))
            // The run and every test receipt share one snapshot hash.
            val snapshot = deliveryHash("CONTROLLED_SOURCE")
            // A run at the PR step with passing test receipts bound to the same source snapshot.
            run = f.run().copy(
                currentStep = DeliveryStep.PR,
                repository = "controlled-repository",
                worktree = "controlled-worktree",
                changedFiles = listOf("src/Feature.kt"),
                sourceSnapshotSha256 = snapshot,
                reviewApproved = true,
                testReceipts = f.contract("COL-TEST-A").testCommands.map { command ->
                    DeliveryTestReceipt(
                        command,
                        0,
                        "CONTROLLED_ARTIFACT",
                        deliveryHash("CONTROLLED"),
                        snapshot,
                        deliveryNow(),
                        DeliveryExecutedTestSummary(1, 1, 1, 0, 0, 0, 0, listOf("app.host.fixture.FeatureTest#acceptance"), emptyList()),
                    )
                },
            )
            f.store.saveRun(run)
        }

        /**
         * pr() is rebuilt from the fixture run on each call, with fixed owner and repo values and
         * the delegation suffix on the idempotency key.
         */
        fun pr(): InvokeCapabilityRequest = InvokeCapabilityRequest(
            tenantId = config.authority.tenantId,
            moduleName = "controlled-github-module",
            accountId = "controlled-github",
            capabilityKey = "github.pull_requests.create",
            caller = CallerTypeDto.WORKFLOW,
            callerId = config.authority.actorId,
            input = deliveryPullRequestInput(run) + mapOf("owner" to "ExampleOrg", "repo" to "example-repo"),
            idempotencyKey = deliveryPullRequestKey(run) + ":delegation:${binding.requestHash.take(24)}",
            operationId = "CONTROLLED_CORRELATION",
        )
    }
}
