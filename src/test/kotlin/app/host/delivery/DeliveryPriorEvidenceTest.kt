/*
 * Tests intake of prior local evidence for a delivery item. A fixture writes a consistent chain of
 * files: a candidate manifest, a cited source document, a test-platform manifest with the producer
 * image digest, an executed-test summary, an HMAC-signed binding, a foundation request that hashes
 * them, and an intake request that scopes one card to one document and one case. Each test changes
 * one link and then calls prepare/persist or observations. It expects either a DeliveryGate with a
 * given state or a per-item observation state. Some tests also run ProductTruthService.reconcile
 * to show that imported prior evidence never counts as runtime proof.
 */
package app.host.delivery

import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryPriorEvidenceTest {
    /**
     * JUnit supplies a fresh directory for each test, so every Fixture starts from empty
     * operational and store directories.
     */
    @TempDir
    lateinit var temporary: Path

    /**
     * Builds the whole evidence chain under root in init. foundation and binding are vars so tests
     * can swap in copies and then rewrite their files, or re-sign through seal().
     */
    private class Fixture(root: Path) {
        val f = DeliveryFixture(root)
        val config = f.config(emptyList())
        /**
         * Handed to the intake through a lambda, so one test can wrap it in a store that reports
         * itself unavailable.
         */
        val credentials = InMemoryCredentialStore()
        val intake = DeliveryPriorEvidenceIntake(
            config,
            f.store,
            credentialStore = { credentials },
        )
        /**
         * base is both the commit named in the card's evidence link and the current commit passed
         * to prepare; tree is written into the manifest and the binding.
         */
        val base = "a".repeat(40)
        val tree = "b".repeat(40)
        /**
         * Both cases are required by the foundation request and listed in the default summary;
         * scope() claims only the first.
         */
        val cases = listOf(
            "app.host.fixture.ControlledTest#first",
            "app.host.fixture.ControlledTest#second",
        )
        /**
         * Relative paths are resolved by write()/read() through the boundary under the operational
         * root; source and image below are absolute.
         */
        val manifest = "Artifacts/PublicationCandidate/attempt-01/manifest.json"
        val source = f.operational.resolve(
            "Artifacts/PublicationCandidate/attempt-01/source",
        )
        val platform = "Artifacts/TestPlatform/prior-fixture/manifest.json"
        val review = "Artifacts/PublicationCandidate/attempt-01/foundation-review.json"
        val bindingPath = "Evidence/Runtime/prior-fixture/attestation.json"
        val reportPath = "Evidence/Runtime/prior-fixture/junit.json"
        val foundationPath = "Artifacts/FoundationPublication/prior-fixture.json"
        val intakePath = "Artifacts/PriorEvidence/controlled-request.json"
        val document = "docs/modules/controlled-prior.md"
        /**
         * documentHash covers exactly these bytes and appears in the platform manifest, the card
         * receipt and the scope. Rewriting the file therefore breaks all three matches at once.
         */
        val documentText = "Controlled historical document fixture. No runtime or production proof.\n"
        val documentHash = deliveryHash(documentText)
        val image =
            f.operational.resolve("Artifacts/TestPlatform/prior-fixture/controlled-image.jar")
        val key = ByteArray(32) { 42 }
        var foundation: DeliveryFoundationRequest
        var binding: DeliveryFoundationTests

        init {
            f.store.saveConfiguration(config)
            write(
                manifest,
                deliveryJson.encodeToString(
                    mapOf(
                        "repository" to config.repositoryName,
                        "baseSha" to base,
                        "tree" to tree,
                        "worktree" to f.repo.toString(),
                    ),
                ),
            )
            write("Artifacts/PublicationCandidate/attempt-01/source/$document", documentText)
            write(review, "{\"controlledFixture\":true}")
            write("Artifacts/TestPlatform/prior-fixture/controlled-image.jar", "CONTROLLED_NON_EXECUTED_IMAGE_FIXTURE")
            // The digest is read back from disk after writing. It goes into both the platform
            // manifest and the binding, so changing the image file breaks both.
            val imageHash = deliveryHash(Files.readAllBytes(image))
            // Maps the image path to its digest and the document's absolute path under source to
            // documentHash, with source as the listed source root.
            write(
                platform,
                deliveryJson.encodeToString(
                    DeliveryTestPlatform(
                        2,
                        System.getProperty("java.home"),
                        listOf(image.toString()),
                        listOf(image.toString()),
                        emptyList(),
                        "",
                        image.toString(),
                        mapOf(image.toString() to imageHash),
                        mapOf(source.resolve(document).toString() to documentHash),
                        listOf(source.toString()),
                    ),
                ),
            )
            // Default summary: the counts as positional arguments with both cases listed; the
            // failed-report test builds a different one.
            val summary = DeliveryExecutedTestSummary(
                2,
                2,
                2,
                0,
                0,
                0,
                0,
                cases,
                emptyList(),
            )
            write(reportPath, deliveryJson.encodeToString(summary))
            // The 64-zero binding hash is overwritten by seal() with the hash of the written
            // binding file before any test reads the foundation file.
            foundation = DeliveryFoundationRequest(
                1,
                manifest,
                deliveryHash(read(manifest)),
                platform,
                deliveryHash(read(platform)),
                bindingPath,
                "0".repeat(64),
                2,
                cases,
                review,
                deliveryHash(read(review)),
            )
            // Stored under the executor's provider id for this config; the intake looks the key up
            // there, and one test removes it.
            credentials.store(DeliveryFoundationTestExecutor.keyProvider(config), Base64.getEncoder().encodeToString(key))
            // No signature yet; seal() computes one over this value with signature set to null.
            binding = DeliveryFoundationTests(
                tree,
                base,
                imageHash,
                reportPath,
                deliveryHash(read(reportPath)),
                foundationProofInputsHash(
                    foundation,
                    config.authority,
                ),
                "2026-10-08T00:00:00Z",
            )
            // seal() must run before request(): it writes the binding and the foundation file that
            // the intake request points to.
            seal()
            request(listOf(scope(card())))
        }

        /**
         * Description lines name the item, status, a link at base to path, and a receipt with
         * hash. Tests vary id for a second item and path for a traversal citation.
         */
        fun card(
            id: String = "COL-TEST-A",
            path: String = document,
            hash: String = documentHash,
        ) = f.card(
            id,
            "ITEM_ID=$id\nEVIDENCE_STATUS=HISTORICAL_LOCAL_SOURCE_TEST_FOUNDATION\n\n" +
                "EVIDENCE_PATH=https://github.com/ExampleOrg/example-repo/blob/$base/$path\n" +
                "EVIDENCE_RECEIPT=CONTROLLED_FIXTURE SHA256=$hash\n",
            "DONE",
        )

        /**
         * cardHash is taken from this exact card, so any later card change (board, description) no
         * longer matches the scope.
         */
        fun scope(card: TrelloDeliveryCard = card()) = DeliveryPriorEvidenceScope(
            checkNotNull(ProductTruthService.itemId(card)),
            card.id,
            ProductTruthService.cardHash(card),
            mapOf(document to documentHash),
            listOf(cases.first()),
        )

        /**
         * Overwrites the intake file, replacing all earlier scopes; call again after building new
         * scopes.
         */
        fun request(scopes: List<DeliveryPriorEvidenceScope>) {
            write(
                intakePath,
                deliveryJson.encodeToString(
                    DeliveryPriorEvidenceRequest(
                        1,
                        foundationPath,
                        scopes,
                    ),
                ),
            )
        }

        /**
         * Signs the JSON of the unsigned binding with HMAC-SHA256 as lowercase hex (32 bytes give
         * 64 characters). It then rewrites the binding file and puts its hash into the foundation
         * file, so the hash chain stays consistent after any binding change.
         */
        fun seal(signed: Boolean = true) {
            val unsigned = binding.copy(signature = null)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            val signature = mac.doFinal(deliveryJson.encodeToString(unsigned).toByteArray())
                .joinToString("") { "%02x".format(it) }
            // With signed = false the chain stays hash-consistent and only the signature is null.
            binding = unsigned.copy(signature = signature.takeIf { signed })
            write(bindingPath, deliveryJson.encodeToString(binding))
            foundation = foundation.copy(bindingHash = deliveryHash(read(bindingPath)))
            write(foundationPath, deliveryJson.encodeToString(foundation))
        }

        /**
         * Uses the default card and base; returns the references persist stores.
         */
        fun record() = intake.persist(intake.prepare(intakePath, listOf(card()), base))

        /**
         * Creates parent directories and replaces any existing file, so tests can overwrite
         * fixture files in place.
         */
        fun write(relative: String, text: String) {
            val path = f.boundary.sourcePath(f.operational, relative)
            Files.createDirectories(path.parent)
            Files.writeString(
                path,
                text,
            )
        }

        fun read(relative: String) =
            Files.readString(f.boundary.sourcePath(f.operational, relative))
    }

    @Test
    fun native_prior_facts_survive_reopening_without_a_synthetic_run_or_acceptance_promotion() {
        val f = Fixture(temporary)
        // Snapshot taken so the test can show that recording leaves the foundation file unchanged.
        val before = f.read(f.foundationPath)
        val references = f.record()
        // A new store over the same directories shows the references were persisted, not just held
        // in memory.
        val reopened = DeliveryStore(f.f.operational, f.f.boundary)

        assertEquals(references, reopened.read().priorEvidence)
        assertTrue(reopened.read().runs.isEmpty())
        assertEquals(before, f.read(f.foundationPath))

        val observations = f.intake.observations(references, listOf(f.card()), f.base)
        assertEquals(
            "PRIOR_DOCUMENTS_AND_LOCAL_TESTS_VERIFIED",
            observations.getValue("COL-TEST-A").state,
        )
        // Prior documents and tests verify, yet reconcile still reports a state conflict with
        // runtime NOT_PROVEN, because acceptance is not imported.
        val item = ProductTruthService(f.f.verification)
            .reconcile(f.config, listOf(f.card()), observations, emptyList(), deliveryNow())
            .single()

        assertEquals(DeliveryState.STATE_CONFLICT, item.state)
        assertEquals("NOT_PROVEN", item.runtimeProofState)
        assertEquals(listOf(references.single().artifactPath), item.evidenceRefs)
        assertTrue(checkNotNull(item.stateConflict).contains("acceptance is not yet imported"))
        assertFalse(item.executableNow)
    }

    @Test
    fun repeated_intake_is_content_addressed_and_independent_items_retain_their_receipts() {
        val f = Fixture(temporary)
        val first = f.record()
        // Recording the same inputs twice yields equal references, so intake is content addressed.
        assertEquals(first, f.record())

        // A second card gets its own request; the store then holds both items' references, with no
        // runs.
        val secondCard = f.card("COL-TEST-B")
        f.request(listOf(f.scope(secondCard)))
        val second = f.intake.persist(
            f.intake.prepare(f.intakePath, listOf(secondCard), f.base),
        )

        assertEquals(
            (first + second).toSet(),
            f.f.store.read().priorEvidence.toSet(),
        )
        assertTrue(f.f.store.read().runs.isEmpty())
    }

    @Test
    fun unsigned_prior_test_context_is_denied_rather_than_imported() {
        val f = Fixture(temporary)
        // Only the signature is missing, since the hashes still match, and that alone blocks with
        // BLOCKED_INTERNAL.
        f.seal(signed = false)

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
        assertTrue(f.f.store.read().priorEvidence.isEmpty())
    }

    @Test
    fun rebound_native_context_cannot_inherit_an_original_signature() {
        val f = Fixture(temporary)
        // The hash chain is rebuilt around the changed binding but not re-signed, so the old
        // signature no longer matches its content.
        f.binding = f.binding.copy(sourceCommit = "c".repeat(40))
        f.write(f.bindingPath, deliveryJson.encodeToString(f.binding))
        f.foundation = f.foundation.copy(bindingHash = deliveryHash(f.read(f.bindingPath)))
        f.write(f.foundationPath, deliveryJson.encodeToString(f.foundation))

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun changed_native_report_cannot_reuse_positive_test_facts() {
        val f = Fixture(temporary)
        // The binding still carries the old report digest.
        f.write(f.reportPath, "{}")

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun signed_failed_or_skipped_reports_are_not_positive_prior_local_proof() {
        val f = Fixture(temporary)
        // The report is re-digested and re-sealed, so signature and hashes hold; the summary
        // itself is what gets rejected.
        val summary = DeliveryExecutedTestSummary(
            2,
            1,
            1,
            0,
            1,
            0,
            0,
            listOf(f.cases.first()),
            emptyList(),
        )
        f.write(f.reportPath, deliveryJson.encodeToString(summary))
        f.binding = f.binding.copy(reportDigest = deliveryHash(f.read(f.reportPath)))
        f.seal()

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
    }

    @Test
    fun a_claimed_case_must_belong_to_the_native_required_and_actually_passed_sets() {
        val f = Fixture(temporary)
        // The claimed case is outside both the required list and the passed list of the summary.
        f.request(
            listOf(
                f.scope().copy(
                    cases = listOf("app.host.fixture.OtherTest#unexecuted"),
                ),
            ),
        )

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
    }

    @Test
    fun changed_document_bytes_invalidate_their_current_card_receipt() {
        val f = Fixture(temporary)
        // The document hash now differs from the platform manifest, the card receipt and the
        // scope.
        f.write("Artifacts/PublicationCandidate/attempt-01/source/" + f.document, "Changed document")

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun a_document_without_the_current_card_citation_cannot_be_substituted() {
        val f = Fixture(temporary)
        // Same hash, but a path the card's evidence link does not cite.
        f.request(
            listOf(
                f.scope().copy(documents = mapOf("docs/uncited.md" to f.documentHash)),
            ),
        )

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
    }

    @Test
    fun foreign_board_and_changed_card_inputs_do_not_receive_local_evidence_authority() {
        val f = Fixture(temporary)
        // The scope's card hash came from the original card, so both altered cards are rejected at
        // prepare.
        listOf(
            f.card().copy(boardId = "foreign-board"),
            f.card().copy(description = "Changed acceptance"),
        ).forEach { card ->
            val gate = assertFailsWith<DeliveryGate> {
                f.intake.prepare(f.intakePath, listOf(card), f.base)
            }
            assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
        }
    }

    @Test
    fun current_main_drift_prevents_preparation_and_is_explicit_after_import() {
        val f = Fixture(temporary)

        // A current commit other than base fails prepare; after import with base, the same drift
        // shows as a per-item observation with a problem text.
        val gate = assertFailsWith<DeliveryGate> {
            f.intake.prepare(f.intakePath, listOf(f.card()), "d".repeat(40))
        }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)

        val observation = f.intake
            .observations(f.record(), listOf(f.card()), "d".repeat(40))
            .getValue("COL-TEST-A")
        assertEquals("PRIOR_EVIDENCE_SOURCE_DRIFT", observation.state)
        assertNotNull(observation.problem)
    }

    @Test
    fun current_card_drift_does_not_silently_reuse_an_imported_receipt() {
        val f = Fixture(temporary)
        // The description changes after import, so the stored card hash no longer matches.
        val observation = f.intake.observations(
            f.record(),
            listOf(f.card().copy(description = "Changed")),
            f.base,
        ).getValue("COL-TEST-A")

        assertEquals("PRIOR_EVIDENCE_CARD_DRIFT", observation.state)
        assertNotNull(observation.problem)
    }

    @Test
    fun altered_content_addressed_receipt_remains_an_explicit_per_item_conflict() {
        val f = Fixture(temporary)
        val references = f.record()
        // Overwriting the stored artifact makes its content disagree with its reference.
        f.write(references.single().artifactPath, "{}")

        val observations = f.intake.observations(references, listOf(f.card()), f.base)
        assertEquals("PRIOR_EVIDENCE_INVALID", observations.getValue("COL-TEST-A").state)

        // Card B is listed as ready in its own config; A's conflict must not stop B.
        val ready = f.f.card("COL-TEST-B")
        val config = f.f.config(listOf("COL-TEST-B"))
        val service = ProductTruthService(f.f.verification)
        val items = service.reconcile(
            config,
            listOf(f.card(), ready),
            observations,
            emptyList(),
            deliveryNow(),
        )
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            items.single { it.itemId == "COL-TEST-A" }.state,
        )
        assertTrue(items.single { it.itemId == "COL-TEST-B" }.executableNow)
    }

    @Test
    fun unreadable_prior_artifact_is_explicit_per_item_and_cannot_stop_an_independent_ready_item() {
        val f = Fixture(temporary)
        val references = f.record()
        val failed = f.f.operational.resolve(references.single().artifactPath)
        // The reader throws only for the artifact path and passes every other read through, so
        // just the stored receipt fails.
        val intake = DeliveryPriorEvidenceIntake(
            f.config,
            f.f.store,
            { path ->
                if (path == failed) {
                    throw AccessDeniedException(path.toString())
                }
                Files.readAllBytes(path)
            },
            credentialStore = { f.credentials },
        )

        val observations = intake.observations(references, listOf(f.card()), f.base)
        assertEquals("PRIOR_EVIDENCE_INVALID", observations.getValue("COL-TEST-A").state)
        assertEquals(
            "Prior-evidence storage read failed",
            observations.getValue("COL-TEST-A").problem,
        )

        val ready = f.f.card("COL-TEST-B")
        val items = ProductTruthService(f.f.verification).reconcile(
            f.f.config(listOf("COL-TEST-B")),
            listOf(f.card(), ready),
            observations,
            emptyList(),
            deliveryNow(),
        )
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            items.single { it.itemId == "COL-TEST-A" }.state,
        )
        assertTrue(items.single { it.itemId == "COL-TEST-B" }.executableNow)
    }

    @Test
    fun changed_native_manifests_or_producer_image_cannot_qualify_evidence() {
        val f = Fixture(temporary)
        // The manifest hash in the foundation request no longer matches.
        f.write(f.manifest, "{}")

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun producer_image_must_still_have_its_attested_digest() {
        val f = Fixture(temporary)
        // Written directly rather than through write(), changing only the image bytes behind the
        // attested digest.
        Files.writeString(f.image, "Changed image")

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.STATE_CONFLICT, gate.state)
    }

    @Test
    fun duplicate_item_or_card_intake_scopes_are_denied() {
        val f = Fixture(temporary)
        // Two identical scopes name the same item and card.
        f.request(listOf(f.scope(), f.scope()))

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
    }

    @Test
    fun source_traversal_is_denied_before_reading_a_cited_document() {
        val f = Fixture(temporary)
        // The card cites the same traversal path, so only the path check can reject it, before any
        // document read.
        val path = "docs/../outside.md"
        val card = f.card(path = path)
        f.request(listOf(f.scope(card).copy(documents = mapOf(path to f.documentHash))))

        val gate = assertFailsWith<DeliveryGate> {
            f.intake.prepare(f.intakePath, listOf(card), f.base)
        }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
    }

    @Test
    fun symlinked_historical_documents_cannot_cross_the_source_boundary() {
        val f = Fixture(temporary)
        // The link target has identical bytes, so the hash matches and only the link leaving the
        // source root can be rejected.
        val path = f.source.resolve(f.document)
        val other = f.f.repo.resolve("controlled-other.md")
        Files.writeString(other, f.documentText)
        Files.delete(path)
        Files.createSymbolicLink(path, other)

        val gate = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
    }

    @Test
    fun missing_producer_key_is_not_replaced_and_unavailable_storage_is_not_treated_as_proof() {
        val f = Fixture(temporary)
        // Same credentials, but the store reports itself as unavailable.
        val unavailable = object : SecureCredentialStore by f.credentials {
            override val isAvailable: Boolean = false
        }
        val gate = assertFailsWith<DeliveryGate> {
            DeliveryPriorEvidenceIntake(
                f.config,
                f.f.store,
                credentialStore = { unavailable },
            ).prepare(f.intakePath, listOf(f.card()), f.base)
        }
        // An unavailable store is an external block; a missing key, tested next, is an internal
        // block.
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, gate.state)

        f.credentials.removeByProviderId(DeliveryFoundationTestExecutor.keyProvider(f.config))
        val denied = assertFailsWith<DeliveryGate> { f.record() }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, denied.state)
        // The key is still absent after the failed record, so the intake did not create a
        // replacement.
        assertEquals(null, f.credentials.retrieveByProviderId(DeliveryFoundationTestExecutor.keyProvider(f.config)))
    }

    @Test
    fun legacy_runtime_state_retains_an_empty_prior_evidence_default() {
        // State JSON holding only a schema version still decodes, with an empty prior-evidence
        // list.
        assertTrue(
            deliveryJson.decodeFromString<DeliveryRuntimeState>("{\"schemaVersion\":1}")
                .priorEvidence
                .isEmpty(),
        )
    }

}
