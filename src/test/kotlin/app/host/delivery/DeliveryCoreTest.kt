/*
 * Runs the delivery core against a fresh DeliveryFixture built in a per-test temporary directory.
 * Most tests save a configuration, runs and artifacts through fx.store, call one method, and check
 * the returned value. After a refused call they also check the state persisted on disk, read back
 * through read(), loadConfiguration() or a DeliveryStore newly built over the same directories.
 * The areas covered are configuration and operation-policy binding, path confinement in the
 * boundary, card parsing into items, dependency cycles and work selection, mission compilation and
 * identity, acceptance evidence, and the human decision queue. Refusals are asserted as either
 * IllegalArgumentException or DeliveryGate, so the exception type each check throws is part of
 * what these tests pin down.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.host.session.ApprovalService
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DeliveryCoreTest {
    /**
     * JUnit injects a new directory for each test method. That is why a DeliveryStore reopened
     * later in the same test sees the files an earlier store wrote, while no state leaks between
     * tests.
     */
    @TempDir lateinit var temporary: Path
    /**
     * Each call builds a new DeliveryFixture over the same directory, so every test calls it once
     * and keeps the result in fx.
     */
    private fun fixture(): DeliveryFixture = DeliveryFixture(temporary)

    /**
     * A configuration whose operation policy is left null must encode with no operationPolicy key
     * at all. This keeps the encoded form of policy-free configurations unchanged.
     */
    @Test fun `legacy configuration encoding does not gain an operation field`() {
        val fx = fixture()
        assertFalse(deliveryJson.encodeToString(DeliveryConfiguration.serializer(), fx.config()).contains("operationPolicy"))
    }

    @Test fun `selected checkout policy retains one physical path and separates operation histories`() {
        val fx = fixture()
        val ref = "Artifacts/Authority/selected-writer-plan.json"
        val selected = DeliverySelectedCheckout(
            "selected-checkout",
            fx.operational.resolve("Worktrees/delivery-123456789abc").toString(),
            ref,
            "a".repeat(64))
        val operation = DeliveryOperationPolicy(
            "conductor-operation-selected-controlled", fx.authority.operatorId,
            "Artifacts/Authority/operator.txt", "b".repeat(64),
            fx.operational.resolve("Worktrees").toString(),
            mapOf("COL-TEST-A" to ProductTruthService.cardHash(fx.card("COL-TEST-A"))), selected)
        val configuration = fx.config().copy(operationPolicy = operation)
        // branchFor derives the branch from the item id and the card hash. The mission is then
        // pointed at that branch and at the selected worktree, so the run matches both things
        // ownsExecution compares.
        val branch = configuration.branchFor("COL-TEST-A", fx.mission().cardHash)
        val current = fx.mission().copy(branch = branch, worktree = selected.worktree)
        // With a selected checkout, worktree(branch) ignores the branch argument. The derived
        // branch and an unrelated branch name resolve to the same single physical path.
        assertEquals(operation.worktree(branch), operation.worktree("delivery/other-item"))
        // Ownership needs both halves. Here the run carries the derived branch and the selected
        // worktree, so it is owned. In the next two lines, swapping only the branch or only the
        // worktree (to the repository itself) makes the run foreign.
        assertTrue(configuration.ownsExecution(fx.run(current)))
        assertFalse(configuration.ownsExecution(fx.run(current.copy(branch = "delivery/unrelated-owner"))))
        assertFalse(configuration.ownsExecution(fx.run(current.copy(worktree = fx.repo.toString()))))
        // A null selectedCheckout is left out of the policy encoding, just as a null
        // operationPolicy is left out of the configuration.
        assertFalse(deliveryJson.encodeToString(DeliveryOperationPolicy.serializer(), operation.copy(selectedCheckout = null)).contains("selectedCheckout"))
        // copy goes through the constructor, so the refusal shows that DeliverySelectedCheckout
        // checks evidenceRef when it is built. A ref that starts with a parent-directory segment
        // cannot even exist as a value.
        assertFailsWith<IllegalArgumentException> { selected.copy(evidenceRef = "../another-project.json") }
    }

    @Test fun `selected preparation replay refuses every source index and dirty preservation drift`() {
        val expected = mapOf("head" to "a".repeat(40), "branch" to "delivery/controlled",
            "dirtyStatus" to "", "indexSha256" to "b".repeat(64),
            "preservedDirtyFilesHash" to "c".repeat(64))
        // The receipt carries the five expected fields plus runId and operationId. The plain call
        // on the next line passing shows that extra receipt keys are tolerated.
        val receipt = expected + mapOf("runId" to "controlled-run", "operationId" to "controlled-operation")
        requireSelectedReplaySnapshot(receipt, expected)
        // Each of the five expected fields is checked in two ways: a changed expected value, and a
        // receipt missing that field. That makes ten refusals, each labelled with the field name
        // so a failure names its key.
        expected.keys.forEach { field ->
            assertFailsWith<IllegalArgumentException>(field) { requireSelectedReplaySnapshot(receipt, expected + (field to "CHANGED")) }
            assertFailsWith<IllegalArgumentException>(field) { requireSelectedReplaySnapshot(receipt - field, expected) }
        }
        // The opposite direction is strict. An expected key the receipt does not carry at all is
        // refused, even though extra receipt keys are allowed.
        assertFailsWith<IllegalArgumentException> { requireSelectedReplaySnapshot(receipt, expected + ("unowned" to "CHANGED")) }
    }

    @Test fun `a bound isolated operation preserves historical configuration runs usage and deadlines`() {
        val fx = fixture()
        val configuration = fx.config()
        fx.store.saveConfiguration(configuration)
        // The BLOCKED_INTERNAL state, deadline 456 and spend 123 are distinct values. If
        // startOperation reset or recomputed any of them, the single-run equality below would
        // fail.
        val historical = fx.run().copy(state = DeliveryState.BLOCKED_INTERNAL, deadlineAt = 456L, spentCents = 123L)
        fx.store.saveRun(historical)
        // The config file is captured as text before binding, so the archived predecessor can be
        // compared byte for byte rather than by decoded value.
        val predecessorBytes = Files.readString(fx.operational.resolve("Mission/config.json"))
        val ref = "Artifacts/Authority/controlled-operation.txt"
        // The evidence text is stored, and the policy built next binds both its ref and
        // deliveryHash of the same text. Changing the stored text later breaks that pairing.
        fx.store.saveArtifact(ref, "CONTROLLED_EXPLICIT_ISOLATED_OPERATION")
        val operation = DeliveryOperationPolicy(
            "conductor-operation-controlled-test", fx.authority.operatorId, ref,
            deliveryHash("CONTROLLED_EXPLICIT_ISOLATED_OPERATION"),
            fx.operational.resolve("Worktrees").toString(),
            mapOf("COL-TEST-A" to ProductTruthService.cardHash(fx.card("COL-TEST-A"))))
        // startOperation returns the bound configuration. The following assertions show it leaves
        // runs alone, keeps the contracts, archives the prior config under "<operation
        // id>-predecessor-config.json", and persists the policy where a new store can load it.
        val bound = fx.store.startOperation(operation)
        assertEquals(historical, fx.store.read().runs.single())
        assertEquals(configuration.contracts, bound.contracts)
        assertEquals(predecessorBytes, fx.store.readArtifact("Artifacts/Authority/${operation.id}-predecessor-config.json"))
        assertEquals(operation, DeliveryStore(fx.operational, fx.boundary).loadConfiguration().operationPolicy)
        // A run saved before binding is not owned by the bound configuration, so an operation
        // cannot take over earlier history.
        assertFalse(bound.ownsExecution(historical))
        // Starting the same operation again returns the same configuration instead of failing or
        // archiving a second time.
        assertEquals(bound, fx.store.startOperation(operation))
        // Overwriting the evidence artifact makes loadConfiguration throw. The evidence hash is
        // therefore checked again on every load, not only at binding.
        fx.store.saveArtifact(ref, "CONTROLLED_CHANGED_AUTHORITY")
        assertFailsWith<IllegalArgumentException> { fx.store.loadConfiguration() }
    }

    @Test fun `an isolated operation cannot adopt an active source run or replace its worktree root`() {
        val fx = fixture()
        fx.store.saveConfiguration(fx.config())
        val ref = "Artifacts/Authority/controlled-operation.txt"
        fx.store.saveArtifact(ref, "CONTROLLED_OPERATION")
        val operation = DeliveryOperationPolicy(
            "conductor-operation-controlled-test", fx.authority.operatorId, ref,
            deliveryHash("CONTROLLED_OPERATION"), fx.operational.resolve("Worktrees").toString(),
            mapOf("COL-TEST-A" to ProductTruthService.cardHash(fx.card("COL-TEST-A"))))
        // The saved fixture run is the active source run. With it present, startOperation refuses
        // to bind.
        fx.store.saveRun(fx.run())
        assertFailsWith<IllegalArgumentException> { fx.store.startOperation(operation) }
        // requireOperationPolicy also refuses a policy whose worktreeRoot is the source repository
        // itself. Operation worktrees must stay apart from the source checkout.
        assertFailsWith<IllegalArgumentException> {
            fx.store.requireOperationPolicy(fx.config().copy(
                operationPolicy = operation.copy(worktreeRoot = fx.repo.toString())))
        }
        // After both refusals, the stored configuration still has no policy. Neither refused call
        // wrote anything.
        assertNull(fx.store.loadConfiguration().operationPolicy)
    }

    @Test fun `durable state revision and process leases survive store recreation`() {
        val fx = fixture()
        // A new store starts at revision 0. One update moves it to 1, and a reopened store reads
        // both the paused flag and that revision from disk.
        assertEquals(0L, fx.store.read().revision)
        fx.store.update { it.copy(paused = true) }
        val reopened = DeliveryStore(fx.operational, fx.boundary)
        assertTrue(reopened.read().paused)
        assertEquals(1L, reopened.read().revision)

        // Two DeliveryStore instances over one directory contend for the same runner lease. While
        // the first holds it, the second gets null. Once use closes it, the second can claim and
        // release it.
        fx.store.claimRunner()!!.use { assertNull(reopened.claimRunner()) }
        reopened.claimRunner()!!.close()
        fx.store.claimRepository("ExampleOrg/example-project")!!.use { assertNull(reopened.claimRepository("ExampleOrg/example-project")) }
        // Item leases are per item id. Holding COL-TEST-A blocks only COL-TEST-A, so the reopened
        // store can still claim COL-TEST-B at the same time.
        fx.store.claimItem("COL-TEST-A")!!.use {
            assertNull(reopened.claimItem("COL-TEST-A"))
            reopened.claimItem("COL-TEST-B")!!.close()
        }
    }

    @Test fun `explicit operation continuation preserves every historical run contract and usage`() {
        val fx = fixture()
        fx.store.saveConfiguration(fx.config())
        val firstRef = "Artifacts/Authority/first-operation.txt"
        fx.store.saveArtifact(firstRef, "CONTROLLED_FIRST_OPERATION")
        val first = DeliveryOperationPolicy(
            "conductor-operation-first-controlled", fx.authority.operatorId, firstRef,
            deliveryHash("CONTROLLED_FIRST_OPERATION"), fx.operational.resolve("Worktrees").toString(),
            mapOf("COL-TEST-A" to ProductTruthService.cardHash(fx.card("COL-TEST-A"))))
        // prior is the configuration bound to the first operation. The historical run is saved
        // after binding, with distinct token and spend figures that the continuation must not
        // touch.
        val prior = fx.store.startOperation(first)
        val historical = fx.run().copy(state = DeliveryState.BLOCKED_INTERNAL, tokensUsed = 456L, spentCents = 123L)
        fx.store.saveRun(historical)
        val before = fx.store.read()

        val nextRef = "Artifacts/Authority/next-operation.txt"
        fx.store.saveArtifact(nextRef, "CONTROLLED_EXPLICIT_CONTINUATION")
        val next = first.copy(id = "conductor-operation-next-controlled", evidenceRef = nextRef,
            evidenceHash = deliveryHash("CONTROLLED_EXPLICIT_CONTINUATION"))
        // The continuation names its predecessor by deliveryHash of the first policy's JSON
        // encoding. It therefore only applies while exactly that policy is bound.
        val continuation = DeliveryOperationContinuation(
            deliveryHash(deliveryJson.encodeToString(DeliveryOperationPolicy.serializer(), first)), next)
        val authoritative = fx.store.continueOperation(continuation)

        // The result is prior with only the policy swapped. The runtime snapshot taken before the
        // call, including the historical run and its usage, must be unchanged.
        assertEquals(prior.copy(operationPolicy = next), authoritative)
        assertEquals(before, fx.store.read())
        // Repeating the same continuation returns the same configuration. This mirrors the
        // repeat-start behaviour of startOperation.
        assertEquals(authoritative, fx.store.continueOperation(continuation))
        // Two records are archived under the next operation's id: the whole prior configuration,
        // still bound to the first policy, and the continuation itself. Both decode back to the
        // exact values.
        assertEquals(prior, deliveryJson.decodeFromString(
            DeliveryConfiguration.serializer(),
            fx.store.readArtifact("Artifacts/Authority/${next.id}-predecessor-config.json")))
        assertEquals(continuation, deliveryJson.decodeFromString(
            DeliveryOperationContinuation.serializer(),
            fx.store.readArtifact("Artifacts/Authority/${next.id}-operation-continuation.json")))
        // Once next is bound, a continuation carrying an unrelated predecessor hash is refused.
        assertFailsWith<IllegalArgumentException> {
            fx.store.continueOperation(continuation.copy(predecessorHash = "f".repeat(64)))
        }
    }

    @Test fun `operation continuation rejects active source wrong predecessor and changed authority`() {
        val fx = fixture()
        fx.store.saveConfiguration(fx.config())
        val ref = "Artifacts/Authority/controlled-continuation.txt"
        fx.store.saveArtifact(ref, "CONTROLLED_CONTINUATION")
        val first = DeliveryOperationPolicy(
            "conductor-operation-first-controlled", fx.authority.operatorId, ref,
            deliveryHash("CONTROLLED_CONTINUATION"), fx.operational.resolve("Worktrees").toString(),
            mapOf("COL-TEST-A" to ProductTruthService.cardHash(fx.card("COL-TEST-A"))))
        val prior = fx.store.startOperation(first)
        // This continuation reuses the first policy's evidence ref and hash and changes only the
        // id, so evidence is not the reason for any refusal below.
        val continuation = DeliveryOperationContinuation(
            deliveryHash(deliveryJson.encodeToString(DeliveryOperationPolicy.serializer(), first)),
            first.copy(id = "conductor-operation-next-controlled"))
        // Two refusals follow: a predecessor hash that matches no bound policy, and a successor
        // whose operatorId differs from the authority's operator.
        assertFailsWith<IllegalArgumentException> {
            fx.store.continueOperation(continuation.copy(predecessorHash = "f".repeat(64)))
        }
        assertFailsWith<IllegalArgumentException> {
            fx.store.continueOperation(continuation.copy(
                operation = continuation.operation.copy(operatorId = "foreign-operator")))
        }

        // Saving the fixture run after binding leaves an active source run, which blocks even an
        // otherwise valid continuation.
        fx.store.saveRun(fx.run())
        assertFailsWith<IllegalArgumentException> { fx.store.continueOperation(continuation) }
        // The refusal leaves prior in force, and no predecessor artifact was written for the
        // refused id. The check runs before anything is archived.
        assertEquals(prior, fx.store.loadConfiguration())
        assertFalse(fx.store.artifactExists("Artifacts/Authority/${continuation.operation.id}-predecessor-config.json"))
    }

    @Test fun `operation continuation recovers exact precommit preservation without replacing evidence`() {
        val fx = fixture()
        fx.store.saveConfiguration(fx.config())
        val ref = "Artifacts/Authority/controlled-continuation.txt"
        fx.store.saveArtifact(ref, "CONTROLLED_CONTINUATION")
        val first = DeliveryOperationPolicy(
            "conductor-operation-first-controlled", fx.authority.operatorId, ref,
            deliveryHash("CONTROLLED_CONTINUATION"), fx.operational.resolve("Worktrees").toString(),
            mapOf("COL-TEST-A" to ProductTruthService.cardHash(fx.card("COL-TEST-A"))))
        val prior = fx.store.startOperation(first)
        val continuation = DeliveryOperationContinuation(
            deliveryHash(deliveryJson.encodeToString(DeliveryOperationPolicy.serializer(), first)),
            first.copy(id = "conductor-operation-next-controlled"))
        val predecessor = "Artifacts/Authority/${continuation.operation.id}-predecessor-config.json"
        // The predecessor artifact is written ahead of time with exactly the content
        // continueOperation would archive. This recreates a continuation that stopped after
        // archiving but before committing the configuration.
        fx.store.saveArtifact(predecessor, deliveryJson.encodeToString(DeliveryConfiguration.serializer(), prior))

        // continueOperation accepts the existing identical archive and commits. It neither fails
        // on the file being present nor replaces it, as the next check shows.
        val authoritative = fx.store.continueOperation(continuation)

        assertEquals(prior.copy(operationPolicy = continuation.operation), authoritative)
        assertEquals(prior, deliveryJson.decodeFromString(DeliveryConfiguration.serializer(), fx.store.readArtifact(predecessor)))
        // changed uses a new id whose predecessor slot already holds "CHANGED". Its
        // predecessorHash matches the policy now bound, so the refusal can only come from the
        // archived content differing from what would be written.
        val changed = continuation.copy(operation = first.copy(id = "conductor-operation-changed-controlled"))
        fx.store.saveArtifact("Artifacts/Authority/${changed.operation.id}-predecessor-config.json", "CHANGED")
        assertFailsWith<IllegalArgumentException> {
            fx.store.continueOperation(changed.copy(predecessorHash =
                deliveryHash(deliveryJson.encodeToString(DeliveryOperationPolicy.serializer(), continuation.operation))))
        }
    }

    @Test fun `configuration denies other repository board spend and higher autonomy`() {
        val fx = fixture()
        // Repository name and board id are checked when a configuration is built, so copy alone
        // throws.
        assertFailsWith<IllegalArgumentException> { fx.config().copy(repositoryName = "Other/project") }
        assertFailsWith<IllegalArgumentException> { fx.config().copy(boardId = "other-board") }
        // Both SSH-style remote spellings of the project are refused.
        listOf("git@github.com:ExampleOrg/example-project.git", "ssh://git@github.com/ExampleOrg/example-project.git")
            .forEach { assertFailsWith<IllegalArgumentException> { fx.config().copy(remote = it) } }
        // Tier 5, a MERGE action and a budget of 0.01 USD are each refused while the value is
        // being built, not later at use.
        assertFailsWith<IllegalArgumentException> { fx.authority.copy(tier = 5) }
        assertFailsWith<IllegalArgumentException> { fx.authority.copy(actions = setOf("MERGE")) }
        assertFailsWith<IllegalArgumentException> { DeliveryBudget(maxUsd = 0.01) }
        assertFailsWith<IllegalArgumentException> {
            // requireAction checks tenant and actor as well as the action. A foreign tenant fails
            // even for READ.
            fx.authority.requireAction("READ", "foreign-tenant", fx.authority.actorId)
        }
        assertFailsWith<IllegalArgumentException> {
            // COMMIT requested with the operator id in the actor position is refused.
            fx.authority.requireAction("COMMIT", fx.authority.tenantId, fx.authority.operatorId)
        }
        assertFailsWith<IllegalArgumentException> {
            // An action listed in humanApprovalActions cannot pass requireAction directly, even
            // for the correct tenant and actor.
            fx.authority.copy(humanApprovalActions = setOf("CREATE_PR"))
                .requireAction("CREATE_PR", fx.authority.tenantId, fx.authority.actorId)
        }
        assertFailsWith<IllegalArgumentException> {
            // After lowering the tier to 3, PUSH_FEATURE_BRANCH is refused for the correct tenant
            // and actor.
            fx.authority.copy(tier = 3).requireAction("PUSH_FEATURE_BRANCH", fx.authority.tenantId, fx.authority.actorId)
        }
    }

    @Test fun `outside project traversal secrets and symlink source are rejected without reading`() {
        val fx = fixture()
        // requireOwned refuses a path in the parent of the temporary directory, which lies outside
        // every root the fixture set up.
        assertFailsWith<DeliveryGate> { fx.boundary.requireOwned(temporary.parent.resolve("unowned")) }
        // Each entry tests one rule of sourcePath: parent traversal, an absolute path, traversal
        // hidden mid-path, the .git directory, a Secrets directory, a dotenv file and a sovereign
        // segment. All are refused with DeliveryGate.
        listOf("../outside", "/outside", "a/../../b", ".git/config", "Secrets/key.txt",
            ".env", "a/sovereign/data.txt").forEach { path ->
            assertFailsWith<DeliveryGate>(path) { fx.boundary.sourcePath(fx.repo, path) }
        }
        // The link target is inside the temporary directory but outside the repository. sourcePath
        // still refuses link.txt, so a symlink cannot carry a source path out of the repository.
        val external = Files.writeString(temporary.resolve("owned-but-outside-repository.txt"), "test-only")
        Files.createSymbolicLink(fx.repo.resolve("link.txt"), external)
        assertFailsWith<DeliveryGate> { fx.boundary.sourcePath(fx.repo, "link.txt") }
    }

    @Test fun `pause stop and irreversible kill are durable execution gates`() {
        val fx = fixture()
        // Each update clears the previous flag before setting the next one. That way pause, stop
        // and kill are each shown to block controls() on their own.
        fx.store.update { it.copy(paused = true) }
        assertFailsWith<DeliveryGate> { fx.store.controls() }
        fx.store.update { it.copy(paused = false, stopped = true) }
        assertFailsWith<DeliveryGate> { fx.store.controls() }
        fx.store.update { it.copy(stopped = false, killSwitch = true) }
        assertFailsWith<DeliveryGate> { fx.store.controls() }
        // A freshly built store still reads the kill switch as set, so it survives a new store
        // instance.
        assertTrue(DeliveryStore(fx.operational, fx.boundary).read().killSwitch)
    }

    @Test fun `trusted preservation admits exact workflow metadata without widening worker paths`() {
        val fx = fixture()
        val workflow = ".github/workflows/repository-ci.yml"
        // preservedCheckoutPath admits a YAML file directly under .github/workflows and returns
        // the plain resolved path. sourcePath still refuses the same file, so this admission does
        // not widen what workers can reach.
        assertEquals(fx.repo.resolve(workflow), fx.boundary.preservedCheckoutPath(fx.repo, workflow))
        assertFailsWith<DeliveryGate> { fx.boundary.sourcePath(fx.repo, workflow) }
        // The refused entries cover .git, other .github subdirectories, traversal inside
        // workflows, a child below a file name, a non-YAML extension, escaping the repository, and
        // two workflow names with particular reserved prefixes.
        listOf(".git/config", ".github/secrets/key.yml", ".github/workflows/../ci.yml",
            ".github/workflows/ci.yml/child", ".github/workflows/ci.env", "../repository/ci.yml",
            ".github/workflows/sovereign-ci.yml", ".github/workflows/eroad-ci.yml").forEach { path ->
            assertFailsWith<DeliveryGate>(path) { fx.boundary.preservedCheckoutPath(fx.repo, path) }
        }
    }

    @Test fun `trusted workflow preservation rejects ancestor and leaf symlinks`() {
        val fx = fixture()
        Files.createDirectories(fx.repo.resolve(".github"))
        val external = Files.createDirectories(temporary.resolve("outside-workflows"))
        // First case: the workflows directory itself is a symlink pointing outside the repository.
        // The ancestor link alone is enough to refuse.
        Files.createSymbolicLink(fx.repo.resolve(".github/workflows"), external)
        assertFailsWith<DeliveryGate> {
            fx.boundary.preservedCheckoutPath(fx.repo, ".github/workflows/ci.yml")
        }

        // Second case: the directory is real again, but ci.yml is a symlink to a file outside. The
        // leaf link is refused too.
        Files.delete(fx.repo.resolve(".github/workflows"))
        Files.createDirectories(fx.repo.resolve(".github/workflows"))
        val target = Files.writeString(external.resolve("controlled.yml"), "fixture-only")
        Files.createSymbolicLink(fx.repo.resolve(".github/workflows/ci.yml"), target)
        assertFailsWith<DeliveryGate> {
            fx.boundary.preservedCheckoutPath(fx.repo, ".github/workflows/ci.yml")
        }
    }

    @Test fun `managed same card publication cannot silently change acceptance identity`() {
        val fx = fixture()
        val ready = fx.card("COL-TEST-A", "ITEM_ID=COL-TEST-A\nSTATE=READY\n\n")
        // The owned copy adds a state block between the COLTER_BUILDER_STATE markers. The next
        // line shows cardHash ignores that block, so the builder can publish its own status
        // without changing the card's acceptance identity.
        val owned = ready.copy(description = ready.description.trimEnd() +
            "\n\n<!-- COLTER_BUILDER_STATE -->\nITEM_ID=COL-TEST-A\nSTATUS=DONE\n<!-- /COLTER_BUILDER_STATE -->")
        assertEquals(ProductTruthService.cardHash(ready), ProductTruthService.cardHash(owned))
        assertEquals("COL-TEST-A", ProductTruthService.itemId(owned))
        // Text added outside the block and a label change both move the hash. Label order does
        // not: ["a","b"] and ["b","a"] hash the same.
        assertFalse(ProductTruthService.cardHash(ready) ==
            ProductTruthService.cardHash(ready.copy(description = ready.description + "NEW_ACCEPTANCE=yes")))
        assertFalse(ProductTruthService.cardHash(ready) ==
            ProductTruthService.cardHash(ready.copy(labels = listOf("Domain: Security"))))
        assertEquals(
            ProductTruthService.cardHash(ready.copy(labels = listOf("a", "b"))),
            ProductTruthService.cardHash(ready.copy(labels = listOf("b", "a"))),
        )
        // currentFields still reads STATE=READY from the text outside the managed block.
        assertEquals("READY", ProductTruthService.currentFields(owned.description)["STATE"])
    }

    @Test fun `duplicate missing and contradictory card identities are explicit conflicts`() {
        val fx = fixture()
        val collision = fx.card("COL-TEST-A").copy(name = "second")
        val first = fx.card("COL-TEST-A")
        // Two cards with the same item id collapse into a single item in STATE_CONFLICT rather
        // than two items.
        assertEquals(DeliveryState.STATE_CONFLICT, fx.items(listOf(first, collision)).single().state)
        // A description with no ITEM_ID line, a card in the DONE list, and a STATUS=DONE line
        // outside the managed markers each give STATE_CONFLICT.
        assertEquals(DeliveryState.STATE_CONFLICT, fx.items(listOf(fx.card("COL-TEST-A",
            "no canonical identity"))).single().state)
        assertEquals(DeliveryState.STATE_CONFLICT, fx.items(listOf(fx.card("COL-TEST-A",
            list = "DONE"))).single().state)
        assertEquals(DeliveryState.STATE_CONFLICT, fx.items(listOf(fx.card("COL-TEST-A",
            "ITEM_ID=COL-TEST-A\nSTATUS=DONE"))).single().state)
        // A card from a foreign sourceId is not treated as a conflict state. items throws instead.
        assertFailsWith<IllegalArgumentException> {
            fx.items(listOf(fx.card("COL-TEST-A").copy(sourceId = "foreign")))
        }
    }

    @Test fun `missing contract is not optimistically executable`() {
        val fx = fixture()
        // fx.config() has a contract only for COL-TEST-A, so COL-TEST-B becomes BLOCKED_INTERNAL.
        // The selector then finds nothing to pick.
        val missing = fx.items(listOf(fx.card("COL-TEST-B"))).single()
        assertEquals(DeliveryState.BLOCKED_INTERNAL, missing.state)
        assertFalse(missing.executableNow)
        assertNull(DeliveryWorkSelector().select(listOf(missing)))
    }

    @Test fun `preserved historical relationships cannot reblock current ratified READY work`() {
        val fx = fixture()
        // Only the first field block counts. The BLOCKED_BY and BLOCKS lines after the
        // preserved-history heading are ignored, so the item has no dependencies and stays
        // READY_NOW.
        val current = fx.card("COL-TEST-A", """
            ITEM_ID=COL-TEST-A
            STATE=READY
            BLOCKED_BY=NONE

            PRESERVED PRE-RECONCILIATION HISTORY
            BLOCKED_BY=COL-TEST-B
            BLOCKS=COL-TEST-C
        """.trimIndent())
        val item = fx.items(listOf(current)).single()
        assertTrue(item.executableNow)
        assertTrue(item.dependencies.isEmpty())
        assertEquals(DeliveryState.READY_NOW, item.state)
    }

    @Test fun `human and external gates do not prevent independent selection`() {
        val fx = fixture()
        val ids = listOf("COL-TEST-A", "COL-TEST-B", "COL-TEST-C")
        val cards = listOf(
            fx.card(ids[0], "ITEM_ID=${ids[0]}\nHUMAN_GATE=Ratify pricing"),
            fx.card(ids[1], "ITEM_ID=${ids[1]}\nEXTERNAL_GATE=Provider unavailable"),
            fx.card(ids[2]),
        )
        // A human gate and an external gate block only their own cards. Selection still reaches
        // the ungated COL-TEST-C.
        val items = fx.items(cards, fx.config(ids))
        assertEquals(DeliveryState.BLOCKED_HUMAN, items[0].state)
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, items[1].state)
        assertEquals(ids[2], DeliveryWorkSelector().select(items)!!.item.itemId)
    }

    @Test fun `current blocker aliases and actual board gate vocabulary prevent unsafe selection`() {
        val fx = fixture()
        val ids = listOf("COL-TEST-A", "COL-TEST-B", "COL-TEST-C", "COL-TEST-D")
        val cards = listOf(
            fx.card(ids[0], "ITEM_ID=${ids[0]}\nBLOCKER_TYPE=DESIGN\nBLOCKER=Approved design is required"),
            fx.card(ids[1], "ITEM_ID=${ids[1]}\nCURRENT_BLOCKER_TYPE=HUMAN_APPROVAL\nCURRENT_BLOCKER=Independent approval"),
            fx.card(ids[2], "ITEM_ID=${ids[2]}\nCURRENT_BLOCKER_TYPE=EXTERNAL_PROVIDER\nCURRENT_BLOCKER=Owned provider is unavailable"),
            fx.card(ids[3]),
        )
        // BLOCKER_TYPE=DESIGN and CURRENT_BLOCKER_TYPE=HUMAN_APPROVAL both map to BLOCKED_HUMAN.
        // EXTERNAL_PROVIDER maps to BLOCKED_EXTERNAL.
        val items = fx.items(cards, fx.config(ids))
        assertEquals(listOf(
            DeliveryState.BLOCKED_HUMAN, DeliveryState.BLOCKED_HUMAN,
            DeliveryState.BLOCKED_EXTERNAL, DeliveryState.READY_NOW), items.map { it.state })
        // humanGate takes its text from the BLOCKER line paired with the type.
        assertEquals("Approved design is required", items[0].humanGate)
        assertEquals(ids[3], DeliveryWorkSelector().select(items)!!.item.itemId)
    }

    @Test fun `explicit current no blocker overrides old aliases while unknown gates remain unclassified`() {
        val fx = fixture()
        val ids = listOf("COL-TEST-A", "COL-TEST-B")
        val cards = listOf(
            fx.card(ids[0], """
                ITEM_ID=${ids[0]}
                CURRENT_BLOCKER_TYPE=NONE
                BLOCKER_TYPE=DESIGN

                BLOCKER_TYPE=HUMAN
            """.trimIndent()),
            fx.card(ids[1], "ITEM_ID=${ids[1]}\nCURRENT_BLOCKER_TYPE=UNVERIFIED_UPSTREAM_AUTHORITY"),
        )
        // CURRENT_BLOCKER_TYPE=NONE overrides the DESIGN alias in the same block, and the HUMAN
        // line after the blank line is outside the current block.
        val items = fx.items(cards, fx.config(ids))
        assertEquals(DeliveryState.READY_NOW, items[0].state)
        // An unrecognised type is not silently allowed. The item becomes BLOCKED_INTERNAL, is not
        // executable, and its nextSafeAction names the type.
        assertEquals(DeliveryState.BLOCKED_INTERNAL, items[1].state)
        assertTrue(items[1].nextSafeAction.contains("UNVERIFIED_UPSTREAM_AUTHORITY"))
        assertFalse(items[1].executableNow)
    }

    @Test fun `overlapping dependency cycles include every strongly connected member`() {
        val fx = fixture()
        val ids = listOf("COL-TEST-A", "COL-TEST-B", "COL-TEST-C", "COL-TEST-D")
        val cards = listOf(
            fx.card(ids[0], "ITEM_ID=${ids[0]}\nBLOCKED_BY=${ids[1]},${ids[2]}"),
            fx.card(ids[1], "ITEM_ID=${ids[1]}\nBLOCKED_BY=${ids[0]}"),
            fx.card(ids[2], "ITEM_ID=${ids[2]}\nBLOCKED_BY=${ids[1]}"),
            fx.card(ids[3]),
        )
        // The edges are A to B, A to C, B to A and C to B. That gives two overlapping cycles,
        // A-B-A and A-C-B-A. They share one strongly connected set {A, B, C}, which is reported as
        // a single cycle in id order.
        val items = fx.items(cards, fx.config(ids))
        assertEquals(ids.take(3), DependencyGraphService().cycles(items).single())
        assertTrue(items.take(3).all { it.state == DeliveryState.STATE_CONFLICT && !it.executableNow })
        // All three cycle members are STATE_CONFLICT, so the selector picks D, the only item
        // outside the cycle.
        assertEquals(ids.last(), DeliveryWorkSelector().select(items)!!.item.itemId)
    }

    @Test fun `dependency leverage priority effort and risk influence deterministic selection`() {
        val fx = fixture()
        val ids = listOf("COL-TEST-A", "COL-TEST-B", "COL-TEST-C")
        val raw = fx.items(ids.map { fx.card(it) }, fx.config(ids))
        // A is blocked by B. B and C share priority 1 and value 50. B has effort 2 and unlocks A,
        // while C has effort 50 and risk 40.
        val items = listOf(
            raw[0].copy(dependencies = listOf(DeliveryDependency(ids[0], ids[1], DependencyKind.BLOCKED_BY))),
            raw[1].copy(priority = 1, value = 50, effort = 2),
            raw[2].copy(priority = 1, value = 50, effort = 50, risk = 40))
        // derive recomputes executability from the injected dependency, so A becomes not
        // executable.
        val derived = DependencyGraphService().derive(items)
        assertFalse(derived.first().executableNow)
        // B is chosen, and its reason records unlocks=1 because it unlocks A. Excluding B through
        // the second argument leaves C as the pick.
        assertEquals(ids[1], DeliveryWorkSelector().select(derived)!!.item.itemId)
        assertTrue(DeliveryWorkSelector().select(derived)!!.reason.contains("unlocks=1"))
        assertEquals(ids[2], DeliveryWorkSelector().select(derived, setOf(ids[1]))!!.item.itemId)
    }

    @Test fun `mission freezes identity budget intent scope and command catalogue`() {
        val fx = fixture()
        val mission = fx.mission()
        assertEquals("COL-TEST-A", mission.itemId)
        assertEquals(fx.authority, mission.authority)
        // sourceBaseSha is the 40-character value the fixture compiles with, stored unchanged on
        // the mission.
        assertEquals("a".repeat(40), mission.sourceBaseSha)
        assertEquals(fx.contract(mission.itemId), mission.contract)
        // The frozen plan for a fresh mission has no REPAIR step.
        assertFalse(mission.plan.steps.contains(DeliveryStep.REPAIR))
        val selection = DeliveryWorkSelector().select(fx.items(listOf(fx.card("COL-TEST-A"))))!!
        // Compiling onto branch main is refused. So is compiling with a changed configuration
        // scope onto feature/owned.
        assertFailsWith<IllegalArgumentException> {
            DeliveryMissionCompiler(fx.boundary).compile(selection, fx.config(), "a".repeat(40), "main")
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryMissionCompiler(fx.boundary).compile(selection, fx.config().copy(scopePaths = listOf("src/Feature.kt")),
                "a".repeat(40), "feature/owned")
        }
        // A shell invocation fails as DeliveryGate. The Gradle init-script flag and a placeholder
        // token below fail as IllegalArgumentException instead.
        assertFailsWith<DeliveryGate> { DeliveryMissionCompiler.validateTestCommand(listOf("bash", "-c", "arbitrary")) }
        assertFailsWith<IllegalArgumentException> {
            DeliveryMissionCompiler.validateTestCommand(listOf("./gradlew", ":services:host:test", "-I", "/outside.gradle"))
        }
        assertFailsWith<IllegalArgumentException> {
            // The short flag with its script attached is the same init script.
            DeliveryMissionCompiler.validateTestCommand(listOf("./gradlew", ":services:host:test", "-I/outside.gradle"))
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryMissionCompiler.validateTestCommand(
                listOf("./gradlew", ":services:host:test", "\${forbidden}"),
            )
        }
    }

    @Test fun `mission identity binds contract intent authority source and actual delivery objective`() {
        val fx = fixture()
        val configuration = fx.config()
        val selection = DeliveryWorkSelector().select(fx.items(listOf(fx.card("COL-TEST-A"))))!!
        val compiler = DeliveryMissionCompiler(fx.boundary)
        // This local helper fills each argument with the baseline, so each call below changes
        // exactly one input and shows that the input takes part in the id.
        fun compile(
            config: DeliveryConfiguration = configuration,
            selected: DeliverySelection = selection,
            base: String = "a".repeat(40),
            branch: String = "delivery/identity",
        ) = compiler.compile(selected, config, base, branch)

        val original = compile()
        // The id is prefixed with delivery-mission-v2- and is the same for two compilations of
        // identical inputs.
        assertTrue(original.id.startsWith("delivery-mission-v2-"))
        assertEquals(original.id, compile().id)

        // Each entry changes one contract field: scope, forbidden actions, acceptance text, model,
        // token budget, required workers or required test cases. Every one must give a new id.
        val contractChanges = listOf(
            configuration.contracts.single().copy(scopePaths = configuration.contracts.single().scopePaths + "src/Additional.kt"),
            configuration.contracts.single().copy(forbiddenActions = listOf("external communication")),
            configuration.contracts.single().copy(acceptance = configuration.contracts.single().acceptance.map {
                it.copy(text = "Revised bounded criterion")
            }),
            configuration.contracts.single().copy(model = "another-owned-model"),
            configuration.contracts.single().copy(budget = configuration.contracts.single().budget.copy(
                maxTotalTokens = 5000)),
            configuration.contracts.single().copy(requiredWorkers = configuration.contracts.single().requiredWorkers +
                WorkerRole.SECURITY_REVIEWER),
            configuration.contracts.single().copy(requiredTestCases =
                listOf("app.host.fixture.FeatureTest#requiredCase")),
        )
        contractChanges.forEach { changed ->
            assertNotEquals(original.id, compile(config = configuration.copy(contracts = listOf(changed))).id)
        }
        // Intent version, authority mandate, human approval actions, item objective, item
        // dependencies, base and branch each give a new id.
        assertNotEquals(original.id,
            compile(config = configuration.copy(intent = configuration.intent.copy(version = "2"))).id)
        assertNotEquals(original.id,
            compile(config = configuration.copy(authority = configuration.authority.copy(mandateId = "new-mandate"))).id)
        assertNotEquals(original.id,
            compile(config = configuration.copy(authority = configuration.authority.copy(humanApprovalActions = setOf("COMMIT")))).id)
        assertNotEquals(original.id,
            compile(selected = selection.copy(item = selection.item.copy(objective = "Revised objective"))).id)
        assertNotEquals(original.id, compile(selected = selection.copy(item = selection.item.copy(
            dependencies = listOf(DeliveryDependency("COL-TEST-A", "COL-TEST-B", DependencyKind.BLOCKED_BY))))).id)
        assertNotEquals(original.id, compile(base = "b".repeat(40)).id)
        assertNotEquals(original.id, compile(branch = "delivery/another").id)

        // Action order and a later selection reason do not take part in the mission identity.
        val mutableExecutionEvidence = compile(
            config = configuration.copy(authority = configuration.authority.copy(
                actions = configuration.authority.actions.reversed().toSet())),
            selected = selection.copy(reason = "A later observed selection score"),
        )
        // Reversing the action set and replacing the selection reason together leave the id as it
        // was.
        assertEquals(original.id, mutableExecutionEvidence.id)
    }

    @Test fun `acceptance requires current source exit and exact artifact integrity`() {
        val fx = fixture()
        // The run gets a known tested-snapshot hash so the evidence can quote it and a mismatch
        // can be tested.
        val run = fx.run().copy(testedSnapshotHash = deliveryHash("controlled-fixture-snapshot"))
        val artifact = fx.store.saveArtifact("Artifacts/test.txt", "controlled test-only receipt")
        // This evidence is at TEST_PROVEN level, exit 0, with one executed test. It carries the
        // artifact's path and a deliveryHash of its bytes at this moment.
        val evidence = DeliveryEvidence(
            "e-test", run.mission.itemId, run.mission.id, run.id, listOf("test"),
            run.mission.sourceBaseSha, run.sourceFinalSha!!, run.mission.branch,
            run.mission.cardHash, ProofLevel.TEST_PROVEN, "TEST", true, deliveryNow(),
            Provenance("TEST_COMMAND", artifact.toString(), run.sourceFinalSha, deliveryNow()),
            artifact.toString(), deliveryHash(Files.readAllBytes(artifact)), run.mission.contract.testCommands.single(),
            exitCode = 0, executedTests = 1L, testedSnapshotHash = run.testedSnapshotHash)
        // The helper evaluates the mission against a run holding only the given evidence, and
        // returns the disposition of the "test" criterion.
        fun result(value: DeliveryEvidence) = fx.verification.evaluate(run.mission,
            run.copy(evidence = listOf(value))).single { it.criterionId == "test" }.disposition

        assertEquals(AcceptanceDisposition.PASS, result(evidence))
        // Changing any one field fails the criterion: exit code, final SHA, card hash, run id,
        // zero executed tests or the snapshot hash. The level must match exactly, since both
        // SOURCE_COMPLETE and RUNTIME_PROVEN fail.
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(exitCode = 1)))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(sourceFinalSha = "d".repeat(40))))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(cardHash = "changed")))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(runId = "another-run")))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(level = ProofLevel.SOURCE_COMPLETE)))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(level = ProofLevel.RUNTIME_PROVEN)))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(executedTests = 0)))
        assertEquals(AcceptanceDisposition.FAIL, result(evidence.copy(testedSnapshotHash = "changed")))
        // The contract's minimum count and required cases count too: one executed test proves
        // neither a contract that asks for two nor one naming a case no receipt shows passing.
        fun under(contract: DeliveryItemContract) = fx.verification.evaluate(run.mission.copy(contract = contract),
            run.copy(evidence = listOf(evidence))).single { it.criterionId == "test" }.disposition
        assertEquals(AcceptanceDisposition.FAIL, under(run.mission.contract.copy(minimumTestCount = 2)))
        assertEquals(AcceptanceDisposition.FAIL, under(run.mission.contract.copy(requiredTestCases = listOf("app.host.fixture.FeatureTest#owned"))))
        // The recorded hash no longer matches the rewritten file. The same evidence now fails, so
        // artifact bytes are hashed again at evaluation time.
        Files.writeString(artifact, "altered receipt")
        assertEquals(AcceptanceDisposition.FAIL, result(evidence))
        // complete refuses an empty result list, so having no criteria never counts as done.
        assertFalse(fx.verification.complete(emptyList()))
    }

    @Test fun `evidence is immutable and human decisions cannot be self granted or replayed`() {
        val fx = fixture()
        val decision = DeliveryDecision("decision-1", "COL-TEST-A", "Provide owned authority", "Exact gate",
            listOf("DEFER", "APPROVE"), "DEFER", "Continue other work", emptyList(), "LOW",
            listOf("COL-TEST-A"), "Only this item waits", fx.authority.actorId, missionId = fx.mission().id,
            runId = "run-fixture")
        fx.store.saveRun(fx.run())
        Database.open(fx.operational.resolve("controlled-approval.db").toString()).use { database ->
            val approvals = ApprovalService(ApprovalRequestRepository(database), RealtimeBroadcaster())
            // The resolver supplies the operator id as the decider. The request names the
            // authority's actor id, so the approver is a different identity from the requester.
            val queue = HumanDecisionQueue(fx.store, approvals, fx.authority,
                operatorResolver = { fx.authority.operatorId })

            // A second request with the same decision id is absorbed, leaving one stored decision.
            queue.request(decision)
            queue.request(decision)
            assertEquals(1, fx.store.read().decisions.size)
            // A decision cannot be consumed before it is decided. After APPROVE, consume records
            // the run id in consumedBy, and a second consume is refused, so an approval is used at
            // most once.
            assertFailsWith<IllegalArgumentException> { queue.consume(decision.id, "run-fixture") }

            queue.decide(decision.id, "APPROVE")
            assertEquals("run-fixture", queue.consume(decision.id, "run-fixture").consumedBy)
            assertFailsWith<IllegalArgumentException> { queue.consume(decision.id, "run-fixture") }
            // The stored decision keeps who decided it.
            assertNotNull(fx.store.read().decisions.single().decidedBy)
        }
    }

    @Test fun `configuration cannot expand authority after the first frozen mission`() {
        val fx = fixture()
        fx.store.saveConfiguration(fx.config())
        assertEquals(fx.config(), fx.store.loadConfiguration())

        // Once a run exists, raising budgetCents is refused, and the run's frozen mission id stays
        // as it was.
        fx.store.saveRun(fx.run())
        assertFailsWith<IllegalArgumentException> {
            fx.store.saveConfiguration(fx.config().copy(budgetCents = 2000))
        }
        assertEquals(fx.run().mission.id, fx.store.read().runs.single().mission.id)
    }

    @Test fun `unused ratified contracts can evolve after execution without changing frozen missions`() {
        val fx = fixture()
        val original = fx.config(listOf("COL-TEST-A", "COL-TEST-B"))
        fx.store.saveConfiguration(original)
        val run = fx.run()
        fx.store.saveRun(run)

        val addedContract = fx.contract("COL-TEST-C")
        // Changing B's model and adding C is allowed, because the only run uses COL-TEST-A.
        val revised = original.copy(contracts = listOf(original.contracts.first(),
            original.contracts.last().copy(model = "revised-owned-model"), addedContract))
        fx.store.saveConfiguration(revised)

        assertEquals(revised, DeliveryStore(fx.operational, fx.boundary).loadConfiguration())
        assertEquals(run.mission, fx.store.read().runs.single().mission)

        // Each mutation touches what the frozen run depends on: removing or changing A's contract,
        // authority, intent, scope, or the GitHub connection account. Each is refused, and revised
        // stays loaded after every attempt.
        listOf(
            revised.copy(contracts = revised.contracts.filterNot { it.itemId == run.mission.itemId }),
            revised.copy(contracts = revised.contracts.map {
                if (it.itemId == run.mission.itemId) it.copy(model = "changed-frozen-model") else it
            }),
            revised.copy(authority = revised.authority.copy(mandateId = "changed-authority")),
            revised.copy(intent = revised.intent.copy(version = "2")),
            revised.copy(scopePaths = listOf("src/New.kt")),
            revised.copy(githubConnectionAccountId = "another-connection"),
        ).forEach { mutation ->
            assertFailsWith<IllegalArgumentException> { fx.store.saveConfiguration(mutation) }
            assertEquals(revised, fx.store.loadConfiguration())
        }

        // Even after the run reaches DONE, its contract still cannot be dropped.
        fx.store.saveRun(run.copy(state = DeliveryState.DONE))
        assertFailsWith<IllegalArgumentException> {
            fx.store.saveConfiguration(revised.copy(
                contracts = revised.contracts.filterNot { it.itemId == run.mission.itemId }))
        }
        assertEquals(run.mission, fx.store.read().runs.single().mission)
    }

    @Test fun `configuration rejects unratified intent before persisting it`() {
        val fx = fixture()
        assertFailsWith<IllegalArgumentException> {
            // An intent marked as ratified by the actor is refused, and no config.json is left
            // behind. Validation happens before the file is written.
            fx.store.saveConfiguration(fx.config().copy(intent = fx.intent.copy(ratifiedBy = fx.authority.actorId)))
        }
        assertFalse(Files.exists(fx.operational.resolve("Mission/config.json")))
    }

    @Test fun `new item registration preserves current configuration and differing historical acceptance`() {
        val fx = fixture()
        val original = fx.config()
        fx.store.saveConfiguration(original)
        val source = fx.run()
        // The historical mission keeps one acceptance criterion and a different contract hash.
        // Registration must accept this divergence between history and the current contract
        // instead of rejecting it.
        val historic = source.copy(mission = source.mission.copy(contract =
            source.mission.contract.copy(acceptance = listOf(source.mission.contract.acceptance.first()),
                contractHash = "a".repeat(64))))
        fx.store.saveRun(historic)
        val runsBefore = fx.store.read()

        val added = fx.contract("COL-TEST-B").copy(scopePaths = listOf("src/New.kt", "src/NewTest.kt"))
        val references = mutableMapOf("reference/Canonical.kt" to "b".repeat(64))
        // references is changed after the call. The assertion at 654 still expects the "b" hash,
        // so the stored configuration must not share the caller's mutable map.
        val updated = fx.store.registerItemContract(added, references)
        references["reference/Canonical.kt"] = "c".repeat(64)

        // Apart from contracts and readOnlyContextHashes, updated equals original. The new
        // contract is appended after the existing one.
        assertEquals(original, updated.copy(contracts = original.contracts,
            readOnlyContextHashes = original.readOnlyContextHashes))
        assertEquals(listOf(original.contracts.single(), added), updated.contracts)
        assertEquals(
            mapOf("reference/Canonical.kt" to "b".repeat(64)),
            updated.readOnlyContextHashes.getValue(added.itemId))
        // The registration is persisted and the runtime state is unchanged. No file is created at
        // the new scope path, so registering does not touch the repository.
        assertEquals(updated, DeliveryStore(fx.operational, fx.boundary).loadConfiguration())
        assertEquals(runsBefore, fx.store.read())
        assertFalse(Files.exists(fx.repo.resolve("src/New.kt")))
    }

    @Test fun `new item registration cannot replace configured or historical items`() {
        val fx = fixture()
        val original = fx.config()
        fx.store.saveConfiguration(original)
        fx.store.saveRun(fx.run(fx.mission("COL-TEST-B")))
        val runsBefore = fx.store.read()
        // COL-TEST-A is already configured, and COL-TEST-B exists only through a historical run.
        // Both are refused, and neither configuration nor runs change.
        listOf("COL-TEST-A", "COL-TEST-B").forEach { itemId ->
            assertFailsWith<IllegalArgumentException> {
                fx.store.registerItemContract(fx.contract(itemId).copy(model = "different-model"))
            }
            assertEquals(original, fx.store.loadConfiguration())
            assertEquals(runsBefore, fx.store.read())
        }
    }

    @Test fun `new item registration retains ratified capability reference identity and source boundaries`() {
        val fx = fixture()
        val original = fx.config().copy(scopePaths = listOf("excluded"))
        fx.store.saveConfiguration(original)
        val added = fx.contract("COL-TEST-B").copy(scopePaths = listOf("src/New.kt"))
        // A contract that is not ratified, or whose scope lies under the excluded configuration
        // scope, is refused.
        listOf(
            added.copy(ratification = "unratified"),
            added.copy(scopePaths = listOf("excluded/New.kt")),
        ).forEach { invalid ->
            assertFailsWith<IllegalArgumentException> { fx.store.registerItemContract(invalid) }
        }

        // Reference refusals: a reference that is also a scope path, a malformed hash, a reference
        // under the excluded scope, and nine references at once. These throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            fx.store.registerItemContract(added, mapOf("src/New.kt" to "a".repeat(64)))
        }
        assertFailsWith<IllegalArgumentException> {
            fx.store.registerItemContract(added, mapOf("reference/Canonical.kt" to "invalid"))
        }
        assertFailsWith<IllegalArgumentException> {
            fx.store.registerItemContract(added, mapOf("excluded/Canonical.kt" to "a".repeat(64)))
        }
        assertFailsWith<IllegalArgumentException> {
            fx.store.registerItemContract(added, (1..9).associate {
                "reference/Type$it.kt" to "a".repeat(64)
            })
        }
        // Traversal, .git and secrets references fail at the boundary as DeliveryGate rather than
        // IllegalArgumentException.
        listOf("../outside.kt", ".git/config.kt", "secrets/Canonical.kt").forEach { reference ->
            assertFailsWith<DeliveryGate> {
                fx.store.registerItemContract(added, mapOf(reference to "a".repeat(64)))
            }
        }
        // After every refusal, the configuration is the original and no run was created.
        assertEquals(original, fx.store.loadConfiguration())
        assertTrue(fx.store.read().runs.isEmpty())
    }

    @Test fun `new item registration requires the existing plan authority without widening it`() {
        val fx = fixture()
        // Removing PLAN from the authority's actions is enough to block registration. Registration
        // does not add the action back.
        val original = fx.config().copy(authority = fx.authority.copy(
            actions = fx.authority.actions - "PLAN"))
        fx.store.saveConfiguration(original)
        assertFailsWith<IllegalArgumentException> { fx.store.registerItemContract(fx.contract("COL-TEST-B")) }
        assertEquals(original, fx.store.loadConfiguration())
        assertTrue(fx.store.read().runs.isEmpty())
    }

    @Test fun `new item registration retains pause stop and kill controls inside its single state lock`() {
        val fx = fixture()
        val original = fx.config()
        fx.store.saveConfiguration(original)
        listOf(
            DeliveryRuntimeState(paused = true),
            DeliveryRuntimeState(stopped = true),
            DeliveryRuntimeState(killSwitch = true),
        ).forEach { controlled ->
            fx.store.update { controlled }
            val stateBefore = fx.store.read()
            // Registration throws DeliveryGate and leaves both the configuration and the runtime
            // state, including its revision, exactly as before.
            assertFailsWith<DeliveryGate> { fx.store.registerItemContract(fx.contract("COL-TEST-B")) }
            assertEquals(original, fx.store.loadConfiguration())
            assertEquals(stateBefore, fx.store.read())
        }
    }

    @Test fun `reconciliation cannot reuse a run across changed frozen contract intent or authority`() {
        val fx = fixture()
        val historic = fx.run().copy(state = DeliveryState.DONE, conclusion = "SUCCESS")
        val original = fx.config()
        listOf(
            original.copy(contracts = listOf(original.contracts.single().copy(model = "new-model"))),
            original.copy(intent = original.intent.copy(version = "2")),
            original.copy(authority = original.authority.copy(mandateId = "new-mandate")),
        ).forEach { current ->
            val item = fx.items(listOf(fx.card(historic.mission.itemId)), current, listOf(historic)).single()
            // The DONE run is not reused once the contract model, intent version or authority
            // mandate differs from its frozen mission. The item becomes STATE_CONFLICT with a
            // "Frozen mission" message and is not executable.
            assertEquals(DeliveryState.STATE_CONFLICT, item.state)
            assertTrue(item.stateConflict.orEmpty().contains("Frozen mission"))
            assertFalse(item.executableNow)
        }
    }

    @Test fun `operation artifacts cannot escape the controlled physical root`() {
        val fx = fixture()
        // A path outside Artifacts is refused with IllegalArgumentException. A path that starts
        // under Artifacts but escapes through traversal fails at the boundary as DeliveryGate.
        assertFailsWith<IllegalArgumentException> { fx.store.saveArtifact("State/rogue.json", "{}") }
        assertFailsWith<DeliveryGate> { fx.store.saveArtifact("Artifacts/../../outside.txt", "rejected") }
        val inside = fx.store.saveArtifact("Artifacts/owned.txt", "valid")
        // saveArtifact returns the written path, and readArtifact finds it again from Artifacts/
        // plus its file name.
        assertEquals("valid", fx.store.readArtifact("Artifacts/${inside.fileName}"))
        assertTrue(fx.store.artifactExists("Artifacts/owned.txt"))
        val canonical = deliveryJson.encodeToString(DeliveryConfiguration.serializer(), fx.config())
        val archived = fx.store.saveArtifact("Artifacts/config-test-only.json",
            deliveryJson.encodeToString(DeliveryConfiguration.serializer(), fx.config()))
        // An archived configuration reads back as exactly the text that was encoded.
        assertEquals(canonical, fx.store.readArtifact("Artifacts/${archived.fileName}"))
    }

    @Test fun `exit zero with no tests skipped tests or missing required cases cannot prove acceptance`() {
        val fx = fixture()
        val base = fx.contract("COL-TEST-A")
        val required = base.copy(minimumTestCount = 2,
            requiredTestCases = listOf("app.host.fixture.FeatureTest#acceptanceCase"))
        // The summary has two discovered, started and succeeded tests, lists the required case as
        // passed, and has no skips or errors. It meets a minimum of 2 plus one required case.
        val complete = DeliveryExecutedTestSummary(2, 2, 2, 0, 0, 0, 0, required.requiredTestCases, emptyList())

        assertTrue(complete.proves(required))
        // Each copy breaks one condition: nothing discovered, all skipped, only one test against a
        // minimum of 2, the required case missing, or one error.
        assertFalse(complete.copy(discovered = 0, started = 0, succeeded = 0).proves(required))
        assertFalse(complete.copy(started = 0, succeeded = 0, skipped = 2).proves(required))
        assertFalse(complete.copy(discovered = 1, started = 1, succeeded = 1).proves(required))
        assertFalse(complete.copy(passedCases = emptyList()).proves(required))
        assertFalse(complete.copy(errors = 1).proves(required))

        // Run, install, publish and orchestrator tasks are refused even next to a valid test task,
        // and so are the camel-case abbreviations Gradle resolves to them.
        listOf(":services:host:run", ":services:host:installDist", ":services:host:publish",
            ":services:host:deliveryOrchestrator", ":services:host:bR", "ru", "dO", "pTML").forEach { task ->
            assertFailsWith<IllegalArgumentException> {
                // Every listed task is refused even though a valid test task follows it.
                DeliveryMissionCompiler.validateTestCommand(listOf("./gradlew", task, ":services:host:test",
                    "--tests", "app.host.fixture.FeatureTest"))
            }
        }
        // A wildcard --tests filter is refused, so a command cannot select tests by pattern.
        assertFailsWith<IllegalArgumentException> {
            DeliveryMissionCompiler.validateTestCommand(
                listOf("./gradlew", ":services:host:test", "--tests", "app.host.*"))
        }
    }

}
