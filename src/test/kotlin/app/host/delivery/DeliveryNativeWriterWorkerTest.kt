/*
 * Exercises the native writer worker's admission rules, proposal materialization, review binding,
 * token accounting and publication checks by calling DeliveryNativeWriterWorker and
 * DeliveryWorkerRuntime directly, with no model or network call. The request fixtures are layered
 * by copy: request builds the base, contributionRequest adds a contribution and a review-only
 * budget, attestedRequest adds review refs, and recoveryRequest adds the ended-worker binding.
 * Each layer must therefore pass every constructor check of the layers beneath it. Many rules are
 * enforced inside the data class constructors, so invalid variants are built inside lambdas and
 * asserted to throw IllegalArgumentException from copy itself. Refusals that describe a workflow
 * condition rather than a malformed value surface as DeliveryGate carrying a DeliveryState.
 */
package app.host.delivery

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Every test builds its values afresh from the fixture functions below, so no test depends on
 * state left by another; only temporary is injected per test.
 */
class DeliveryNativeWriterWorkerTest {
    /**
     * JUnit injects a fresh directory for each test; only the publication-intent test reads it, to
     * build a fixture config.
     */
    @TempDir
    lateinit var temporary: Path

    /**
     * The single source path every base request is scoped to; it lies in the Mobile commonMain
     * tree, which the first test contrasts with paths the worker must refuse.
     */
    private val path = "apps/mobile/src/commonMain/kotlin/app/mobile/account/Feature.kt"

    /**
     * Base request that passes every constructor check: hash-shaped fields of 64 characters, one
     * admitted path and a budget of 20_000, 6_000 and 26_000, whose total is the sum of the first
     * two limits. It is rebuilt on each call rather than cached, so every copy starts from an
     * unmodified value.
     */
    private fun request(): DeliveryNativeWorkerRequest =
        DeliveryNativeWorkerRequest(
            workerId = "controlled-native-worker",
            operatorId = "operator-fixture",
            planHash = "1".repeat(64),
            writerScope = "controlled-writers:0",
            sourceBaseHash = "2".repeat(64),
            workerRef = "Artifacts/Authority/controlled-worker.txt",
            workerRefHash = "3".repeat(64),
            grantId = "88888888-0000-0000-0000-000000000000",
            grantHash = "4".repeat(64),
            sourcePaths = listOf(path),
            mechanics = "CONTROLLED_MECHANICS_ONLY_NOT_REAL_PRODUCT_IMPLEMENTATION",
            model = "fixture-model",
            budget = DeliveryBudget(20_000, 6_000, 26_000),
        )

    /**
     * Lowers the output limit to 2_400, which is exactly what the two independent reviews reserve
     * together, keeps the total at 20_000 + 2_400 = 22_400 and sets zero retries; the contribution
     * test shows the constructor demands both once contributionRef is set. The ref must sit under
     * the NativeMobileContributions directory.
     */
    private fun contributionRequest(): DeliveryNativeWorkerRequest =
        request().copy(
            budget =
                request().budget.copy(
                    maxOutputTokens = 2_400,
                    maxTotalTokens = 22_400,
                    retryLimit = 0,
                ),
            contributionRef = "Artifacts/NativeMobileContributions/controlled-source.json",
            contributionHash = "6".repeat(64),
        )

    /**
     * Adds the initial and final review refs on top of the contribution layer, inheriting its
     * zero-retry budget; the final ref must differ from the attested one, as the attested-input
     * test checks.
     */
    private fun attestedRequest(): DeliveryNativeWorkerRequest =
        contributionRequest().copy(
            attestedReviewRef = "Artifacts/NativeMobileContributions/controlled-initial-review.json",
            attestedReviewHash = "9".repeat(64),
            finalReviewRef = "Artifacts/NativeMobileContributions/controlled-final-review.json",
        )

    /**
     * Adds the ended-worker binding needed for applied-source recovery: the predecessor request
     * ref under Artifacts/Authority, its request and receipt hashes, and a non-empty map of failed
     * check hashes, each of which the recovery test shows is mandatory.
     */
    private fun recoveryRequest(): DeliveryNativeWorkerRequest =
        attestedRequest().copy(
            recoveryRequestRef = "Artifacts/Authority/controlled-ended-worker.json",
            recoveryRequestHash = "a".repeat(64),
            recoveryReceiptHash = "b".repeat(64),
            failedCheckHashes = mapOf("Artifacts/controlled-failed-check.json" to "c".repeat(64)),
        )

    /**
     * A binding the constructor accepts: commit and tree take 40 characters, every digest takes
     * 64, checkHashes holds one entry and nativeOutputRef lies under the serialized-writers
     * coordination directory. Its recovered request ref and two hashes repeat the values
     * recoveryRequest uses.
     */
    private fun publicationBinding(): DeliveryNativePublicationRecoveryBinding =
        DeliveryNativePublicationRecoveryBinding(
            recoveredWorkerRequestRef = "Artifacts/Authority/controlled-ended-worker.json",
            recoveredWorkerRequestSha256 = "a".repeat(64),
            recoveredWorkerReceiptSha256 = "b".repeat(64),
            sourceCommit = "7".repeat(40),
            sourceTree = "8".repeat(40),
            nativeManifestSha256 = "c".repeat(64),
            nativeSourceSha256 = "d".repeat(64),
            contributionSha256 = "e".repeat(64),
            authorEvidenceSha256 = "f".repeat(64),
            initialReviewSha256 = "1".repeat(64),
            finalReviewSha256 = "2".repeat(64),
            nativeOutputRef = "Artifacts/Coordination/serialized-writers/controlled-writers/validation/check/native-output-preparation.json",
            nativeOutputSha256 = "3".repeat(64),
            checkHashes = mapOf(
                "Artifacts/Coordination/serialized-writers/controlled-writers/check-0-0.json" to "4".repeat(64),
            ),
        )

    /**
     * Builds an approving evidence review bound to the base plan and grant, to the same source
     * commit and contribution hash that contribution() uses, and to the hashes that
     * DeliveryNativeWriterWorker.sourceHashes computes for the given changes. requireReviewSources
     * accepts it only for that exact list.
     */
    private fun attestedReview(source: List<DeliverySourceChange>): DeliveryNativeAttestedReview =
        DeliveryNativeAttestedReview(
            planHash = request().planHash,
            grantId = request().grantId,
            sourceCommit = "7".repeat(40),
            contributionHash = "6".repeat(64),
            reviewerAgentId = "aaaaaaaa-0000-0000-0000-000000000000",
            reviewEvidenceRef = "Artifacts/NativeMobileContributions/controlled-review-evidence.json",
            reviewEvidenceSha256 = "8".repeat(64),
            sourceHashes = DeliveryNativeWriterWorker.sourceHashes(source),
            proposal =
                DeliveryWorkerProposal(
                    role = WorkerRole.EVIDENCE_REVIEWER,
                    summary = "Controlled independent review",
                    verdict = "APPROVE",
                ),
        )

    /**
     * Builds a contribution whose operator, plan and grant are read from the base request, so
     * contributionProposal accepts it; the rebinding test changes one of those fields at a time to
     * show each is compared.
     */
    private fun contribution(sources: List<DeliverySourceChange>): DeliveryNativeSourceContribution =
        DeliveryNativeSourceContribution(
            operatorId = request().operatorId,
            planHash = request().planHash,
            grantId = request().grantId,
            sourceCommit = "7".repeat(40),
            authorAgentId = "99999999-0000-0000-0000-000000000000",
            authorRef = "Artifacts/NativeMobileContributions/controlled-author.json",
            authorHash = "8".repeat(64),
            changes = sources,
        )

    /**
     * Only the base path is admitted; each listed path is refused at construction, covering other
     * app and service trees, a path that climbs out of apps/mobile through .., an absolute path,
     * and the bare account directory.
     */
    @Test
    fun `native worker policy admits only explicit bounded Mobile files`() {
        assertEquals(listOf(path), request().sourcePaths)
        for (unowned in
            listOf(
                "apps/macos/Sources/ExampleApp/Feature.swift",
                "apps/web/src/api/hostClient.ts",
                "services/controlplane/src/Feature.kt",
                "services/host/src/Feature.kt",
                "apps/mobile/../../.env",
                "/tmp/Feature.kt",
                "apps/mobile/src/commonMain/kotlin/app/mobile/account",
            )
        ) {
            assertFailsWith<IllegalArgumentException> { request().copy(sourcePaths = listOf(unowned)) }
        }
    }

    /**
     * Publication-only continuation: an attested request that also carries a
     * publicationRecoveryRef and its hash is valid and keeps zero retries. Dropping either field,
     * placing the ref outside Artifacts/Authority or behind .., an unhashed digest, losing the
     * attested review fields, or combining it with the applied-source recovery fields each fail at
     * construction.
     */
    @Test
    fun `publication-only continuation requires separate exact authority and cannot enter applied-source recovery`() {
        val request =
            attestedRequest().copy(
                publicationRecoveryRef = "Artifacts/Authority/controlled-publication-recovery.json",
                publicationRecoverySha256 = "a".repeat(64),
            )
        assertEquals(0, request.budget.retryLimit)
        // The base request may call models, but the same check throws once publication recovery is
        // bound, so this continuation runs without model calls.
        DeliveryNativeWriterWorker.requireOnlineModels(request())
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireOnlineModels(request)
        }
        // Each lambda builds one variant; copy runs the constructor checks, so the expected throw
        // happens when changed() is invoked inside assertFailsWith.
        for (changed in
            listOf<() -> Any>(
                { request.copy(publicationRecoveryRef = null) },
                { request.copy(publicationRecoverySha256 = null) },
                {
                    request.copy(
                        publicationRecoveryRef =
                            "Artifacts/NativeMobileContributions/controlled.json",
                    )
                },
                {
                    request.copy(
                        publicationRecoveryRef =
                            "Artifacts/Authority/../controlled.json",
                    )
                },
                { request.copy(publicationRecoverySha256 = "unmeasured") },
                {
                    request.copy(
                        attestedReviewRef = null,
                        attestedReviewHash = null,
                        finalReviewRef = null,
                    )
                },
                {
                    // Applied-source recovery and publication recovery both sit on the attested
                    // layer, but a single request may not carry both bindings.
                    recoveryRequest().copy(
                        publicationRecoveryRef = request.publicationRecoveryRef,
                        publicationRecoverySha256 = request.publicationRecoverySha256,
                    )
                },
            )
        ) {
            assertFailsWith<IllegalArgumentException> { changed() }
        }
        val binding = publicationBinding()
        // The binding constructor refuses a source commit that is not commit-shaped, an unhashed
        // manifest digest, an empty checkHashes map and a nativeOutputRef placed elsewhere, such
        // as under Artifacts/Authority.
        for (changed in
            listOf<() -> Any>(
                { binding.copy(sourceCommit = "not-a-commit") },
                { binding.copy(nativeManifestSha256 = "unmeasured") },
                { binding.copy(checkHashes = emptyMap()) },
                {
                    binding.copy(
                        nativeOutputRef =
                            "Artifacts/Authority/unowned.json",
                    )
                },
            )
        ) {
            assertFailsWith<IllegalArgumentException> { changed() }
        }
    }

    /**
     * requireCommittedPublicationCheck takes the grant id, the binding, the expected attempt, the
     * check and its receipt. It accepts only a receipt from that grant and attempt, run against
     * the binding's exact commit and tree, with exit code 0 and passed set, and, for this TEST
     * check, a positive duration.
     */
    @Test
    fun `publication recovery retains complete successful exact-commit test evidence rather than a proxy`() {
        val binding = publicationBinding()
        val check =
            DeliveryWriterCheck(
                kind = "TEST",
                command = listOf("./gradlew", ":apps:mobile:testDebugUnitTest"),
                outputPaths = listOf("apps/mobile/build/test-results/testDebugUnitTest"),
            )
        // The commit and tree are copied from the binding, so only the fields altered in the loop
        // below can cause a mismatch.
        val receipt =
            DeliveryWriterCheckReceipt(
                grantId = request().grantId,
                attempt = 0,
                sourceCommit = binding.sourceCommit,
                sourceTree = binding.sourceTree,
                exitCode = 0,
                durationMs = 102L,
                commandRef = "Artifacts/controlled-command.json",
                outputSha256 = "1".repeat(64),
                startedAt = "2026-01-01T00:00:00Z",
                finishedAt = "2026-01-01T00:01:00Z",
                passed = true,
            )
        DeliveryNativeWriterWorker.requireCommittedPublicationCheck(
            request().grantId,
            binding,
            0,
            check,
            receipt,
        )
        // Each variant changes one field: a foreign grant, attempt 1 where 0 is expected, another
        // commit or tree, a failing or absent exit code, passed set to false, or a zero duration.
        for (changed in
            listOf(
                receipt.copy(grantId = "other-writer"),
                receipt.copy(attempt = 1),
                receipt.copy(sourceCommit = "6".repeat(40)),
                receipt.copy(sourceTree = "6".repeat(40)),
                receipt.copy(exitCode = 1),
                receipt.copy(exitCode = null),
                receipt.copy(passed = false),
                receipt.copy(durationMs = 0L),
            )
        ) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.requireCommittedPublicationCheck(
                    request().grantId,
                    binding,
                    0,
                    check,
                    changed,
                )
            }
        }
        // The zero duration refused above for the TEST check is accepted once the kind is BUILD,
        // so the positive-duration rule applies to test evidence and not to this build check.
        DeliveryNativeWriterWorker.requireCommittedPublicationCheck(
            request().grantId,
            binding,
            0,
            check.copy(kind = "BUILD"),
            receipt.copy(durationMs = 0L),
        )
    }

    /**
     * requireRemoteFeatureHead compares the expected commit with the value read for the remote
     * branch. A missing value, a different commit, or the text a push prints all raise
     * DeliveryGate with STATE_CONFLICT and a message naming the remote branch HEAD, so the
     * observed value must be the commit itself rather than output that merely follows a successful
     * push.
     */
    @Test
    fun `safe push confirmation uses remote HEAD and never expects porcelain to be a commit`() {
        val commit = "7".repeat(40)
        // Identical values pass without an exception.
        DeliveryNativeWriterWorker.requireRemoteFeatureHead(commit, commit)
        for (observed in
            listOf(
                null,
                "6".repeat(40),
                "To https://github.com/ExampleOrg/example-repo.git\n" +
                    "*\trefs/heads/delivery/controlled\t[new branch]\nDone\n",
            )
        ) {
            val failure =
                assertFailsWith<DeliveryGate> {
                    DeliveryNativeWriterWorker.requireRemoteFeatureHead(commit, observed)
                }
            assertEquals(DeliveryState.STATE_CONFLICT, failure.state)
            assertTrue(checkNotNull(failure.message).contains("remote branch HEAD"))
        }
    }

    /**
     * matchesPublicationIntent decides whether a capability invocation is exactly the delegated
     * form of a frozen intent under the current epoch. The matching request carries the config's
     * tenant and actor as a WORKFLOW caller, the intent's capability, the intent input plus owner
     * and repo, and an idempotency key and operation id both built as the intent key, then
     * :delegation:, then the first 24 characters of the epoch.
     */
    @Test
    fun `native publication delegation accepts only its frozen exact provider intent and current epoch`() {
        val config = DeliveryFixture(temporary).config()
        // Only epoch.take(24) enters the keys, so the suffix here is 24 e characters followed by
        // nothing else.
        val epoch = "e".repeat(64)
        val intent =
            DeliveryNativePublicationIntent(
                capability = "github.pull_requests.create",
                input =
                    mapOf(
                        "head" to "delivery/controlled-mobile",
                        "base" to "main",
                        "title" to "Controlled source proof",
                        "body" to "Source: ${"7".repeat(40)}",
                    ),
                key = "controlled-native-pr",
            )
        // The owner and repo added here are accepted with the fixture config for this capability;
        // the variant below with another owner is refused.
        val request =
            InvokeCapabilityRequest(
                tenantId = config.authority.tenantId,
                moduleName = "controlled-github-module",
                accountId = "controlled-github",
                capabilityKey = intent.capability,
                caller = CallerTypeDto.WORKFLOW,
                callerId = config.authority.actorId,
                input =
                    intent.input + mapOf(
                        "owner" to "ExampleOrg",
                        "repo" to "example-repo",
                    ),
                idempotencyKey = "${intent.key}:delegation:${epoch.take(24)}",
                operationId = "${intent.key}:delegation:${epoch.take(24)}",
            )
        assertTrue(
            DeliveryNativeWriterWorker.matchesPublicationIntent(
                request,
                intent,
                config,
                epoch,
            ),
        )
        // Each variant alters one part of the matching request: caller type, caller id, tenant,
        // the head branch, the owner, the body text, an idempotency key lacking the delegation
        // suffix, a different operation id, or another capability. Every one must make the match
        // false.
        val requests =
            listOf(
                request.copy(caller = CallerTypeDto.AGENT),
                request.copy(callerId = "foreign-caller"),
                request.copy(tenantId = "foreign-tenant"),
                request.copy(input = request.input + ("head" to "main")),
                request.copy(
                    input =
                        request.input +
                            ("owner" to "OtherOrganisation"),
                ),
                request.copy(
                    input =
                        request.input + ("body" to "Changed source claim"),
                ),
                request.copy(idempotencyKey = intent.key),
                request.copy(operationId = "another-intent"),
                request.copy(capabilityKey = "trello.cards.move"),
            )
        for (changed in requests) {
            assertFalse(
                DeliveryNativeWriterWorker.matchesPublicationIntent(
                    changed,
                    intent,
                    config,
                    epoch,
                ),
            )
        }
        // A card update matches as well; its input gains the config's boardId instead of owner and
        // repo, and its keys follow the same key:delegation:epoch-prefix form.
        val card =
            DeliveryNativePublicationIntent(
                capability = "trello.cards.update",
                input =
                    mapOf(
                        "cardId" to "controlled-card",
                        "description" to
                            "Original acceptance\nSOURCE_HEAD=${"7".repeat(40)}",
                    ),
                key = "controlled-native-card",
            )
        val cardRequest =
            request.copy(
                capabilityKey = card.capability,
                input = card.input + ("boardId" to config.boardId),
                idempotencyKey = "${card.key}:delegation:${epoch.take(24)}",
                operationId = "${card.key}:delegation:${epoch.take(24)}",
            )
        assertTrue(
            DeliveryNativeWriterWorker.matchesPublicationIntent(
                cardRequest,
                card,
                config,
                epoch,
            ),
        )
        // A board id other than config.boardId breaks the match even though every other field
        // agrees.
        assertFalse(
            DeliveryNativeWriterWorker.matchesPublicationIntent(
                cardRequest.copy(
                    input = cardRequest.input + ("boardId" to "foreign-board"),
                ),
                card,
                config,
                epoch,
            ),
        )
        // Request and intent agree on trello.comments.create, yet the match is still false, so
        // only certain capabilities can be delegated at all, however exact the request.
        val denied = card.copy(capability = "trello.comments.create")
        assertFalse(
            DeliveryNativeWriterWorker.matchesPublicationIntent(
                cardRequest.copy(capabilityKey = denied.capability),
                denied,
                config,
                epoch,
            ),
        )
    }

    /**
     * Constructor limits on the base request: a path listed twice, an output limit of 40_001 even
     * with a consistent total of 80_000 + 40_001 = 120_001, any positive maxUsd and a retryLimit
     * of 3 are each refused.
     */
    @Test
    fun `native worker cannot duplicate paths enlarge output budget or create a paid-provider allowance`() {
        assertFailsWith<IllegalArgumentException> {
            request().copy(sourcePaths = listOf(path, path))
        }
        assertFailsWith<IllegalArgumentException> {
            request().copy(budget = DeliveryBudget(80_000, 40_001, 120_001))
        }
        assertFailsWith<IllegalArgumentException> {
            // Any money allowance, even 0.01, is refused, so the budget can only be expressed in
            // tokens.
            request().copy(budget = request().budget.copy(maxUsd = 0.01))
        }
        assertFailsWith<IllegalArgumentException> {
            request().copy(
                budget = request().budget.copy(retryLimit = 3),
            )
        }
    }

    /**
     * materialize turns an approved builder proposal into full-file changes: each replacement must
     * match the hash-bound input content exactly once, and the result carries the rewritten file
     * with its replacement list cleared.
     */
    @Test
    fun `native worker materializes an exact unique replacement against hash-bound input`() {
        val source =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled baseline\n"),
                content = "controlled baseline\n",
            )
        // For an existing file the proposal sends content as the empty string and the edit as
        // replacements, the shape the schema test below requires.
        val proposal =
            DeliveryWorkerProposal(
                role = WorkerRole.BUILDER,
                summary = "Controlled exact replacement",
                verdict = "APPROVE",
                changes =
                    listOf(
                        DeliverySourceChange(
                            path = path,
                            beforeHash = source.beforeHash,
                            content = "",
                            replacements =
                                listOf(
                                    DeliverySourceReplacement(
                                        "controlled baseline",
                                        "controlled repaired",
                                    ),
                                ),
                        ),
                    ),
            )

        val result =
            DeliveryNativeWriterWorker.materialize(
                request(),
                WorkerRole.BUILDER,
                proposal,
                listOf(source),
            )

        // Replacing "controlled baseline" inside "controlled baseline\n" gives "controlled
        // repaired\n"; the trailing newline outside the matched text is kept.
        assertEquals("controlled repaired\n", result.applicableChanges().single().content)
        assertTrue(result.changes.single().replacements.isEmpty())
    }

    /**
     * proposalSchema for a builder with changes allowed returns a top-level anyOf whose first
     * branch is the approving response, and its changes items are an anyOf with one variant per
     * source. The existing file's variant fixes path to its own value and content to the empty
     * string and needs at least one replacement; the new file's variant needs non-empty content
     * and allows no replacements.
     */
    @Test
    fun `native proposal grammar admits only exact existing replacements or complete new files`() {
        val existing =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled\n"),
                content = "controlled\n",
            )
        // A beforeHash of "MISSING" marks a file absent from the baseline, which selects the
        // new-file variant.
        val missing =
            DeliverySourceChange(
                path = "${path}.new",
                beforeHash = "MISSING",
                content = "",
            )

        val schema =
            DeliveryWorkerRuntime.proposalSchema(
                role = WorkerRole.BUILDER,
                sources = listOf(existing, missing),
                allowedReviewSources = emptyList(),
                allowSourceChanges = true,
            )
        val approved = schema.getValue("anyOf").jsonArray.first().jsonObject
        val variants =
            approved.getValue("properties").jsonObject
                .getValue("changes").jsonObject
                .getValue("items").jsonObject
                .getValue("anyOf").jsonArray
        assertEquals(2, variants.size)
        val properties = variants.map { it.jsonObject.getValue("properties").jsonObject }
        val existingShape =
            properties.single {
                it.getValue("path").jsonObject.getValue("const").jsonPrimitive.content == path
            }
        assertEquals("", existingShape.getValue("content").jsonObject.getValue("const").jsonPrimitive.content)
        assertEquals(
            "1",
            existingShape.getValue("replacements").jsonObject.getValue("minItems").jsonPrimitive.content,
        )
        // The new-file shape is found by reference, as whichever of the two variants is not the
        // existing-file shape.
        val newShape = properties.single { it !== existingShape }
        assertEquals("1", newShape.getValue("content").jsonObject.getValue("minLength").jsonPrimitive.content)
        assertEquals(
            "0",
            newShape.getValue("replacements").jsonObject.getValue("maxItems").jsonPrimitive.content,
        )

        // materialize keeps the same grammar as the schema: whole-file content for an existing
        // file is refused even under an APPROVE verdict.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal =
                    DeliveryWorkerProposal(
                        role = WorkerRole.BUILDER,
                        summary = "Controlled incomplete whole-file refusal",
                        verdict = "APPROVE",
                        changes = listOf(existing.copy(content = "// incomplete controlled fragment\n")),
                    ),
                inputs = listOf(existing),
            )
        }
    }

    /**
     * proposalInstructions differs by role. The builder prompt demands real compilable changes,
     * empty content when using replacements, each changed path once and non-empty changes on
     * APPROVE, and shows the expected JSON shape; both reviewer prompts require changes=[], forbid
     * repair code and omit the builder's authoring demand.
     */
    @Test
    fun `native builder authors source while independent reviewers cannot produce repair code`() {
        val builder = DeliveryNativeWriterWorker.proposalInstructions(WorkerRole.BUILDER)
        assertTrue(builder.contains("AUTHOR ACTUAL COMPILABLE SOURCE CHANGES"))
        assertTrue(builder.contains("content=\"\""))
        assertTrue(builder.contains("each changed path exactly once"))
        assertTrue(
            builder.contains(
                "APPROVE verdict MUST contain nonempty genuine source changes",
            ),
        )
        assertTrue(
            builder.contains("\"changes\":[{\"path\":\"EXACT_SUPPLIED_PATH\""),
        )

        for (role in
            listOf(
                WorkerRole.EVIDENCE_REVIEWER,
                WorkerRole.SECURITY_REVIEWER,
            )) {
            val reviewer = DeliveryNativeWriterWorker.proposalInstructions(role)
            assertTrue(reviewer.contains("Return changes=[]"))
            assertTrue(reviewer.contains("do not supply repair code"))
            assertFalse(reviewer.contains("AUTHOR ACTUAL COMPILABLE SOURCE CHANGES"))
        }
    }

    /**
     * The builder schema pairs an APPROVE branch needing at least one change with a REVISE or
     * BLOCKED branch whose changes must be the empty array; reviewer schemas have no such branches
     * and fix changes to the empty array at the top level.
     */
    @Test
    fun `native approval grammar requires actual edits while declined proposals and reviews remain empty`() {
        val source =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled\n"),
                content = "controlled\n",
            )
        val schema =
            DeliveryWorkerRuntime.proposalSchema(
                role = WorkerRole.BUILDER,
                sources = listOf(source),
                allowedReviewSources = emptyList(),
                allowSourceChanges = true,
            )
        val responses = schema.getValue("anyOf").jsonArray.map { it.jsonObject.getValue("properties").jsonObject }
        val approved = responses.first()
        assertEquals(listOf("APPROVE"), approved.getValue("verdict").jsonObject.getValue("enum").jsonArray.map { it.jsonPrimitive.content })
        assertEquals("1", approved.getValue("changes").jsonObject.getValue("minItems").jsonPrimitive.content)
        val declined = responses.last()
        assertEquals(
            listOf("REVISE", "BLOCKED"),
            declined.getValue("verdict").jsonObject.getValue("enum").jsonArray.map { it.jsonPrimitive.content },
        )
        assertTrue(declined.getValue("changes").jsonObject.getValue("const").jsonArray.isEmpty())

        // noOp leaves changes at its default, and approving with no edits makes materialize throw
        // DeliveryGate.
        val noOp =
            DeliveryWorkerProposal(
                role = WorkerRole.BUILDER,
                summary = "Controlled no-op",
                verdict = "APPROVE",
            )
        assertFailsWith<DeliveryGate> {
            DeliveryNativeWriterWorker.materialize(request(), WorkerRole.BUILDER, noOp, listOf(source))
        }
        // The same empty proposal under a declining verdict yields a result with no changes
        // instead of failing.
        for (verdict in listOf("REVISE", "BLOCKED")) {
            assertTrue(
                DeliveryNativeWriterWorker.materialize(
                    request = request(),
                    role = WorkerRole.BUILDER,
                    proposal = noOp.copy(verdict = verdict),
                    inputs = listOf(source),
                ).changes.isEmpty(),
            )
        }
        // Reviewer schemas are read from properties directly rather than from anyOf, since their
        // changes are fixed to empty whatever the verdict.
        for (role in listOf(WorkerRole.EVIDENCE_REVIEWER, WorkerRole.SECURITY_REVIEWER)) {
            val reviewerSchema = DeliveryWorkerRuntime.proposalSchema(role, listOf(source), emptyList(), true)
            assertTrue(
                reviewerSchema
                    .getValue("properties").jsonObject
                    .getValue("changes").jsonObject
                    .getValue("const").jsonArray
                    .isEmpty(),
            )
        }
    }

    /**
     * outputReservation splits a remaining output allowance per role. From 8_000 the builder
     * reserves 5_600 and the two reviewers together 2_400, summing exactly to 8_000, so a builder
     * call still leaves room for both reviews. At 16_000 the builder gets 8_000, not the 11_200
     * that the 5_600-of-8_000 ratio would give, so the split is not a fixed ratio.
     */
    @Test
    fun `one remaining native output allowance reserves both independent reviews without enlarging budget`() {
        val builder =
            DeliveryNativeWriterWorker.outputReservation(
                WorkerRole.BUILDER,
                8_000,
            )
        val admission =
            DeliveryNativeWriterWorker.outputReservation(
                WorkerRole.EVIDENCE_REVIEWER,
                8_000,
            )
        val outputReservation =
            DeliveryNativeWriterWorker.outputReservation(
                WorkerRole.SECURITY_REVIEWER,
                8_000,
            )
        assertEquals(5_600, builder)
        assertEquals(8_000, builder + admission + outputReservation)
        assertEquals(
            8_000,
            DeliveryNativeWriterWorker.outputReservation(
                WorkerRole.BUILDER,
                16_000,
            ),
        )
        // An allowance of 2_400 covers only the two reviews and is refused for the builder; 1_199
        // is refused for an evidence reviewer.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.outputReservation(WorkerRole.BUILDER, 2_400)
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.outputReservation(
                WorkerRole.EVIDENCE_REVIEWER,
                1_199,
            )
        }
    }

    /**
     * The contribution request's 2_400 output limit equals the two reviewers' reservations summed,
     * with zero retries. A missing hash or ref, a ref under Artifacts/Authority or behind .., a
     * retry, or an output limit of 2_399 are refused, so the limit cannot fall below what both
     * reviews reserve.
     */
    @Test
    fun `contribution admission requires an exact pair-bounded namespace and one review-only attempt`() {
        val request = contributionRequest()
        assertEquals(2_400L, request.budget.maxOutputTokens)
        assertEquals(0, request.budget.retryLimit)
        assertEquals(
            2_400,
            listOf(WorkerRole.EVIDENCE_REVIEWER, WorkerRole.SECURITY_REVIEWER).sumOf {
                DeliveryNativeWriterWorker.outputReservation(it, request.budget.maxOutputTokens)
            },
        )
        for (invalid in
            listOf<() -> Any>(
                { request.copy(contributionHash = null) },
                { request.copy(contributionRef = null) },
                {
                    request.copy(
                        contributionRef = "Artifacts/Authority/controlled-source.json",
                    )
                },
                {
                    request.copy(
                        contributionRef = "Artifacts/NativeMobileContributions/../controlled-source.json",
                    )
                },
                { request.copy(budget = request.budget.copy(retryLimit = 1)) },
                {
                    request.copy(
                        budget = request.budget.copy(
                            maxOutputTokens = 2_399,
                        ),
                    )
                },
            )) {
            assertFailsWith<IllegalArgumentException> { invalid() }
        }
    }

    /**
     * The attested layer needs the contribution binding and all three review fields, with refs
     * inside NativeMobileContributions and free of ..; the final ref must differ from the attested
     * ref, and any retry is refused.
     */
    @Test
    fun `attested review inputs require an exact contribution complete immutable bindings and no retry`() {
        val request = attestedRequest()
        for (invalid in
            listOf<() -> Any>(
                { request.copy(contributionRef = null, contributionHash = null) },
                { request.copy(attestedReviewRef = null) },
                { request.copy(attestedReviewHash = null) },
                { request.copy(finalReviewRef = null) },
                {
                    request.copy(
                        attestedReviewRef = "Artifacts/Authority/controlled-review.json",
                    )
                },
                {
                    request.copy(
                        finalReviewRef = "Artifacts/NativeMobileContributions/../controlled-review.json",
                    )
                },
                {
                    request.copy(
                        finalReviewRef = request.attestedReviewRef,
                    )
                },
                { request.copy(budget = request.budget.copy(retryLimit = 1)) },
            )
        ) {
            assertFailsWith<IllegalArgumentException> { invalid() }
        }
    }

    /**
     * chargedTotals sums reservations, not measured usage: this invocation measured 64_289 input
     * and 7_948 output tokens but is charged 287_261 and 69_600. Since 69_600 already exceeds the
     * 40_000 output limit, even a zero-token request raises DeliveryGate. The attested review
     * request is refused by requireOnlineModels, while the base request is allowed.
     */
    @Test
    fun `attested independent review preserves exhausted historical charges and prohibits native model calls`() {
        val history =
            listOf(
                DeliveryNativeModelInvocation(
                    role = WorkerRole.BUILDER,
                    attempt = 0,
                    model = "fixture-model",
                    requestSha256 = "1".repeat(64),
                    reservedInputTokens = 287_261,
                    reservedOutputTokens = 69_600,
                    state = "MEASURED",
                    createdAt = "2026-01-01T00:00:00Z",
                    measuredInputTokens = 64_289,
                    measuredOutputTokens = 7_948,
                ),
            )
        assertEquals(287_261L to 69_600L, DeliveryNativeWriterWorker.chargedTotals(history))
        assertFailsWith<DeliveryGate> {
            DeliveryNativeWriterWorker.requireCumulativeAllowance(
                invocations = history,
                budget = DeliveryBudget(800_000, 40_000, 840_000),
                requestedInputTokens = 0,
                requestedOutputTokens = 0,
            )
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireOnlineModels(attestedRequest())
        }
        DeliveryNativeWriterWorker.requireOnlineModels(request())
    }

    /**
     * requireReviewSources accepts a review only when its sourceHashes equal those of the given
     * sources exactly. A wrong hash, an extra path from another app, or a source list holding the
     * same change twice are each refused, and materialize refuses a reviewer proposal that carries
     * source changes.
     */
    @Test
    fun `independent review hashes cover exactly the actual proposed or tested source without source authority`() {
        val source =
            listOf(
                DeliverySourceChange(
                    path = path,
                    beforeHash = deliveryHash("controlled baseline\n"),
                    content = "controlled repaired\n",
                ),
            )
        val review = attestedReview(source)
        DeliveryNativeWriterWorker.requireReviewSources(attestedRequest(), review, source)

        for (invalid in
            listOf(
                review.copy(sourceHashes = mapOf(path to "0".repeat(64))),
                review.copy(
                    sourceHashes = review.sourceHashes +
                        ("apps/web/src/api/hostClient.ts" to "0".repeat(64)),
                ),
            )) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.requireReviewSources(
                    attestedRequest(),
                    invalid,
                    source,
                )
            }
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireReviewSources(
                attestedRequest(),
                review,
                source + source,
            )
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                attestedRequest(),
                WorkerRole.EVIDENCE_REVIEWER,
                review.proposal.copy(changes = source),
                source,
            )
        }
    }

    /**
     * requireReviewEvidence compares the recorded reviewer response with the review: reviewer id,
     * role, verdict, findings, source hashes and check hashes must all agree, and the actual
     * response must be non-empty.
     */
    @Test
    fun `review metadata cannot replace the actual reviewer response role source or native validation binding`() {
        val source =
            listOf(
                DeliverySourceChange(
                    path = path,
                    beforeHash = deliveryHash("controlled baseline\n"),
                    content = "controlled repaired\n",
                ),
            )
        val review = attestedReview(source)
        val evidence =
            DeliveryNativeAttestedReviewEvidence(
                reviewerAgentId = review.reviewerAgentId,
                role = review.proposal.role,
                verdict = review.proposal.verdict,
                findings = review.proposal.findings,
                sourceHashes = review.sourceHashes,
                actualResponse = "CONTROLLED ACTUAL REVIEW RESPONSE NOT REAL PRODUCT ACCEPTANCE",
            )
        // The evidence copies every field from the review, so it passes; the loop below alters one
        // field at a time.
        DeliveryNativeWriterWorker.requireReviewEvidence(review, evidence)

        for (invalid in
            listOf(
                evidence.copy(reviewerAgentId = "bbbbbbbb-0000-0000-0000-000000000000"),
                evidence.copy(role = WorkerRole.SECURITY_REVIEWER),
                evidence.copy(verdict = "BLOCKED"),
                evidence.copy(findings = listOf("Controlled unresolved review")),
                evidence.copy(sourceHashes = mapOf(path to "0".repeat(64))),
                evidence.copy(
                    checkHashes = mapOf("controlled-check.json" to "1".repeat(64)),
                ),
                evidence.copy(actualResponse = ""),
            )) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.requireReviewEvidence(review, invalid)
            }
        }
        // review1 changes the review's role and adds check hashes, so the original evidence no
        // longer matches it and is refused from the review side as well.
        val review1 =
            review.copy(
                proposal =
                    review.proposal.copy(
                        role = WorkerRole.SECURITY_REVIEWER,
                    ),
                checkHashes = mapOf("controlled-check.json" to "1".repeat(64)),
            )
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireReviewEvidence(review1, evidence)
        }
    }

    /**
     * requireExecutionTime passes with 1 ms remaining. A remaining time of 0 or below raises a
     * non-retryable DeliveryGate in WAITING_FOR_RESOURCE whose message says source, evidence and
     * parent ownership stay preserved. A remaining time larger than nowEpochMs, 1_001 against
     * 1_000, is refused as an argument error.
     */
    @Test
    fun `expired native final-review time produces a governed waiting state without extending the deadline`() {
        DeliveryNativeWriterWorker.requireExecutionTime(remainingMs = 1, nowEpochMs = 1_000)
        for (remaining in listOf(0L, -1L)) {
            val expired =
                assertFailsWith<DeliveryGate> {
                    DeliveryNativeWriterWorker.requireExecutionTime(
                        remaining,
                        nowEpochMs = 1_000,
                    )
                }
            assertEquals(DeliveryState.WAITING_FOR_RESOURCE, expired.state)
            assertTrue(expired.message.orEmpty().contains("source, evidence and parent ownership remain preserved"))
            assertFalse(expired.retryable)
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireExecutionTime(
                remainingMs = 1_001,
                nowEpochMs = 1_000,
            )
        }
    }

    /**
     * The recovery layer needs the attested review fields, all three recovery fields, a non-empty
     * failed-check map and a predecessor ref free of ..; removing or breaking any one fails
     * construction.
     */
    @Test
    fun `applied-source recovery requires a complete zero-model immutable predecessor binding`() {
        val request = recoveryRequest()
        for (invalid in
            listOf<() -> Any>(
                {
                    request.copy(
                        attestedReviewRef = null,
                        attestedReviewHash = null,
                        finalReviewRef = null,
                    )
                },
                { request.copy(recoveryRequestRef = null) },
                { request.copy(recoveryRequestHash = null) },
                { request.copy(recoveryReceiptHash = null) },
                { request.copy(failedCheckHashes = emptyMap()) },
                {
                    request.copy(
                        recoveryRequestRef =
                            "Artifacts/Authority/../controlled-ended-worker.json",
                    )
                },
            )
        ) {
            assertFailsWith<IllegalArgumentException> { invalid() }
        }
    }

    /**
     * requireAppliedRecoveryState checks that the recovered admission and progress, the
     * working-tree snapshot, the contributed paths and the on-disk sources all describe the same
     * reviewed state, without a fresh builder approval.
     */
    @Test
    fun `applied-source recovery preserves exact dirty bytes baseline and index without a no-op builder approval`() {
        val request = recoveryRequest()
        val before = deliveryHash("controlled baseline\n")
        val changed =
            DeliverySourceChange(
                path = path,
                beforeHash = before,
                content = "controlled repaired\n",
            )
        // The change is already applied, so beforeHash is the hash of the repaired bytes now on
        // disk rather than of the original baseline.
        val source = listOf(changed.copy(beforeHash = deliveryHash(changed.content)))
        val identity =
            DeliveryNativeWriterIdentity(
                "aaaaaaaa-0000-0000-0000-000000000000",
                1,
                "2026-01-01T00:00:00Z",
                "d".repeat(64),
            )
        // The snapshot records the head commit, the index digest and one dirty path; the same map
        // is stored in ready, and head matches the progress source commit.
        val snapshot =
            mapOf(
                "head" to "7".repeat(40),
                "indexSha256" to "e".repeat(64),
                "dirtyPathCount" to "1",
            )
        val ready =
            DeliveryNativeWorkerReady(
                checkNotNull(request.recoveryRequestRef),
                "a".repeat(64),
                "f".repeat(64),
                identity,
                identity,
                snapshot,
                "controlled-nonce",
                "2026-01-01T00:00:00Z",
            )
        val admission =
            DeliveryNativeWorkerAdmission(
                "1".repeat(64),
                ready,
                request.operatorId,
                1,
                "2026-01-01T00:00:00Z",
            )
        // Progress records zero invocations, so recovery charges no model calls, and sourceSha256
        // is the hash of the JSON-encoded source list, which ties the progress record to these
        // exact bytes.
        val progress =
            DeliveryNativeWorkerProgress(
                requestSha256 = "2".repeat(64),
                writer = identity,
                phase = "REPAIR_REQUIRED_SOURCE_PRESERVED",
                sourceCommit = "7".repeat(40),
                sourceSha256 = deliveryHash(deliveryJson.encodeToString(ListSerializer(DeliverySourceChange.serializer()), source)),
                invocations = emptyList(),
                updatedAt = "2026-01-01T00:00:00Z",
            )
        val recovery = DeliveryNativeAppliedRecovery(admission, progress)
        val contribution = contribution(listOf(changed))
        val review = attestedReview(source)
        DeliveryNativeWriterWorker.requireAppliedRecoveryState(
            request = request,
            contribution = contribution,
            review = review,
            recovery = recovery,
            snapshot = snapshot,
            sources = source,
            contributedPaths = setOf(path),
        )
        // Generated output extends the snapshot consistently: 3 dirty paths split into 1 source
        // path and 2 untracked generated paths, matching 2 output files and a catalogue digest.
        val generated =
            snapshot + mapOf(
                "dirtyPathCount" to "3",
                "sourceDirtyPathCount" to "1",
                "nativeGeneratedUntrackedPathCount" to "2",
                "nativeGeneratedOutputFileCount" to "2",
                "nativeGeneratedOutputCatalogueSha256" to "c".repeat(64),
            )
        DeliveryNativeWriterWorker.requireAppliedRecoveryState(
            request = request,
            contribution = contribution,
            review = review,
            recovery = recovery,
            snapshot = generated,
            sources = source,
            contributedPaths = setOf(path),
        )
        // Each variant breaks one binding: another index digest, another head, zero dirty paths,
        // an empty catalogue digest, 3 untracked paths against 2 output files, or 0 source dirty
        // paths.
        for (invalid in
            listOf(
                snapshot + ("indexSha256" to "0".repeat(64)),
                snapshot + ("head" to "0".repeat(40)),
                snapshot + ("dirtyPathCount" to "0"),
                generated + ("nativeGeneratedOutputCatalogueSha256" to ""),
                generated + ("nativeGeneratedUntrackedPathCount" to "3"),
                generated + ("sourceDirtyPathCount" to "0"),
            )) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.requireAppliedRecoveryState(
                    request = request,
                    contribution = contribution,
                    review = review,
                    recovery = recovery,
                    snapshot = invalid,
                    sources = source,
                    contributedPaths = setOf(path),
                )
            }
        }

        // A contributed path set larger than the recovered sources is refused.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireAppliedRecoveryState(
                request = request,
                contribution = contribution,
                review = review,
                recovery = recovery,
                snapshot = snapshot,
                sources = source,
                contributedPaths =
                    setOf(path, "apps/web/src/api/hostClient.ts"),
            )
        }
        // A progress digest that no longer matches the encoded source list is refused.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireAppliedRecoveryState(
                request = request,
                contribution = contribution,
                review = review,
                recovery =
                    recovery.copy(
                        progress = progress.copy(sourceSha256 = "0".repeat(64)),
                    ),
                snapshot = snapshot,
                sources = source,
                contributedPaths = setOf(path),
            )
        }
        // On-disk content that differs from what the review hashed is refused, so unreviewed edits
        // cannot ride on the recovery.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.requireAppliedRecoveryState(
                request = request,
                contribution = contribution,
                review = review,
                recovery = recovery,
                snapshot = snapshot,
                sources =
                    listOf(
                        source.single().copy(
                            content = "controlled unreviewed change\n",
                        ),
                    ),
                contributedPaths = setOf(path),
            )
        }
    }

    /**
     * contributionProposal converts a contribution into applicable changes without any model
     * output, binding an existing file to its baseline hash and a new file to MISSING. The result
     * equals the contributed list, its summary states it is not a model approval, and the 2_400
     * output limit is left as it was.
     */
    @Test
    fun `complete contributed existing and new files bind their actual baseline without builder model output`() {
        val baseline =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled baseline\n"),
                content = "controlled baseline\n",
            )
        val missing =
            DeliverySourceChange(
                path = "$path.new",
                beforeHash = "MISSING",
                content = "",
            )
        val changed = listOf(
            baseline.copy(content = "controlled repaired\n"),
            missing.copy(content = "controlled new implementation\n"),
        )
        // The request must list both paths, and the added path with its .new suffix is admitted.
        val request = contributionRequest().copy(sourcePaths = listOf(path, missing.path))
        val contribution = contribution(changed)
        val result =
            DeliveryNativeWriterWorker.contributionProposal(
                request = request,
                contribution = contribution,
                baselines = listOf(baseline, missing),
            )
        assertEquals(changed, result.applicableChanges())
        assertTrue(result.summary.contains("not a model approval"))
        assertEquals(
            2_400L,
            request.budget.maxOutputTokens,
        )
    }

    /**
     * A contribution identical to its baseline raises DeliveryGate. Every other fault raises
     * IllegalArgumentException: no changes, empty content, a NUL character, more than 200_000
     * characters, a stale beforeHash, a duplicated change, a foreign path, or replacements inside
     * a contribution.
     */
    @Test
    fun `contributed no-op empty binary stale duplicate and foreign source are refused before application`() {
        val baseline =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled baseline\n"),
                content = "controlled baseline\n",
            )
        val changed = baseline.copy(content = "controlled repaired\n")
        assertFailsWith<DeliveryGate> {
            DeliveryNativeWriterWorker.contributionProposal(
                request = contributionRequest(),
                contribution = contribution(listOf(baseline)),
                baselines = listOf(baseline),
            )
        }
        for (sources in
            listOf(
                emptyList(),
                listOf(changed.copy(content = "")),
                listOf(changed.copy(content = "controlled\u0000source")),
                listOf(changed.copy(content = "x".repeat(200_001))),
                listOf(changed.copy(beforeHash = "0".repeat(64))),
                listOf(changed, changed),
                listOf(changed.copy(path = "apps/web/src/api/hostClient.ts")),
                listOf(
                    changed.copy(
                        replacements = listOf(DeliverySourceReplacement("baseline", "repaired")),
                    ),
                ),
            )) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.contributionProposal(
                    request = contributionRequest(),
                    contribution = contribution(sources),
                    baselines = listOf(baseline),
                )
            }
        }
        // The base request has no contribution binding, so even a valid contribution is refused
        // against it.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.contributionProposal(
                request = request(),
                contribution = contribution(listOf(changed)),
                baselines = listOf(baseline),
            )
        }
    }

    /**
     * Operator, plan and grant are each compared with the request, so a contribution cannot be
     * reattached to another operator, plan or writer grant.
     */
    @Test
    fun `contributed source cannot rebind its declared operator plan or writer grant`() {
        val baseline =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled baseline\n"),
                content = "controlled baseline\n",
            )
        val value = contribution(listOf(baseline.copy(content = "controlled repaired\n")))
        for (invalid in
            listOf(
                value.copy(operatorId = "another-operator"),
                value.copy(planHash = "0".repeat(64)),
                value.copy(grantId = "another-grant"),
            )) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.contributionProposal(
                    request = contributionRequest(),
                    contribution = invalid,
                    baselines = listOf(baseline),
                )
            }
        }
    }

    /**
     * Charges use reservations: the earlier builder call measured 34_920 input and 1_770 output
     * tokens but is charged 155_865 and 37_600 against limits of 800_000, 40_000 and 840_000.
     */
    @Test
    fun `remaining review allowance charges all historical failed reservations rather than actual small responses`() {
        val budget = DeliveryBudget(800_000, 40_000, 840_000)
        val previous =
            DeliveryNativeModelInvocation(
                role = WorkerRole.BUILDER,
                attempt = 0,
                model = "controlled-model",
                requestSha256 = "1".repeat(64),
                reservedInputTokens = 155_865,
                reservedOutputTokens = 37_600,
                state = "MEASURED",
                createdAt = "2026-01-01T00:00:00Z",
                measuredInputTokens = 34_920,
                measuredOutputTokens = 1_770,
            )
        // 37_600 + 2_400 = 40_000 meets the output limit exactly; 155_865 + 400_000 = 555_865
        // input and 595_865 in total stay under their limits.
        DeliveryNativeWriterWorker.requireCumulativeAllowance(
            invocations = listOf(previous),
            budget = budget,
            requestedInputTokens = 400_000,
            requestedOutputTokens = 2_400,
        )
        // One more output token gives 37_600 + 2_401 = 40_001, which exceeds the output limit.
        assertFailsWith<DeliveryGate> {
            DeliveryNativeWriterWorker.requireCumulativeAllowance(
                invocations = listOf(previous),
                budget = budget,
                requestedInputTokens = 400_000,
                requestedOutputTokens = 2_401,
            )
        }
        // 155_865 + 644_136 = 800_001 input tokens exceeds the 800_000 limit by one, even with no
        // output requested.
        assertFailsWith<DeliveryGate> {
            DeliveryNativeWriterWorker.requireCumulativeAllowance(
                invocations = listOf(previous),
                budget = budget,
                requestedInputTokens = 644_136,
                requestedOutputTokens = 0,
            )
        }
    }

    /**
     * An invocation still in INVOKED_USAGE_UNSETTLED counts at its full reservation: 10_000 +
     * 10_000 = 20_000 input, 1_200 + 4_800 = 6_000 output and 26_000 in total each land exactly on
     * the limits, so one more input token fails.
     */
    @Test
    fun `unsettled reservations stay charged and malformed measured usage cannot erase prior invocations`() {
        val budget = DeliveryBudget(20_000, 6_000, 26_000)
        val pending =
            DeliveryNativeModelInvocation(
                role = WorkerRole.EVIDENCE_REVIEWER,
                attempt = 0,
                model = "controlled-model",
                requestSha256 = "1".repeat(64),
                reservedInputTokens = 10_000,
                reservedOutputTokens = 1_200,
                state = "INVOKED_USAGE_UNSETTLED",
                createdAt = "2026-01-01T00:00:00Z",
            )
        DeliveryNativeWriterWorker.requireCumulativeAllowance(
            listOf(pending),
            budget,
            requestedInputTokens = 10_000,
            requestedOutputTokens = 4_800,
        )
        assertFailsWith<DeliveryGate> {
            DeliveryNativeWriterWorker.requireCumulativeAllowance(
                listOf(pending),
                budget,
                requestedInputTokens = 10_001,
                requestedOutputTokens = 0,
            )
        }
        // Each variant is refused as malformed rather than dropped from the totals: the refunded
        // state, MEASURED without measured counts, measured input of 10_001 above the 10_000
        // reserved, and a negative measured output.
        for (invalid in
            listOf(
                pending.copy(state = "UNINVOKED_REFUNDED"),
                pending.copy(state = "MEASURED"),
                pending.copy(
                    state = "MEASURED",
                    measuredInputTokens = 10_001,
                    measuredOutputTokens = 1,
                ),
                pending.copy(
                    state = "MEASURED",
                    measuredInputTokens = 1,
                    measuredOutputTokens = -1,
                ),
            )) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.requireCumulativeAllowance(
                    listOf(invalid),
                    budget,
                    requestedInputTokens = 0,
                    requestedOutputTokens = 0,
                )
            }
        }
    }

    /**
     * materialize refuses a proposed change outside the request's paths, a change whose beforeHash
     * does not match the input, and a replacement whose search text occurs more than once.
     */
    @Test
    fun `native worker refuses out-of-scope stale or ambiguous proposed source`() {
        val source =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled\ncontrolled\n"),
                content = "controlled\ncontrolled\n",
            )
        val proposed =
            DeliveryWorkerProposal(
                role = WorkerRole.BUILDER,
                summary = "Controlled refusal",
                verdict = "APPROVE",
                changes =
                    listOf(
                        DeliverySourceChange(
                            path = path,
                            beforeHash = source.beforeHash,
                            content = "controlled corrected\n",
                        ),
                    ),
            )
        // The path is switched to another app's file, which the request does not own.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal =
                    proposed.copy(
                        changes =
                            listOf(
                                proposed.changes.single().copy(
                                    path = "apps/web/src/api/hostClient.ts",
                                ),
                            ),
                    ),
                inputs = listOf(source),
            )
        }
        // A beforeHash that differs from the input's hash makes the proposal stale.
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal =
                    proposed.copy(
                        changes =
                            listOf(
                                proposed.changes.single().copy(
                                    beforeHash = "0".repeat(64),
                                ),
                            ),
                    ),
                inputs = listOf(source),
            )
        }
        // "controlled" occurs twice in the source, so the replacement is ambiguous
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal =
                    proposed.copy(
                        changes =
                            listOf(
                                DeliverySourceChange(
                                    path = path,
                                    beforeHash = source.beforeHash,
                                    content = "",
                                    replacements =
                                        listOf(
                                            DeliverySourceReplacement("controlled", "repaired"),
                                        ),
                                ),
                            ),
                    ),
                inputs = listOf(source),
            )
        }
    }

    /**
     * A reviewer-role materialization refuses source changes, and a proposal whose own role is the
     * evidence reviewer is refused when materialized as the builder, even with no changes.
     */
    @Test
    fun `independent reviewer cannot supply source changes or impersonate the builder`() {
        val source =
            DeliverySourceChange(
                path = path,
                beforeHash = "MISSING",
                content = "",
            )
        val proposal =
            DeliveryWorkerProposal(
                role = WorkerRole.EVIDENCE_REVIEWER,
                summary = "Controlled review",
                verdict = "APPROVE",
                changes = listOf(source.copy(content = "controlled fixture\n")),
            )

        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.EVIDENCE_REVIEWER,
                proposal = proposal,
                inputs = listOf(source),
            )
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal = proposal.copy(changes = emptyList()),
                inputs = listOf(source),
            )
        }
    }

    /**
     * An approved change must alter the file and hold acceptable content: unchanged or empty
     * content is refused, a new file of exactly 200_000 characters is accepted, and a NUL
     * character or 200_001 characters are refused.
     */
    @Test
    fun `unchanged empty binary and oversized source cannot become approved implementation`() {
        val source =
            DeliverySourceChange(
                path = path,
                beforeHash = deliveryHash("controlled\n"),
                content = "controlled\n",
            )
        val proposal =
            DeliveryWorkerProposal(
                WorkerRole.BUILDER,
                "Controlled refusal",
                "APPROVE",
                listOf(source),
            )
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal = proposal,
                inputs = listOf(source),
            ).applicableChanges()
        }
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal =
                    proposal.copy(
                        changes = listOf(source.copy(content = "")),
                    ),
                inputs = listOf(source),
            ).applicableChanges()
        }
        // The size and character limits are checked on a new file, so whole-file content is the
        // permitted form here.
        val missing = DeliverySourceChange(path = path, beforeHash = "MISSING", content = "")
        val accepted =
            DeliveryNativeWriterWorker.materialize(
                request = request(),
                role = WorkerRole.BUILDER,
                proposal = proposal.copy(
                    changes = listOf(missing.copy(content = "x".repeat(200_000))),
                ),
                inputs = listOf(missing),
            ).applicableChanges().single()
        assertEquals(200_000, accepted.content.length)
        for (content in listOf("controlled\u0000source", "x".repeat(200_001))) {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeWriterWorker.materialize(
                    request = request(),
                    role = WorkerRole.BUILDER,
                    proposal = proposal.copy(
                        changes = listOf(missing.copy(content = content)),
                    ),
                    inputs = listOf(missing),
                )
            }
        }
    }
}
