/*
 * Tests how DeliveryTestSandbox decides which compiled source baseline and frozen test image a
 * delivery run may rely on, and expects it to refuse anything it cannot match exactly. Helpers
 * write a live repository, a publication-candidate archive with its manifest, an authority request
 * and binding, and per-run handoff records into the fixture store, then return the run and a
 * platform whose sourceOrigin points at the archive. Each test either passes that chain unchanged
 * to requireBaselineSource, freezeReadOnlyContext, bindInputPlatform, retainedInputPlatform or
 * recoverSharedInputPlatform, or first alters one link. It then checks that the call succeeds or
 * fails with the expected DeliveryGate state or IllegalArgumentException, and that stored evidence
 * bytes stay unchanged. The sandbox is rebuilt for every call, so all state carried between calls
 * lives in the fixture store and the files on disk.
 */
package app.host.delivery

import app.host.session.GitService
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Every test gets a fresh temporary directory, so artifacts written by one test never reach
 * another.
 */
class DeliveryBaselineSourceTest {
    /**
     * JUnit injects this before each test runs, which is why the fixture and configuration below
     * are lazy: creating them at construction would read the field before it is set.
     */
    @TempDir lateinit var temporary: Path

    private val fixture: DeliveryFixture by lazy { DeliveryFixture(temporary) }
    /**
     * Lies under the first compiled source root listed in platform(); the scoped-overlay test
     * makes it the only writable path.
     */
    private val host = "services/host/src/main/kotlin/app/host/fixture/Owned.kt"
    /**
     * Lies under the second compiled source root; most tests use it as read-only reference context
     * or as the unscoped dependency whose drift must be caught.
     */
    private val shared = "shared/domain/src/commonMain/kotlin/app/shared/domain/Base.kt"
    /**
     * The Trello and GitHub account names match the ones the runtime binding in handedOff records,
     * so the authority chain lines up unless a test changes it.
     */
    private val config: DeliveryConfiguration by lazy {
        fixture.config().copy(
            trelloAccount = "controlled-trello",
            githubAccount = "controlled-github"
        )
    }

    /**
     * Builds a new sandbox on the shared store and boundary for every call. When two calls agree,
     * the result therefore came from stored artifacts and not from state held in a sandbox object.
     */
    private fun sandbox(): DeliveryTestSandbox =
        DeliveryTestSandbox(config, fixture.store, fixture.boundary)

    /**
     * Writes identical text into both catalogued sources and records the hash of each file's
     * bytes, so the catalogue matches the live repository when a test starts. The schema version
     * here is 2; the legacy test shows that version 1 is refused.
     */
    private fun platform(): DeliveryTestPlatform {
        val sources = listOf(host, shared).associateWith { relative ->
            val file = fixture.boundary.sourcePath(fixture.repo, relative)
            Files.createDirectories(file.parent)
            Files.writeString(file, "controlled original source\n")
            // Both entries hash the same bytes, so both paths get equal hashes; the
            // legacy-snapshot test relies on this hash matching deliveryHash of the same text
            // given as a string.
            deliveryHash(Files.readAllBytes(file))
        }
        return DeliveryTestPlatform(
            2,
            System.getProperty("java.home"),
            emptyList(),
            emptyList(),
            emptyList(),
            "controlled-plugin",
            "controlled-main",
            emptyMap(),
            sources,
            listOf("services/host/src/main/kotlin", "shared/domain/src/commonMain/kotlin")
        )
    }

    /**
     * Builds the full authorised handoff chain for one attempt directory and returns the run
     * together with a platform whose sourceOrigin names the archived sources. Every link written
     * here is one that a later test substitutes or deletes.
     */
    private fun handedOff(
        platform: DeliveryTestPlatform,
        attempt: String = "attempt-900"
    ): Pair<DeliveryRun, DeliveryTestPlatform> {
        // The repository and worktree ids are set here because the checkout handoff below copies
        // them with checkNotNull and fails if they are null.
        val run = fixture.run().copy(
            repositoryId = "controlled-repository",
            worktreeId = "controlled-worktree"
        )
        // The archive root is keyed by attempt, so the named-attempt test gets its own directory
        // and sourceRoot.
        val source = Files.createDirectories(
            fixture.store.root.resolve("Artifacts/PublicationCandidate/$attempt/source")
        )
        // Copies exactly the catalogued files and nothing else. The archive therefore matches
        // sourceHashes, and adding one extra file to it, as the archive test does, is enough to
        // cause a conflict.
        platform.sourceHashes.keys.forEach { relative ->
            val target = source.resolve(relative)
            Files.createDirectories(target.parent)
            Files.copy(fixture.repo.resolve(relative), target)
        }
        // The hash of these manifest bytes becomes origin.manifestHash, and its tree value equals
        // the origin's treeSha; substituting either is expected to be refused.
        val manifest = fixture.store.saveArtifact(
            "Artifacts/PublicationCandidate/$attempt/manifest.json",
            deliveryJson.encodeToString(
                mapOf(
                    "repository" to config.repositoryName,
                    "baseSha" to run.mission.sourceBaseSha,
                    "tree" to "b".repeat(40)
                )
            )
        )
        // This text is hashed into the authority request and also saved at the request's
        // authorisationRef, so overwriting that artifact breaks the match between stored bytes and
        // the recorded hash.
        val mandate = "CONTROLLED_COMPILATION_ORIGIN_NOT_GENUINE_HANDOFF"
        // The request carries the operator id, a hash of the configured authority, the mandate
        // reference and hash, two account names, and the two permissions listed last.
        val authority = DeliveryRuntimeAuthorityRequest(
            config.authority.operatorId,
            DeliveryRuntimeAuthority.authorityHash(config.authority),
            "Artifacts/Authority/controlled-owner.txt",
            deliveryHash(mandate),
            "controlled-trello-account",
            "controlled-github-account",
            setOf("github.pull_requests.create", "trello.cards.update")
        )
        // The mandate is saved only after the request has hashed it, at the exact reference the
        // request names.
        fixture.store.saveArtifact(authority.authorisationRef, mandate)
        // The binding's second field is the hash of the serialised request. The same value is
        // written into the checkout handoff and the per-run worktree handoff, which ties all three
        // records to one request.
        val binding = DeliveryRuntimeAuthorityBinding(
            authority,
            deliveryHash(deliveryJson.encodeToString(DeliveryRuntimeAuthorityRequest.serializer(), authority)),
            config.authority.tenantId,
            config.authority.actorId,
            "controlled-trello",
            "controlled-github",
            deliveryNow()
        )
        // Stored at a fixed authority path, so every run in the store shares this one binding.
        fixture.store.saveArtifact(
            "Artifacts/Authority/native-runtime-binding.json",
            deliveryJson.encodeToString(binding)
        )
        // Records the repository, the run's repository and worktree ids, the worktree path and the
        // request hash. Running with a different worktreeId no longer matches this record.
        fixture.store.saveArtifact(
            "Artifacts/Authority/checkout-handoff.json",
            deliveryJson.encodeToString(
                mapOf(
                    "repository" to config.repositoryName,
                    "repositoryId" to checkNotNull(run.repositoryId),
                    "worktreeId" to checkNotNull(run.worktreeId),
                    "worktree" to config.repositoryPath,
                    "authorityRequestHash" to binding.requestHash
                )
            )
        )
        // The per-run handoff uses the same request hash. Deleting it, as two tests do, removes
        // the run's claim to the immutable origin and sends checks back to the live repository.
        fixture.store.saveArtifact(
            "Runs/${run.id}/worktree-handoff.json",
            deliveryJson.encodeToString(
                GitService.GitDeliveryHandoff(
                    "feat/controlled-existing",
                    "a".repeat(40),
                    "c".repeat(64),
                    binding.requestHash,
                    emptyMap()
                )
            )
        )
        // Only sourceOrigin is added to the given platform, so sourceHashes still describe the
        // files just copied into the archive.
        return run to platform.copy(
            sourceOrigin = DeliveryCompilationSourceOrigin(
                sourceRoot = source.toString(),
                sourceBaseSha = run.mission.sourceBaseSha,
                treeSha = "b".repeat(40),
                manifestHash = deliveryHash(Files.readAllBytes(manifest))
            )
        )
    }

    /**
     * Adds a frozen test image to the handed-off setup. It writes a jar, a platform manifest
     * naming that jar, and a per-run freeze record, then returns the run, the platform and the
     * freeze fields so tests can alter one of them at a time.
     */
    private fun retainedPlatform(): Triple<DeliveryRun, DeliveryTestPlatform, Map<String, String>> {
        val (run, source) = handedOff(platform())
        val image = "CONTROLLED_ORIGINAL_COMPILED_IMAGE_NOT_EXECUTED"
        // The content hash of the image bytes names the image directory and the jar, and is
        // recorded against the jar path in the artifacts map; rewriting the jar later breaks that
        // hash.
        val frozenHash = deliveryHash(image)
        // Resolving manifest.json and taking its parent gives the directory in which the manifest
        // is saved below, so the jar sits in a jars folder next to that manifest.
        val retainedImage = fixture.store.root
            .resolve("Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$frozenHash/manifest.json")
            .parent
            .resolve("jars/$frozenHash-controlled.jar")
        Files.createDirectories(retainedImage.parent)
        Files.writeString(retainedImage, image)
        // The plugin and main artifacts both point at the same jar, so the one hash in artifacts
        // covers both.
        val original = source.copy(
            pluginArtifact = retainedImage.toString(),
            mainArtifact = retainedImage.toString(),
            artifacts = mapOf(retainedImage.toString() to frozenHash)
        )
        // The manifest is keyed by base commit and image hash. It is a different path from
        // sandbox().platformRelative(run), which the substitution test uses as a rejected value.
        val foreignPlatform = "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/" +
            "$frozenHash/manifest.json"
        fixture.store.saveArtifact(
            foreignPlatform,
            deliveryJson.encodeToString(DeliveryTestPlatform.serializer(), original)
        )
        // These five fields make up the freeze record. The substitution test changes each one in
        // turn, and the reuse test expects bindInputPlatform to write the same artifact hash and
        // the same two flag values.
        val binding = mapOf(
            "sourceBaseSha" to run.mission.sourceBaseSha,
            "runtimeArtifactHash" to frozenHash,
            "platformManifest" to foreignPlatform,
            "preGenerationOnly" to "true",
            "runtimeGradleExecution" to "none"
        )
        // The freeze record sits under the run id, so runs copied with new ids start with no
        // record of their own.
        fixture.store.saveArtifact(
            "Artifacts/${run.id}/trusted-platform-freeze.json",
            deliveryJson.encodeToString(binding)
        )
        return Triple(run, original, binding)
    }

    @Test
    fun new_diagnostic_runtime_verifies_the_original_frozen_image_without_creating_a_replacement_platform() {
        // The destructuring keeps only the run and the platform; this test does not need the
        // freeze fields.
        val (run, original) = retainedPlatform()
        // Only the shared path is retained as reference context, so the frozen context should
        // contain exactly one file.
        val retainedSource = mapOf(shared to original.sourceHashes.getValue(shared))
        val context = sandbox().freezeReadOnlyContext(run, original, retainedSource)
        val originalReference = "Runs/${run.id}/read-only-context.json"
        val contextEvidence = fixture.store.readArtifact(originalReference)

        // Nothing has been written at platformRelative(run), so asking for a new platform is
        // expected to fail with BLOCKED_INTERNAL instead of building a replacement, while the
        // retained image is still returned from the freeze record.
        val gate = assertFailsWith<DeliveryGate> { sandbox().platform(run) }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
        assertEquals(original, sandbox().retainedInputPlatform(run))
        assertEquals(
            context,
            sandbox().freezeReadOnlyContext(run, sandbox().retainedInputPlatform(run), retainedSource)
        )
        // A second freeze over the retained platform must return an equal context and leave the
        // stored evidence byte-identical.
        assertEquals(contextEvidence, fixture.store.readArtifact(originalReference))
        assertFalse(fixture.store.artifactExists(sandbox().platformRelative(run)))
    }

    @Test
    fun retained_diagnostic_rejects_substituted_base_image_reference_metadata_or_artifact_bytes() {
        val (run, original, binding) = retainedPlatform()
        val reference = "Artifacts/${run.id}/trusted-platform-freeze.json"
        // Each altered map differs from the valid record in exactly one field, so each failure can
        // be traced to that field alone.
        listOf(
            binding + ("sourceBaseSha" to "d".repeat(40)),
            binding + ("preGenerationOnly" to "false"),
            binding + ("runtimeGradleExecution" to "executed"),
            binding + ("runtimeArtifactHash" to "d".repeat(64)),
            binding + ("platformManifest" to sandbox().platformRelative(run))
        ).forEach { altered ->
            fixture.store.saveArtifact(reference, deliveryJson.encodeToString(altered))
            // Each altered record is saved over the same reference before the call, so the sandbox
            // reads it from the store.
            assertFailsWith<IllegalArgumentException> { sandbox().retainedInputPlatform(run) }
        }
        // After the valid record is restored, only the jar bytes change; their hash no longer
        // equals runtimeArtifactHash, so the lookup is expected to fail again.
        fixture.store.saveArtifact(reference, deliveryJson.encodeToString(binding))
        Files.writeString(Path.of(original.mainArtifact), "CHANGED_CONTROLLED_IMAGE")
        assertFailsWith<IllegalArgumentException> { sandbox().retainedInputPlatform(run) }
    }

    @Test
    fun reused_global_platform_records_an_original_immutable_binding_for_each_new_run() {
        val (initialRun, platform) = retainedPlatform()
        // completedAt is cleared on both copies, and the new ids mean neither has a freeze record
        // yet, so the first bind call creates one for each.
        val firstRun = initialRun.copy(id = "run-first-reuse", completedAt = null)
        val secondRun = firstRun.copy(id = "run-second-reuse")
        // The path is rebuilt from the base commit and the main jar's recorded hash, which gives
        // the same manifest path that retainedPlatform wrote.
        val platformReference = "Artifacts/TestPlatform/${firstRun.mission.sourceBaseSha}/" +
            "${platform.artifacts.getValue(platform.mainArtifact)}/manifest.json"
        val platformManifest = fixture.store.readArtifact(platformReference)

        listOf(firstRun, secondRun).forEach { run ->
            val binding = "Artifacts/${run.id}/trusted-platform-freeze.json"
            sandbox().bindInputPlatform(run, Path.of(platform.mainArtifact), platform)
            val original = fixture.store.readArtifact(binding)
            // Binding a second time must leave the first record byte-for-byte unchanged, which
            // shows that an existing record is not rewritten.
            sandbox().bindInputPlatform(run, Path.of(platform.mainArtifact), platform)
            assertEquals(original, fixture.store.readArtifact(binding))

            val evidence = deliveryJson.decodeFromString<Map<String, String>>(original)
            assertEquals(
                platform.artifacts.getValue(platform.mainArtifact),
                evidence["runtimeArtifactHash"]
            )
            assertEquals("true", evidence["preGenerationOnly"])
            assertEquals("none", evidence["runtimeGradleExecution"])
        }
        // Binding two runs must not touch the global manifest they share.
        assertEquals(platformManifest, fixture.store.readArtifact(platformReference))
    }

    @Test
    fun preparation_refuses_late_backfill_substituted_image_or_rewritten_original_binding() {
        val (template, platform, original) = retainedPlatform()
        // The new id starts with no freeze record, so each refusal below must also leave none
        // behind.
        val run = template.copy(id = "run-new-binding", completedAt = null)
        // These bytes differ from the frozen jar, so their hash cannot match the platform's
        // recorded artifact hash.
        val foreignJar = Files.writeString(
            fixture.operational.resolve("foreign.jar"),
            "CONTROLLED_FOREIGN_IMAGE"
        )

        assertFailsWith<IllegalArgumentException> {
            sandbox().bindInputPlatform(run, foreignJar, platform)
        }
        // The same bind is expected to fail when the run's step is ARCHITECT.
        assertFailsWith<IllegalArgumentException> {
            sandbox().bindInputPlatform(
                run.copy(step = DeliveryStep.ARCHITECT),
                Path.of(platform.mainArtifact),
                platform
            )
        }
        // With a baseline-source record already present for the run, even an empty JSON array,
        // binding is expected to be refused.
        fixture.store.saveArtifact("Runs/${run.id}/baseline-source.json", "[]")
        assertFailsWith<IllegalArgumentException> {
            sandbox().bindInputPlatform(run, Path.of(platform.mainArtifact), platform)
        }
        // None of the three refusals may leave a freeze record behind.
        assertFalse(
            fixture.store.artifactExists("Artifacts/${run.id}/trusted-platform-freeze.json")
        )

        // A record already in place whose artifact hash differs from the platform's makes the bind
        // fail instead of overwriting it.
        fixture.store.saveArtifact(
            "Artifacts/${run.id}/trusted-platform-freeze.json",
            deliveryJson.encodeToString(
                original + ("runtimeArtifactHash" to "e".repeat(64))
            )
        )
        assertFailsWith<IllegalArgumentException> {
            sandbox().bindInputPlatform(run, Path.of(platform.mainArtifact), platform)
        }
    }

    @Test
    fun historical_shared_preparation_recovers_with_explicit_provenance_and_never_fabricates_an_original_binding() {
        // The current run has container history but no freeze record of its own, while its peer
        // has both.
        val preparation = sharedPreparation()
        // Snapshots of the store's run state and the peer's freeze record, taken so the test can
        // show that recovery changes neither.
        val snapshotBefore = fixture.store.read()
        val peerBindingBefore = fixture.store.readArtifact(
            "Artifacts/${preparation.peer.id}/trusted-platform-freeze.json"
        )
        // Without its own freeze record the current run is blocked internally, not sent through
        // recovery automatically.
        val blocked = assertFailsWith<DeliveryGate> {
            sandbox().retainedInputPlatform(preparation.run)
        }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, blocked.state)

        // The current worker's start instant comes after every timestamped record in the current
        // run's history.
        val currentStart = preparation.starts.getValue("current-worker")
        assertEquals(
            preparation.platform,
            sandbox().recoverSharedInputPlatform(
                preparation.run,
                currentStart,
                preparation.starts::get
            )
        )
        val recoveryReference = "Artifacts/${preparation.run.id}/trusted-platform-recovery.json"
        // Kept so the second recovery can be shown to leave this evidence unchanged.
        val firstRecovery = fixture.store.readArtifact(recoveryReference)
        assertEquals(
            preparation.platform,
            sandbox().recoverSharedInputPlatform(
                preparation.run,
                currentStart,
                preparation.starts::get
            )
        )
        // Once the recovery record exists, the retained lookup succeeds for the run even though it
        // still has no freeze record.
        assertEquals(preparation.platform, sandbox().retainedInputPlatform(preparation.run))
        assertEquals(firstRecovery, fixture.store.readArtifact(recoveryReference))
        assertFalse(
            fixture.store.artifactExists("Artifacts/${preparation.run.id}/trusted-platform-freeze.json")
        )
        assertEquals(
            peerBindingBefore,
            fixture.store.readArtifact("Artifacts/${preparation.peer.id}/trusted-platform-freeze.json")
        )
        // Recovery must not change any run state, and its evidence must state that the run's own
        // binding was missing instead of creating one.
        assertEquals(snapshotBefore, fixture.store.read())
        assertTrue("ORIGINAL_RUN_BINDING_MISSING" in firstRecovery)
    }

    @Test
    fun shared_preparation_rejects_foreign_native_parent_unknown_history_and_incomplete_handoff() {
        val preparation = sharedPreparation()
        val currentStart = preparation.starts.getValue("current-worker")
        // The peer's ownership record uses the peer's operation key from sharedPreparation.
        val peerOwnershipReference =
            "Artifacts/${preparation.peer.id}/container-ownership-${"e".repeat(32)}.json"
        // The record is decoded from the prepared history, so only processId differs once it is
        // saved back; the original value was 456.
        val peerOwnership = deliveryJson.decodeFromString<
            DeliveryIsolatedExecutor.DeliveryIsolatedOwnership
        >(preparation.peerHistory.getValue(peerOwnershipReference.substringAfterLast('/')))
        fixture.store.saveArtifact(
            peerOwnershipReference,
            deliveryJson.encodeToString(
                peerOwnership.copy(processId = 999L)
            )
        )
        // A peer whose ownership record names a different process is expected to be refused as a
        // source for recovery.
        assertFailsWith<IllegalArgumentException> {
            sandbox().recoverSharedInputPlatform(preparation.run, currentStart, preparation.starts::get)
        }
        // The original ownership bytes are restored so that the next refusal comes only from the
        // unknown record.
        fixture.store.saveArtifact(
            peerOwnershipReference,
            preparation.peerHistory.getValue(peerOwnershipReference.substringAfterLast('/'))
        )
        val unknownReference =
            "Artifacts/${preparation.run.id}/container-execution-interrupted-${"d".repeat(32)}.json"
        fixture.store.saveArtifact(unknownReference, "{}")
        assertFailsWith<IllegalArgumentException> {
            sandbox().recoverSharedInputPlatform(preparation.run, currentStart, preparation.starts::get)
        }

        // Both files are removed: with the worktree handoff gone and the live shared source
        // changed, recovery fails with a DeliveryGate instead of an argument error.
        Files.delete(fixture.store.root.resolve(unknownReference))
        Files.delete(fixture.store.root.resolve("Runs/${preparation.run.id}/worktree-handoff.json"))
        Files.writeString(fixture.repo.resolve(shared), "unrelated live source drift\n")
        assertFailsWith<DeliveryGate> {
            sandbox().recoverSharedInputPlatform(preparation.run, currentStart, preparation.starts::get)
        }
        // None of the three refusals may leave a recovery record.
        assertFalse(
            fixture.store.artifactExists("Artifacts/${preparation.run.id}/trusted-platform-recovery.json")
        )
    }

    @Test
    fun shared_preparation_refuses_ambiguous_peers_and_changed_original_invocation_after_recovery() {
        val preparation = sharedPreparation()
        val currentStart = preparation.starts.getValue("current-worker")
        // One successful recovery first, so the retained lookup below reads a recovery record, not
        // a freeze record.
        sandbox().recoverSharedInputPlatform(preparation.run, currentStart, preparation.starts::get)
        val originalReference =
            "Artifacts/${preparation.run.id}/container-execution-${"d".repeat(32)}.json"
        val original = deliveryJson.decodeFromString<
            DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt
        >(fixture.store.readArtifact(originalReference))
        // Only the receipt's exit code changes, from 0 to 1; the retained lookup is expected to
        // check the run's invocation history again and fail.
        fixture.store.saveArtifact(
            originalReference,
            deliveryJson.encodeToString(
                original.copy(output = original.output.copy(exitCode = 1))
            )
        )
        assertFailsWith<IllegalArgumentException> { sandbox().retainedInputPlatform(preparation.run) }
        // The exact prepared bytes are restored before the ambiguity case, so that case fails for
        // its own reason.
        fixture.store.saveArtifact(
            originalReference,
            preparation.currentHistory.getValue(Path.of(originalReference).fileName.toString())
        )

        // The recovery record is deleted so that recovery runs again with a second candidate peer
        // in the store.
        Files.delete(fixture.store.root.resolve("Artifacts/${preparation.run.id}/trusted-platform-recovery.json"))
        val ambiguousPeer = preparation.peer.copy(id = "ambiguous-earlier-peer")
        fixture.store.saveRun(ambiguousPeer)
        fixture.store.saveArtifact(
            "Artifacts/${ambiguousPeer.id}/trusted-platform-freeze.json",
            fixture.store.readArtifact("Artifacts/${preparation.peer.id}/trusted-platform-freeze.json")
        )
        // The peer's history is copied with its id rewritten, so a second run with the same freeze
        // record and history exists and recovery can no longer pick one peer.
        preparation.peerHistory.forEach { (name, content) ->
            fixture.store.saveArtifact(
                "Artifacts/${ambiguousPeer.id}/$name",
                content.replace(preparation.peer.id, ambiguousPeer.id)
            )
        }
        assertFailsWith<IllegalArgumentException> {
            sandbox().recoverSharedInputPlatform(preparation.run, currentStart, preparation.starts::get)
        }
        assertFalse(
            fixture.store.artifactExists("Artifacts/${preparation.run.id}/trusted-platform-recovery.json")
        )
    }

    @Test
    fun authorised_handoff_uses_exact_immutable_compiled_sources_and_preserves_unrelated_incoming_bytes() {
        val (run, platform) = handedOff(platform())
        // The live shared file now differs from the archived one, which must not matter once the
        // run's handoff is in place.
        Files.writeString(fixture.repo.resolve(shared), "preserved unrelated incoming shared source\n")
        // An extra file next to the host source is on the live side only; the archive still holds
        // exactly the catalogued files.
        val peer = fixture.repo.resolve(host).resolveSibling("Peer.kt")
        Files.writeString(peer, "preserved unrelated peer source\n")

        // Expected to pass by checking the immutable archive, and the assertion below shows the
        // live incoming bytes are left as they were.
        sandbox().requireBaselineSource(run, platform)

        assertEquals(
            "preserved unrelated incoming shared source\n",
            Files.readString(fixture.repo.resolve(shared))
        )
    }

    @Test
    fun read_only_reference_context_freezes_compiled_bytes_without_absorbing_peer_source_or_widening_writable_scope() {
        val (run, platform) = handedOff(platform())
        // Copied before freezing, so the test can show that freezing read-only context does not
        // add the reference path to the writable scope.
        val originalScope = run.mission.contract.scopePaths.toList()
        val retainedHashes = mapOf(shared to platform.sourceHashes.getValue(shared))
        val context = sandbox().freezeReadOnlyContext(run, platform, retainedHashes)
        // Exactly one change comes back, for the shared path, with the archived text instead of
        // live text.
        assertEquals(listOf(shared), context.map(DeliverySourceChange::path))
        assertEquals("controlled original source\n", context.single().content)

        // After the live file changes, freezing again must return the same context from the
        // archive and leave the new live bytes in place.
        Files.writeString(fixture.repo.resolve(shared), "preserved live peer bytes\n")
        assertEquals(context, sandbox().freezeReadOnlyContext(run, platform, retainedHashes))
        assertEquals("preserved live peer bytes\n", Files.readString(fixture.repo.resolve(shared)))
        assertEquals(originalScope, run.mission.contract.scopePaths)
        // A run whose writable scope already contains the shared path cannot also take it as
        // read-only reference.
        assertFailsWith<IllegalArgumentException> {
            sandbox().freezeReadOnlyContext(
                run.copy(
                    mission = run.mission.copy(
                        contract = run.mission.contract.copy(scopePaths = listOf(shared))
                    )
                ),
                platform,
                retainedHashes
            )
        }
    }

    @Test
    fun read_only_context_rejects_changed_hashes_uncompiled_paths_removed_references_and_missing_origin() {
        val (run, platform) = handedOff(platform())
        val retained = mapOf(shared to platform.sourceHashes.getValue(shared))
        // The first freeze writes evidence; later calls are checked against it.
        sandbox().freezeReadOnlyContext(run, platform, retained)
        assertFailsWith<IllegalArgumentException> {
            // Every retained hash is replaced with a value that is not the archived file's hash.
            sandbox().freezeReadOnlyContext(run, platform, retained.mapValues { "d".repeat(64) })
        }

        // This path is not in the platform's source catalogue, so it cannot be frozen as compiled
        // context.
        assertFailsWith<IllegalArgumentException> {
            sandbox().freezeReadOnlyContext(
                run,
                platform,
                mapOf("shared/domain/Uncompiled.kt" to "d".repeat(64))
            )
        }

        // Asking for no references after evidence with one reference exists is expected to be a
        // STATE_CONFLICT, not an argument error.
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            assertFailsWith<DeliveryGate> { sandbox().freezeReadOnlyContext(run, platform, emptyMap()) }.state
        )
        // With no sourceOrigin there is no archive to read from, so the result is
        // BLOCKED_EXTERNAL.
        assertEquals(
            DeliveryState.BLOCKED_EXTERNAL,
            assertFailsWith<DeliveryGate> {
                sandbox().freezeReadOnlyContext(
                    run,
                    platform.copy(sourceOrigin = null),
                    retained
                )
            }.state
        )
    }

    @Test
    fun bounded_excerpts_retain_complete_source_identity_and_cannot_silently_change_their_frozen_range() {
        val (run, platform) = handedOff(platform())
        val retainedHashes = mapOf(shared to platform.sourceHashes.getValue(shared))
        // Range [1, 1] asks for the first line only.
        val retainedRanges = mapOf(shared to listOf(1, 1))
        val context = sandbox().freezeReadOnlyContext(run, platform, retainedHashes, retainedRanges)

        // The first line of "controlled original source\n" comes back without its newline, and
        // beforeHash is the hash of that excerpt.
        assertEquals("controlled original source", context.single().content)
        assertEquals(deliveryHash(context.single().content), context.single().beforeHash)
        val evidence = deliveryJson.decodeFromString<
            DeliveryReadOnlyContext
        >(fixture.store.readArtifact("Runs/${run.id}/read-only-context.json"))
        // The stored evidence still keeps the full-file hashes next to the ranges, so the excerpt
        // stays tied to the complete archived file.
        assertEquals(retainedHashes, evidence.sourceHashes)
        assertEquals(retainedRanges, evidence.lineRanges)

        // Each of these ranges differs from the frozen [1, 1] and is expected to fail against the
        // evidence already stored.
        assertFailsWith<IllegalArgumentException> {
            sandbox().freezeReadOnlyContext(
                run,
                platform,
                retainedHashes,
                mapOf(shared to listOf(1, 2))
            )
        }
        assertFailsWith<IllegalArgumentException> {
            sandbox().freezeReadOnlyContext(run, platform, retainedHashes, mapOf(shared to listOf(0, 1)))
        }
        assertFailsWith<IllegalArgumentException> {
            sandbox().freezeReadOnlyContext(run, platform, retainedHashes, mapOf(shared to listOf(1, 20_001)))
        }
    }

    @Test
    fun legacy_complete_reference_snapshots_replay_exactly_without_rewriting_evidence_or_adding_excerpts() {
        val (run, platform) = handedOff(platform())
        val retainedHashes = mapOf(shared to platform.sourceHashes.getValue(shared))
        val content = "controlled original source\n"
        assertEquals(retainedHashes.getValue(shared), deliveryHash(content))
        // Builds a context with only the four fields passed here; the JSON step below then removes
        // the range and hash keys from its encoded form.
        val legacy = DeliveryReadOnlyContext(
            runId = run.id,
            missionHash = deliveryHash(deliveryJson.encodeToString(run.mission)),
            sourceOrigin = checkNotNull(platform.sourceOrigin),
            files = listOf(
                DeliverySourceChange(
                    path = shared,
                    beforeHash = deliveryHash(content),
                    content = content
                )
            )
        )
        // Removing both keys from the encoded object gives evidence in the shape the test treats
        // as legacy.
        val encoded = deliveryJson.parseToJsonElement(deliveryJson.encodeToString(legacy))
        require(encoded is JsonObject)
        val legacyEvidence = JsonObject(
            encoded.minus(setOf("sourceHashes", "lineRanges"))
        ).toString()
        val reference = "Runs/${run.id}/read-only-context.json"
        fixture.store.saveArtifact(reference, legacyEvidence)

        // Replays the stored files exactly and must not rewrite the evidence to add the missing
        // keys.
        assertEquals(
            legacy.files,
            sandbox().freezeReadOnlyContext(run, platform, retainedHashes)
        )
        assertEquals(legacyEvidence, fixture.store.readArtifact(reference))
        // Asking for an excerpt against full-file legacy evidence is refused, and the evidence is
        // still unchanged afterwards.
        assertFailsWith<IllegalArgumentException> {
            sandbox().freezeReadOnlyContext(run, platform, retainedHashes, mapOf(shared to listOf(1, 1)))
        }
        assertEquals(legacyEvidence, fixture.store.readArtifact(reference))
    }

    @Test
    fun future_reference_excerpts_do_not_replace_historical_frozen_inputs() {
        val (run, platform) = handedOff(platform())
        val retainedHashes = mapOf(shared to platform.sourceHashes.getValue(shared))
        val original = sandbox().freezeReadOnlyContext(
            run,
            platform,
            retainedHashes,
            mapOf(shared to listOf(1, 1))
        )
        val reference = "Runs/${run.id}/read-only-context.json"
        val firstEvidence = fixture.store.readArtifact(reference)
        // The configuration now declares the range [1, 2] for this item, which differs from the
        // [1, 1] already frozen.
        val futureConfig = config.copy(
            sourceHashesByItem = mapOf(run.mission.itemId to retainedHashes),
            lineRangesByItem = mapOf(run.mission.itemId to mapOf(shared to listOf(1, 2)))
        )
        val futureSandbox = DeliveryTestSandbox(futureConfig, fixture.store, fixture.boundary)

        // The retained context must come from the stored evidence, not from the newly declared
        // range.
        assertEquals(original, futureSandbox.retainedReadOnlyContext(run, platform))
        assertEquals(firstEvidence, fixture.store.readArtifact(reference))

        val futureRun = run.copy(id = "controlled-future-input-run")
        // A new run needs its own worktree handoff to claim the archive, so the existing one is
        // copied under the new id.
        val futureHandoff = fixture.store.readArtifact("Runs/${run.id}/worktree-handoff.json")
        fixture.store.saveArtifact("Runs/${futureRun.id}/worktree-handoff.json", futureHandoff)
        // The new run gets the full archived text, and the first run's evidence stays unchanged.
        val selected = futureSandbox.freezeReadOnlyContext(futureRun, platform, retainedHashes).single()
        assertEquals("controlled original source\n", selected.content)
        assertEquals(firstEvidence, fixture.store.readArtifact(reference))
    }

    @Test
    fun retained_legacy_full_reference_inputs_stay_full_when_future_excerpts_change() {
        val (run, platform) = handedOff(platform())
        val retainedHashes = mapOf(shared to platform.sourceHashes.getValue(shared))
        val original = sandbox().freezeReadOnlyContext(run, platform, retainedHashes)
        val reference = "Runs/${run.id}/read-only-context.json"
        val encoded = deliveryJson.parseToJsonElement(fixture.store.readArtifact(reference))
        require(encoded is JsonObject)
        // The freshly written evidence is stripped to the legacy shape before the configuration
        // declares an excerpt.
        val legacyEvidence = JsonObject(encoded.minus(setOf("sourceHashes", "lineRanges"))).toString()
        fixture.store.saveArtifact(reference, legacyEvidence)
        val futureConfig = config.copy(
            sourceHashesByItem = mapOf(run.mission.itemId to retainedHashes),
            lineRangesByItem = mapOf(run.mission.itemId to mapOf(shared to listOf(1, 1)))
        )
        val futureSandbox = DeliveryTestSandbox(futureConfig, fixture.store, fixture.boundary)

        assertEquals(original, futureSandbox.retainedReadOnlyContext(run, platform))
        assertEquals(legacyEvidence, fixture.store.readArtifact(reference))
    }

    @Test
    fun retained_reference_context_rejects_missing_original_inputs_and_changed_full_source_identity() {
        val (run, platform) = handedOff(platform())
        val retainedHashes = mapOf(shared to platform.sourceHashes.getValue(shared))
        // Declaring hashes in configuration is not enough on its own; the retained lookup also
        // needs stored evidence.
        val declaredConfig = config.copy(
            sourceHashesByItem = mapOf(run.mission.itemId to retainedHashes)
        )
        val declaringSandbox = DeliveryTestSandbox(declaredConfig, fixture.store, fixture.boundary)

        assertFailsWith<IllegalArgumentException> {
            declaringSandbox.retainedReadOnlyContext(run, platform)
        }
        // The failed lookup must not create evidence as a side effect.
        assertFalse(fixture.store.artifactExists("Runs/${run.id}/read-only-context.json"))
        sandbox().freezeReadOnlyContext(run, platform, retainedHashes)

        // Evidence now exists, and the configuration declares a hash that differs from it.
        val changedHashConfig = declaredConfig.copy(
            sourceHashesByItem = mapOf(run.mission.itemId to mapOf(shared to "d".repeat(64)))
        )
        val changedHashSandbox = DeliveryTestSandbox(
            changedHashConfig,
            fixture.store,
            fixture.boundary
        )
        assertFailsWith<IllegalArgumentException> {
            changedHashSandbox.retainedReadOnlyContext(run, platform)
        }

        // A changed mission summary changes the mission hash recorded in the evidence.
        assertFailsWith<IllegalArgumentException> {
            declaringSandbox.retainedReadOnlyContext(
                run.copy(mission = run.mission.copy(summary = "changed")),
                platform
            )
        }
        // A different treeSha changes the origin that the evidence was frozen against.
        assertFailsWith<IllegalArgumentException> {
            declaringSandbox.retainedReadOnlyContext(
                run,
                platform.copy(
                    sourceOrigin = checkNotNull(platform.sourceOrigin)
                        .copy(treeSha = "e".repeat(40))
                )
            )
        }
    }

    @Test
    fun immutable_origin_without_its_exact_per_run_handoff_cannot_relax_live_baseline_checks() {
        val (run, platform) = handedOff(platform())
        // Live drift plus a missing per-run handoff means the archive cannot be used, so the drift
        // is checked and reported as STATE_CONFLICT.
        Files.writeString(fixture.repo.resolve(shared), "unrelated live source drift\n")
        Files.delete(fixture.store.root.resolve("Runs/${run.id}/worktree-handoff.json"))

        val gate = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(run, platform)
        }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun changed_archive_bytes_or_catalogue_cannot_inherit_compilation_provenance() {
        val (run, platform) = handedOff(platform())
        val origin = checkNotNull(platform.sourceOrigin)
        val source = Path.of(origin.sourceRoot)

        // Changing an archived file breaks its match with the catalogued hash.
        Files.writeString(source.resolve(shared), "changed compiled source\n")
        val changed = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(run, platform)
        }
        assertEquals(DeliveryState.STATE_CONFLICT, changed.state)

        // The live shared file was not touched in this test, so copying it back restores the
        // archived bytes exactly.
        Files.copy(fixture.repo.resolve(shared), source.resolve(shared), StandardCopyOption.REPLACE_EXISTING)
        // A file in the archive that the catalogue does not list is also expected to be a
        // conflict.
        Files.writeString(
            source.resolve(host).resolveSibling("Uncompiled.kt"),
            "uncompiled additional source\n"
        )
        val extra = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(run, platform)
        }
        assertEquals(DeliveryState.STATE_CONFLICT, extra.state)
    }

    @Test
    fun named_solo_founder_archive_retains_exact_compiled_source_provenance() {
        // A different attempt directory gives a different sourceRoot, and the same exact-match
        // rule is expected to apply to it.
        val (run, platform) = handedOff(
            platform(),
            attempt = "attempt-154-solo-founder-64f800e0"
        )
        sandbox().requireBaselineSource(run, platform)
        val origin = checkNotNull(platform.sourceOrigin)
        val source = Path.of(origin.sourceRoot)

        Files.writeString(source.resolve(shared), "changed compiled source\n")
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            assertFailsWith<DeliveryGate> {
                sandbox().requireBaselineSource(run, platform)
            }.state
        )
    }

    @Test
    fun base_manifest_identity_authority_epoch_and_worktree_cannot_be_substituted() {
        val (run, platform) = handedOff(platform())
        val origin = checkNotNull(platform.sourceOrigin)

        // Each of these four calls changes one link: the base commit, the manifest hash, the
        // worktree id, or the saved mandate bytes.
        assertFailsWith<IllegalArgumentException> {
            sandbox().requireBaselineSource(
                run,
                platform.copy(sourceOrigin = origin.copy(sourceBaseSha = "d".repeat(40)))
            )
        }
        assertFailsWith<IllegalArgumentException> {
            sandbox().requireBaselineSource(
                run,
                platform.copy(sourceOrigin = origin.copy(manifestHash = "d".repeat(64)))
            )
        }
        assertFailsWith<IllegalArgumentException> {
            sandbox().requireBaselineSource(run.copy(worktreeId = "different-worktree"), platform)
        }
        fixture.store.saveArtifact("Artifacts/Authority/controlled-owner.txt", "ALTERED_CONTROLLED_MANDATE")
        assertFailsWith<IllegalArgumentException> {
            sandbox().requireBaselineSource(run, platform)
        }
    }

    @Test
    fun unscoped_source_bytes_cannot_silently_use_an_older_compiled_baseline() {
        val platform = platform()
        // No handoff exists for this run and the platform has no origin, so the live repository is
        // checked; it still matches the catalogue at this point.
        sandbox().requireBaselineSource(fixture.run(), platform)

        Files.writeString(fixture.repo.resolve(host), "different current source\n")
        val gate = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(fixture.run(), platform)
        }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun scoped_overlay_is_admitted_but_unscoped_shared_dependency_drift_is_denied() {
        val platform = platform()
        // Only the host file is writable for this run.
        val run = fixture.run().let { base ->
            base.copy(mission = base.mission.copy(contract = base.mission.contract.copy(scopePaths = listOf(host))))
        }
        // Changing a scoped file is allowed as the run's overlay.
        Files.writeString(fixture.repo.resolve(host), "controlled candidate overlay\n")
        sandbox().requireBaselineSource(run, platform)

        // Changing the unscoped shared file is not allowed.
        Files.writeString(fixture.repo.resolve(shared), "different shared dependency\n")
        val gate = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(run, platform)
        }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun added_or_removed_unscoped_compilation_sources_require_a_new_trusted_baseline() {
        val platform = platform()
        // A new file under a compiled source root is not in the catalogue, so the check fails;
        // deleting a catalogued file fails the same way.
        val added = fixture.repo.resolve(host).resolveSibling("Added.kt")
        Files.writeString(added, "controlled added source\n")
        assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(fixture.run(), platform)
        }
        Files.delete(added)
        Files.delete(fixture.repo.resolve(shared))
        assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(fixture.run(), platform)
        }
    }

    @Test
    fun source_catalogue_never_follows_an_owned_but_out_of_repository_symlink() {
        val platform = platform()
        val outside = Files.writeString(temporary.resolve("outside.kt"), "controlled inaccessible source\n")
        // The link sits inside a compiled source root but points outside the repository, and the
        // check is expected to fail instead of reading its target.
        Files.createSymbolicLink(fixture.repo.resolve(host).resolveSibling("Linked.kt"), outside)

        assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(fixture.run(), platform)
        }
    }

    @Test
    fun compiled_credential_implementation_may_be_hashed_without_granting_worker_access_to_secrets() {
        val platform = platform()
        val secretSource = "services/host/src/main/kotlin/app/host/secrets/ControlledCredentialStore.kt"
        val source = fixture.repo.resolve(secretSource)
        Files.createDirectories(source.parent)
        Files.writeString(source, "controlled credential implementation source, not credential data\n")
        // The catalogue gains the credential source's hash so the baseline can match the live
        // bytes.
        val complete = platform.copy(
            sourceHashes = platform.sourceHashes + (secretSource to deliveryHash(Files.readAllBytes(source)))
        )

        sandbox().requireBaselineSource(fixture.run(), complete)
        // Hashing this file for the baseline does not make it reachable through the boundary,
        // which still refuses the path.
        assertFailsWith<DeliveryGate> {
            fixture.boundary.sourcePath(fixture.repo, secretSource)
        }

        // Unscoped drift in this file is caught like any other.
        Files.writeString(source, "changed unscoped implementation\n")
        val gate = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(fixture.run(), complete)
        }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun legacy_or_empty_baseline_provenance_fails_closed() {
        // Both a schema version of 1 and an empty catalogue are reported as BLOCKED_EXTERNAL.
        val platform = platform()
        val legacy = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(
                fixture.run(),
                platform.copy(schemaVersion = 1)
            )
        }
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, legacy.state)

        val empty = assertFailsWith<DeliveryGate> {
            sandbox().requireBaselineSource(
                fixture.run(),
                platform.copy(sourceHashes = emptyMap())
            )
        }
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, empty.state)
    }

    @Test
    fun legacy_bundled_manifest_is_rejected_before_importing_artifacts() {
        // The bundle manifest is written with schema version 1.
        val legacy = platform().copy(schemaVersion = 1)
        val bundle = Files.createDirectories(fixture.repo.resolve("controlled-bundle"))
        Files.writeString(
            bundle.resolve("manifest.json"),
            deliveryJson.encodeToString(legacy)
        )

        val gate = assertFailsWith<DeliveryGate> {
            // The jar path does not exist; the test expects rejection before any artifact would be
            // read or imported.
            sandbox().freezeBundledPlatform(
                fixture.run(),
                bundle,
                fixture.repo.resolve("never-used.jar")
            )
        }
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, gate.state)
        // Refusal must leave nothing at the run's platform path.
        assertFalse(fixture.store.artifactExists(sandbox().platformRelative(fixture.run())))
    }

    /**
     * Holds the two-run recovery scenario: the current run, its peer, the platform they share,
     * each run's container history by file name, and each worker's start instant.
     */
    private data class SharedPreparation(
        val run: DeliveryRun,
        val peer: DeliveryRun,
        val platform: DeliveryTestPlatform,
        val currentHistory: Map<String, String>,
        val peerHistory: Map<String, String>,
        val starts: Map<String, Instant>
    )

    /**
     * The template run keeps its id as the peer, so the peer owns the freeze record and handoff
     * from retainedPlatform. A second run with a new id gets the same handoff and its own
     * container history but no freeze record.
     */
    private fun sharedPreparation(): SharedPreparation {
        val (template, original, retainedEvidence) = retainedPlatform()
        /**
         * The platform now lists the main jar as an input artifact and replaces the manifest that
         * the freeze record points at.
         */
        val platform = original.copy(inputArtifacts = listOf(original.mainArtifact))
        fixture.store.saveArtifact(
            checkNotNull(retainedEvidence["platformManifest"]),
            deliveryJson.encodeToString(DeliveryTestPlatform.serializer(), platform)
        )
        /**
         * Adds runtimeArtifact, the jar path, to the peer's freeze record.
         */
        fixture.store.saveArtifact(
            "Artifacts/${template.id}/trusted-platform-freeze.json",
            deliveryJson.encodeToString(retainedEvidence + ("runtimeArtifact" to original.mainArtifact))
        )

        /**
         * One reservation is shared; the reservation keys, not this value, link each run to an
         * entry in starts.
         */
        val reservation = DeliveryInvocationReservation(
            model = "fixture-model",
            estimatedInputTokens = 1_000,
            reservedOutputTokens = 500,
            usageState = DeliveryInvocationUsageState.MEASURED
        )
        /**
         * The peer keeps the template id and the earlier creation time.
         */
        val peer = template.copy(
            createdAt = "2026-01-01T00:00:00Z",
            reservations = mapOf("peer-worker" to reservation)
        )
        /**
         * The current run is blocked with a context-size error, has no completion time, and owns
         * only the first scoped path.
         */
        val current = template.copy(
            id = "run-missing-shared-binding",
            state = DeliveryState.STATE_CONFLICT,
            step = DeliveryStep.BUILD,
            steps = setOf(DeliveryStep.DISCOVER, DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT),
            createdAt = "2026-01-01T00:01:00Z",
            completedAt = null,
            blocker = DeliveryBlocker(
                DeliveryState.STATE_CONFLICT,
                "IllegalArgumentException: Bounded model context exceeded"
            ),
            ownedPaths = listOf(template.mission.contract.scopePaths.first()),
            roles = mapOf("ARCHITECT" to "controlled-architecture", "BUILDER" to "controlled-builder"),
            reservations = mapOf("current-worker" to reservation)
        )
        /**
         * The peer's handoff is reused, so both runs claim the same archive and request hash.
         */
        fixture.store.saveArtifact(
            "Runs/${current.id}/worktree-handoff.json",
            fixture.store.readArtifact("Runs/${peer.id}/worktree-handoff.json")
        )

        val configuration = DeliveryIsolationConfiguration(
            schemaVersion = 1,
            dockerReference = "/opt/homebrew/bin/docker",
            dockerSha256 = "a".repeat(64),
            dockerHost = "/Volumes/Colter Drive/Colter/VM/control/cdo/docker.sock",
            sandboxImage = "eclipse-temurin@sha256:${"b".repeat(64)}",
            javaRuntimeVersion = 21
        )
        /**
         * Builds six container records for one owner and operation key. The minute argument orders
         * the peer's records before the current run's, and each record's timestamp comes later
         * than the previous one.
         */
        fun history(owner: DeliveryRun, key: String, minute: String): Map<String, String> {
            // The main jar's hash prefixes the input file name on the container classpath.
            val compilerHash = platform.artifacts.getValue(platform.mainArtifact)
            val command = DeliveryIsolatedExecutor.containerCommand(
                supportRoot = fixture.operational,
                configuration = configuration,
                runId = owner.id,
                operationKey = key,
                arguments = listOf(
                    "/opt/java/openjdk/bin/java",
                    "-Xmx1024m",
                    "-XX:ActiveProcessorCount=2",
                    "-Djava.io.tmpdir=/work/temporary",
                    "-Duser.home=/work/temporary",
                    "-cp",
                    "/inputs/$compilerHash-${Path.of(platform.mainArtifact).fileName}",
                    "app.host.delivery.DeliveryProcessIsolationProbe",
                    "123"
                ),
                timeoutMilliseconds = 15_000L
            )
            // The ownership record uses process id 456, which the foreign-parent test changes to
            // 999.
            return mapOf(
                "container-ownership-$key.json" to deliveryJson.encodeToString(
                    DeliveryIsolatedExecutor.DeliveryIsolatedOwnership(
                        1,
                        configuration,
                        owner.id,
                        key,
                        456L,
                        "2025-12-31T23:59:00Z"
                    )
                ),
                "container-execution-start-$key.json" to deliveryJson.encodeToString(
                    DeliveryIsolatedExecutor.DeliveryIsolatedExecutionStart(
                        configuration,
                        command,
                        "2026-01-01T00:$minute:01Z"
                    )
                ),
                "container-execution-$key.json" to deliveryJson.encodeToString(
                    DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt(
                        configuration,
                        command,
                        ToolOutputDto(0, "OWNED_PROCESS_CANARY_ISOLATED\n", "", emptyList()),
                        "2026-01-01T00:$minute:02Z"
                    )
                ),
                "container-host-execution-ended-$key.json" to deliveryJson.encodeToString(
                    mapOf(
                        "disposition" to "HOST_EXECUTION_ENDED",
                        "observedAt" to "2026-01-01T00:$minute:03Z"
                    )
                ),
                "container-job-reclaimed-$key.json" to deliveryJson.encodeToString(
                    mapOf(
                        "disposition" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED",
                        "observedAt" to "2026-01-01T00:$minute:04Z"
                    )
                ),
                "container-cleanup-observation-$key.json" to deliveryJson.encodeToString(
                    ToolOutputDto(
                        1,
                        "",
                        "No such container: colter-delivery-$key",
                        emptyList()
                    )
                )
            )
        }
        /**
         * The current run's key is thirty-two d characters and the peer's is thirty-two e
         * characters; several tests rebuild artifact paths from these keys.
         */
        val currentHistory = history(current, "d".repeat(32), "01")
        val peerHistory = history(peer, "e".repeat(32), "00")
        currentHistory.forEach { (name, content) ->
            fixture.store.saveArtifact("Artifacts/${current.id}/$name", content)
        }
        peerHistory.forEach { (name, content) ->
            fixture.store.saveArtifact("Artifacts/${peer.id}/$name", content)
        }
        /**
         * Both runs must be in the store so that recovery can find the peer and compare the two.
         */
        fixture.store.saveRun(peer)
        fixture.store.saveRun(current)

        /**
         * Each start instant is five seconds into the same minute as that run's history, so it
         * comes after all four of that run's timestamped records.
         */
        return SharedPreparation(
            run = current,
            peer = peer,
            platform = platform,
            currentHistory = currentHistory,
            peerHistory = peerHistory,
            starts = mapOf(
                "current-worker" to Instant.parse("2026-01-01T00:01:05Z"),
                "peer-worker" to Instant.parse("2026-01-01T00:00:05Z")
            )
        )
    }
}
