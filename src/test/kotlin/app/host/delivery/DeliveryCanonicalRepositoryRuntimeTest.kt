/*
 * Proves the governed delivery repository's prepare, claim, commit and recovery steps against a
 * real local Git checkout, split across two JVM processes selected by a system property. The crash
 * stage builds a feature branch and a main branch one commit ahead, then takes one run through a
 * refused and a successful preparation, a metadata repair, claim release and an approval-gated
 * commit. It writes a marker artifact and halts the process before the run records its final
 * commit. The recover stage reloads configuration and run from the fixture's store, replays the
 * commit and checks it yields the marked commit with no duplicate. Both stages must use the same
 * attempt root, and the crash stage must run first.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Runs only when the stage property is exactly crash or recover, so an ordinary test run skips the
 * whole class.
 */
@EnabledIfSystemProperty(named = "colter.delivery.repositoryProofStage", matches = "crash|recover")
class DeliveryCanonicalRepositoryRuntimeTest {
    @Test
    fun `actual canonical repository claims commit and separate process recovery preserve exact bytes`() {
        // The non-null assertion cannot fail here, because the class-level condition already
        // required this property to match.
        val stage = System.getProperty("colter.delivery.repositoryProofStage")!!
        val boundary = ColterPathBoundary()
        val root = boundary.requireOwned(
            Path.of(System.getProperty("colter.delivery.repositoryProofRoot")!!)
        )
        // Accepts only a root inside one fixed evidence directory whose name is attempt- followed
        // by two digits, such as attempt-03; anything else throws IllegalArgumentException before
        // the fixture or Git is touched.
        require(
            root.parent == Path.of(
                "/Volumes/Colter Drive/Colter/Delivery Orchestrator/Evidence/Runtime/CanonicalRepository"
            ) && root.fileName.toString().matches(Regex("attempt-[0-9]{2}"))
        )
        // Resolves where GovernedDeliveryRepository was loaded from and requires a regular jar
        // file, so the proof runs against a packaged build; the jar's bytes are hashed into the
        // marker later.
        val image = Path.of(GovernedDeliveryRepository::class.java.protectionDomain.codeSource.location.toURI())
        assertTrue(Files.isRegularFile(image) && image.fileName.toString().endsWith(".jar"))
        val f = DeliveryFixture(root)
        // Both stages repeat this in their own process, and it must precede every HostRuntime
        // service call below.
        HostRuntime.configureStandaloneDelivery(f.operational.toString(), f.repo.toString())
        if (stage == "crash") {
            // Requires a fresh root with no stored runs and no Git directory, so an attempt
            // directory cannot be reused for a second crash stage.
            require(f.store.read().runs.isEmpty() && !Files.exists(f.repo.resolve(".git")))
            val branch = "delivery/canonical-fixture-${root.fileName}"
            val sourceBranch = "delivery/canonical-source-${root.fileName}"
            git(f, "init", "-b", sourceBranch)
            git(f, "config", "user.name", "Colter Controlled Repository Proof")
            git(f, "config", "user.email", "fixture@example.invalid")
            git(f, "remote", "add", "origin", "https://code-host.example/sample-org/sample.git")
            Files.writeString(f.repo.resolve("owned.txt"), "controlled baseline\n")
            Files.writeString(f.repo.resolve("unrelated.txt"), "original unrelated bytes\n")
            val workflow = Files.createDirectories(f.repo.resolve(".github/workflows")).resolve("controlled-proof.yml")
            Files.writeString(
                workflow,
                "name: Controlled proof\non: workflow_dispatch\njobs:\n  proof:\n" +
                    "    runs-on: self-hosted\n    steps:\n      - run: true\n"
            )
            git(f, "add", "--", "owned.txt", "unrelated.txt", ".github/workflows/controlled-proof.yml")
            git(
                f,
                "commit",
                "-m",
                "Controlled local repository baseline\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>",
            )
            // The feature head holds the owned, unrelated and workflow files; main is branched
            // from it and gains one more commit, so base is exactly one commit ahead of
            // originalHead.
            val originalHead = git(f, "rev-parse", "HEAD")
            git(f, "switch", "-c", "main")
            Files.writeString(f.repo.resolve("main-only.txt"), "controlled advanced canonical baseline\n")
            git(f, "add", "--", "main-only.txt")
            git(
                f,
                "commit",
                "-m",
                "Controlled advanced canonical base\n\nCo-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>",
            )
            val base = git(f, "rev-parse", "HEAD")
            git(f, "switch", sourceBranch)
            // The checkout is back on the feature branch, so a successful preparation has to move
            // it from a different head onto base.
            assertEquals(originalHead, git(f, "rev-parse", "HEAD"))
            // Registering one exact owned input makes concurrent unowned bytes elsewhere normal, while
            // deliberately leaving `owned.txt` dirty proves preparation refuses overwritable uncertainty.
            val contract = f.contract("COL-TEST-A").copy(scopePaths = listOf("owned.txt"))
            // Requests only the COMMIT action and lists unrelated.txt as a dirty path that may
            // stay modified.
            val config = f.config().copy(
                authority = f.authority.copy(requestedActions = setOf("COMMIT")),
                authorizedWorkspaces = listOf(contract),
                preserveDirtyPaths = listOf("unrelated.txt"),
            )
            f.store.saveConfiguration(config)
            // The run targets base on a new fixture branch, and a null sourceFinalSha marks it as
            // not yet committed.
            val run = f.run().let {
                it.copy(
                    id = "canonical-repository-${root.fileName}",
                    mission = it.mission.copy(
                        contract = contract,
                        authority = config.authority,
                        sourceBaseSha = base,
                        branch = branch,
                    ),
                    sourceFinalSha = null,
                )
            }
            f.store.saveRun(run)
            Files.writeString(f.repo.resolve("unrelated.txt"), "preserved concurrent bytes\n")
            val repository = GovernedDeliveryRepository(config, f.store)
            Files.writeString(f.repo.resolve("owned.txt"), "owned dirty preparation must be refused\n")
            // Preparation is refused with STATE_CONFLICT; the checks below show branch, HEAD, the
            // registered worktree branch and both dirty files untouched, while the stored run now
            // carries a worktreeId.
            val refusal = assertFailsWith<DeliveryGate> { repository.prepare(run) }
            assertEquals(DeliveryState.STATE_CONFLICT, refusal.state)
            // Later steps must use this stored copy rather than run, because only it holds the
            // worktreeId recorded during the refusal.
            val uncertain = f.store.read().runs.single()
            assertEquals(sourceBranch, git(f, "branch", "--show-current"))
            assertEquals(originalHead, git(f, "rev-parse", "HEAD"))
            assertEquals(
                sourceBranch,
                HostRuntime.worktreeRepository.find(uncertain.worktreeId!!)?.branch,
            )
            assertEquals(
                "owned dirty preparation must be refused\n",
                Files.readString(f.repo.resolve("owned.txt")),
            )
            assertEquals("preserved concurrent bytes\n", Files.readString(f.repo.resolve("unrelated.txt")))
            // The failed command has no Git side effect, so removing only this owned input restores
            // the normal path.
            Files.writeString(f.repo.resolve("owned.txt"), "controlled baseline\n")
            // After this call the checkout sits at base on the fixture branch, main-only.txt
            // exists, and unrelated.txt keeps its concurrent bytes.
            val binding = repository.prepare(uncertain)
            assertEquals(base, git(f, "rev-parse", "HEAD"))
            assertEquals(branch, git(f, "branch", "--show-current"))
            assertEquals("controlled advanced canonical baseline\n", Files.readString(f.repo.resolve("main-only.txt")))
            assertEquals("preserved concurrent bytes\n", Files.readString(f.repo.resolve("unrelated.txt")))
            // Claim IDs are persisted on the run so that later prepare, assertStable, release and
            // commit calls receive them.
            val bound = f.store.read().runs.single().copy(
                claimIds = binding.claimIds,
            )
            f.store.saveRun(bound)
            // Rewind the registered worktree identity to the original feature branch so the recorded
            // metadata no longer matches the switched checkout.
            HostRuntime.worktreeRepository.recordIdentity(
                binding.worktreeId, sourceBranch, originalHead, originalHead,
            )
            // A canonical fetch is refused with STATE_CONFLICT and leaves the rewound metadata in
            // place, as the branch still reading sourceBranch shows.
            val stableRejected = assertFailsWith<DeliveryGate> { repository.fetchCanonicalMain(base) }
            assertEquals(DeliveryState.STATE_CONFLICT, stableRejected.state)
            assertEquals(sourceBranch, HostRuntime.worktreeRepository.find(binding.worktreeId)?.branch)
            // This simulates an already-mutated managed checkout carrying no other dirty path: exact,
            // persisted ownership of both old and new identities lets one retry repair only metadata.
            assertEquals(binding, repository.prepare(bound))
            assertEquals(branch, HostRuntime.worktreeRepository.find(binding.worktreeId)?.branch)
            assertEquals(base, git(f, "rev-parse", "HEAD"))
            // Exactly one active claim after the repair shows that retrying preparation did not
            // add a second claim.
            assertEquals(
                1,
                HostRuntime.scopeClaimService.listForWorktree(binding.worktreeId)
                    .count { it.status == ScopeClaimStatusDto.ACTIVE },
            )
            // After release no claim is active, yet commit later leaves the run with non-empty
            // claim IDs that differ from the binding's.
            repository.assertStable(bound)
            repository.release(bound)
            assertEquals(
                0,
                HostRuntime.scopeClaimService.listForWorktree(binding.worktreeId)
                    .count { it.status == ScopeClaimStatusDto.ACTIVE },
            )
            // Preserve two formatted hunks in the same owned path plus a concurrent unrelated path.
            Files.writeString(f.repo.resolve("owned.txt"), "controlled tested candidate bytes\n")
            // Captures only the scope paths while owned.txt holds the candidate bytes; the
            // artifact path embeds the same hash that is recorded as preparedSourceSnapshotSha.
            val visibleSnapshot = DeliverySourceSnapshot.capture(
                f.repo, contract.scopePaths, f.boundary,
            )
            val snapshotHash = visibleSnapshot.hash()
            f.store.saveArtifact(
                "Runs/${run.id}/source-snapshot-$snapshotHash.json",
                deliveryJson.encodeToString(DeliverySourceSnapshot.serializer(), visibleSnapshot),
            )
            // The receipt's fixtureDigest is the hash of this string and its sourceSnapshotSha
            // equals the snapshot hash, tying the passing test result to the frozen bytes.
            val syntheticTestFixture =
                "CONTROLLED_SYNTHETIC_COMMIT_GATE_INPUT_ONLY"
            val testArtifact = f.store.saveArtifact(
                "Artifacts/${run.id}/synthetic-gate-input.txt", syntheticTestFixture,
            )
            val tested = bound.copy(
                step = DeliveryStep.COMMIT,
                changedPaths = listOf("owned.txt"),
                preparedSourceSnapshotSha = snapshotHash,
                mutable = true,
                testReceipts = listOf(
                    DeliveryTestReceipt(
                        listOf("CONTROLLED_GATE_INPUT"), 0, testArtifact.toString(),
                        fixtureDigest = deliveryHash(syntheticTestFixture),
                        sourceSnapshotSha = snapshotHash, observedAt = deliveryNow(),
                    ),
                ),
                testsPassed = true,
            )
            // A run with mutable false is rejected with IllegalArgumentException; this happens
            // before the tested run is saved.
            assertFailsWith<IllegalArgumentException> { repository.commit(tested.copy(mutable = false)) }
            f.store.saveRun(tested)
            // Each owned hunk is formatted and staged, then the live working bytes gain a second hunk.
            // Production commit must add the frozen source snapshot rather than the working tree.
            git(f, "add", "--", "owned.txt")
            Files.writeString(
                f.repo.resolve("owned.txt"),
                "controlled tested candidate bytes\npreserved concurrent same-file bytes\n",
            )
            // The first commit attempt stops with BLOCKED_HUMAN and leaves exactly one decision in
            // the store, which single() relies on.
            val requested = assertFailsWith<DeliveryGate> { repository.commit(tested) }
            assertEquals(DeliveryState.BLOCKED_HUMAN, requested.state)
            val commitDecision = f.store.read().decisions.single()
            // The resolver returns the configured operator, so the approval comes from the same
            // identity named in the authority.
            HumanDecisionQueue(
                f.store, HostRuntime.approvalService, config.authority,
                operatorResolver = { config.authority.operatorId },
            ).decide(commitDecision.id, "APPROVE_EXACT_GIT_ACTION")
            // With the approval in place, commit returns the new SHA, marks the decision consumed
            // by this run and records it in appliedDecisionIds.
            val commit = repository.commit(tested)
            assertEquals(tested.id, f.store.read().decisions.single().consumedBy)
            assertEquals(setOf(commitDecision.id), f.store.read().runs.single().appliedDecisionIds)
            val promotionInput = tested.copy(sourceFinalSha = commit)
            // The workflow snapshot must report base and the new commit, and its workflow blob
            // must equal the Git object ID of that path at the commit.
            val promotion = repository.workflowSnapshot(promotionInput)
            assertEquals(base, promotion.baseSha)
            assertEquals(commit, promotion.sourceSha)
            assertEquals(
                git(f, "rev-parse", "$commit:.github/workflows/controlled-proof.yml"),
                promotion.blobs.getValue(".github/workflows/controlled-proof.yml"),
            )
            val afterCommit = f.store.read().runs.single()
            // The crash still occurs before durable sourceFinalSha persistence by design; commit
            // completion may safely persist only the additive claim transfer.
            assertEquals(null, afterCommit.sourceFinalSha)
            assertTrue(afterCommit.claimIds.isNotEmpty() && afterCommit.claimIds != binding.claimIds)
            // The helper trims output, so no trailing newline is expected; the commit holds the
            // snapshot bytes, while the later same-file line remains only in the working file.
            assertEquals("controlled tested candidate bytes", git(f, "show", "$commit:owned.txt"))
            assertEquals("preserved concurrent bytes\n", Files.readString(f.repo.resolve("unrelated.txt")))
            assertEquals(
                "controlled tested candidate bytes\npreserved concurrent same-file bytes\n",
                Files.readString(f.repo.resolve("owned.txt")),
            )
            // Exactly one commit sits between base and HEAD.
            assertEquals("1", git(f, "rev-list", "--count", "$base..HEAD"))
            // The recover stage reads only commit and base from this marker; the remaining entries
            // are recorded as evidence.
            f.store.saveArtifact(
                "Artifacts/after-commit-before-run-completion.json",
                deliveryJson.encodeToString(
                    MapSerializer(String.serializer(), String.serializer()),
                    mapOf(
                        "proofKind" to "CONTROLLED_LOCAL_REPOSITORY_MECHANICS",
                        "syntheticCommitGateInputs" to "true",
                        "liveProductAcceptance" to "false",
                        "commit" to commit,
                        "base" to base,
                        "branch" to branch,
                        "originalFeatureHead" to originalHead,
                        "originalFeatureBranch" to sourceBranch,
                        "canonicalBasePreparationFromDifferentFeatureHead" to "true",
                        "refusedPreparationPreservesActualRegisteredBranch" to "true",
                        "readOnlyMaintenanceCannotRepairPreparationMetadata" to "true",
                        "exactOwnedPreparationRepairsPostSwitchMetadata" to "true",
                        "claimIds" to afterCommit.claimIds.joinToString(","),
                        "sourceFinalShaPersisted" to "false",
                        "modelInvocations" to "0",
                        "liveEgress" to "none",
                        "commitFromFrozenIndex" to "true",
                        "sameFileWorkingHunksPreserved" to "true",
                        "exactGitActionApprovalConsumed" to "true",
                        "syntheticOperatorDecision" to "true",
                        "runtimeImageHash" to deliveryHash(Files.readAllBytes(image)),
                    ),
                ),
            )
            // Halting ends the JVM at once, without shutdown hooks or test reporting, so the
            // stored run still lacks sourceFinalSha when the recover stage starts.
            Runtime.getRuntime().halt(76)
        }
        // Only the recover stage reaches this point, because the crash branch never returns from
        // halt.
        val config = f.store.loadConfiguration()
        val prior = f.store.read().runs.single()
        assertEquals(null, prior.sourceFinalSha)
        val marker = deliveryJson.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            f.store.readArtifact("Artifacts/after-commit-before-run-completion.json"),
        )
        val repository = GovernedDeliveryRepository(config, f.store)
        // Replaying commit on the stored run must return the marked SHA without raising a new
        // human block.
        val recovered = repository.commit(prior)
        assertEquals(marker.getValue("commit"), recovered)
        // Replaying the commit step must return the already-linked commit without creating a duplicate.
        assertEquals(recovered, repository.commit(prior))
        // The decision list still holds one entry, consumed by this run and applied once.
        assertEquals(prior.id, f.store.read().decisions.single().consumedBy)
        assertEquals(
            setOf(f.store.read().decisions.single().id),
            f.store.read().runs.single().appliedDecisionIds,
        )
        assertEquals(
            marker.getValue("base"), repository.workflowSnapshot(
                prior.copy(sourceFinalSha = recovered),
            ).baseSha,
        )
        // Still exactly one commit above base, so neither recovery call created a duplicate.
        assertEquals(
            "1", git(
                f, "rev-list", "--count",
                "${prior.mission.sourceBaseSha}..HEAD",
            ),
        )
        assertEquals("controlled tested candidate bytes", git(f, "show", "$recovered:owned.txt"))
        assertEquals("preserved concurrent bytes\n", Files.readString(f.repo.resolve("unrelated.txt")))
        assertEquals(
            "controlled tested candidate bytes\npreserved concurrent same-file bytes\n",
            Files.readString(f.repo.resolve("owned.txt")),
        )
        // unrelated.txt still shows in porcelain status, so it was never committed or reset.
        assertTrue(git(f, "status", "--porcelain").contains("unrelated.txt"))
        repository.release(prior)
        assertEquals(
            0,
            HostRuntime.scopeClaimService.listForWorktree(prior.worktreeId!!).count {
                it.status == ScopeClaimStatusDto.ACTIVE
            },
        )
        // Record the recovered commit on the run and write the recovery witness.
        f.store.saveRun(
            prior.copy(
                status = DeliveryState.IMPLEMENTED_NOT_PROVEN,
                updatedAt = deliveryNow(),
                sourceFinalSha = recovered,
                claimIds = emptyList(),
            ),
        )
        f.store.saveArtifact(
            "Artifacts/recovered-canonical-repository.json",
            deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf(
                    "proofKind" to "CONTROLLED_LOCAL_REPOSITORY_MECHANICS",
                    "commit" to recovered,
                    "duplicateCommit" to "false",
                    "unrelatedBytesPreserved" to "true",
                    "activeClaims" to "0",
                    "modelInvocations" to "0",
                    "liveEgress" to "none",
                    "liveProductAcceptance" to "false",
                    "syntheticCommitGateInputs" to "true",
                    "commitFromFrozenIndex" to "true",
                    "sameFileWorkingHunksPreserved" to "true",
                    "exactGitActionApprovalConsumed" to "true",
                    "syntheticOperatorDecision" to "true",
                ),
            ),
        )
    }

    /**
     * Runs Git in the fixture repository through the host shell boundary, fails the test unless
     * the result is Ok with exit code 0 (reporting redacted stderr), and returns trimmed stdout,
     * or an empty string when there is none; trimming lets rev-parse output be compared directly
     * with stored SHAs.
     */
    private fun git(
        f: DeliveryFixture,
        vararg arguments: String,
    ): String {
        val result = HostRuntime.shellBoundary.runGit(f.repo.toFile(), *arguments)
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
        assertEquals(0, result.value.exitCode, result.value.stderrRedacted)
        return result.value.stdoutRedacted.orEmpty().trim()
    }
}
