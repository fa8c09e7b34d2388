/*
 * Exercises the canonical executive bootstrapper against a real database file and a local vault
 * directory, both inside a temporary folder. Each instance wires one chain: the gateway and
 * repository feed the executive service, and all three feed the bootstrapper. Bootstrap and
 * readiness calls therefore write vault files and persist instance rows, which the tests read
 * back. Tests cover first and repeat runs, manifest version reconciliation, the move to observing
 * status, rejection of edited authority policies, and repair of legacy text in stored contracts.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.ExecutiveStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class CanonicalExecutiveRuntimeTest {
    /**
     * JUnit Jupiter creates a new instance per test method by default, so each test gets its own
     * directory and database.
     */
    private val tempDir = createTempDir(prefix = "canonical-executive-runtime")
    private val vaultRoot = File(tempDir, "vault")
    private val database = Database.open(File(tempDir, "app.db").absolutePath)
    private val repository = ExecutiveRepository(database)
    private val obsidian = LocalObsidianGateway(vaultRoot)
    private val executiveService = ExecutiveService(obsidian, repository)
    private val bootstrapper = CanonicalExecutiveRuntimeBootstrapper(
        obsidian,
        executiveService,
        repository
    )

    @AfterEach
    fun tearDown() {
        // The database is closed before its directory is deleted, since the database file lives
        // inside it.
        database.close()
        tempDir.deleteRecursively()
    }

    @Test
    fun bootstrap_creates_canonical_contracts_and_is_idempotent() {
        val first = bootstrapper.bootstrap()
        assertEquals(9, first.executiveCount)
        assertEquals(9, first.newlyRegistered)
        // 18 contracts across 9 executives is two each on average on a first run.
        assertEquals(18, first.contractsCreated)
        assertEquals(9, repository.loadAllInstances().size)

        // A repeat run must count all 9 registrations as unchanged and create nothing, which is
        // what makes bootstrap idempotent.
        val second = bootstrapper.bootstrap()
        assertEquals(0, second.newlyRegistered)
        assertEquals(0, second.reconciledRegistrations)
        assertEquals(9, second.unchangedRegistrations)
        assertEquals(0, second.contractsCreated)
        assertEquals(9, repository.loadAllInstances().size)
    }

    @Test
    fun manifest_reconciliation_preserves_durable_lifecycle_state() {
        // Registering rhys at version 1 and starting it before any bootstrap leaves an older
        // manifest with an active lifecycle state. Bootstrap is then expected to raise the version
        // but keep STARTING.
        executiveService.register(RhysManifest.manifest.copy(version = 1))
        executiveService.start("rhys")

        val result = bootstrapper.bootstrap()
        val rhys = requireNotNull(repository.loadInstance("rhys"))

        assertEquals(1, result.reconciledRegistrations)
        assertEquals(RhysManifest.manifest.version, rhys.manifestVersion)
        assertEquals(ExecutiveStatus.STARTING, rhys.status)
    }

    @Test
    fun coordination_readiness_transitions_only_inactive_startup_states_to_observing() {
        bootstrapper.bootstrap()
        executiveService.start("rhys")
        // With rhys in STARTING and aria in RECOVERING, every definition is still expected to end
        // in OBSERVING, with nothing blocked.
        executiveService.transition("aria", ExecutiveStatus.INACTIVE, ExecutiveStatus.RECOVERING, "recovering fixture")

        val result = bootstrapper.ensureCoordinationReady()

        assertEquals(emptyMap(), result.blockedStatuses)
        assertEquals(CanonicalExecutiveRuntimeRegistry.definitions.size, result.transitionedToObserving.size)
        CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
            assertEquals(ExecutiveStatus.OBSERVING, repository.loadInstance(definition.manifest.id)?.status)
        }
    }

    @Test
    fun coordination_readiness_does_not_reactivate_explicitly_stopped_executives() {
        bootstrapper.bootstrap()
        // A STOPPED executive is reported by status name in blockedStatuses and keeps its status.
        executiveService.transition("rhys", ExecutiveStatus.INACTIVE, ExecutiveStatus.STOPPED, "explicitly stopped fixture")

        val result = bootstrapper.ensureCoordinationReady()

        assertEquals(mapOf("rhys" to "STOPPED"), result.blockedStatuses)
        assertEquals(ExecutiveStatus.STOPPED, repository.loadInstance("rhys")?.status)
    }

    @Test
    fun persisted_authority_drift_fails_closed_without_overwrite() {
        bootstrapper.bootstrap()
        val authorityPolicy = File(
            vaultRoot,
            "Executives/Rhys/Charter/Rhys-Authority-Policy.json"
        )
        // Pointing the stored policy at another executiveId makes it disagree with the registry.
        // Bootstrap must throw, and the final check confirms the edited file was left as written.
        val edited = authorityPolicy.readText().replace(
            "\"executiveId\": \"rhys\"",
            "\"executiveId\": \"colter\""
        )
        // This check ensures the replace actually matched, since an unchanged file would not
        // exercise drift.
        assertTrue(edited != authorityPolicy.readText())
        authorityPolicy.writeText(edited)

        assertFailsWith<InvalidManifestException> {
            bootstrapper.bootstrap()
        }

        assertEquals(edited, authorityPolicy.readText())
    }

    @Test
    fun reconciles_legacy_em_dash_and_placeholder_hygiene_in_persisted_contracts_without_masking_drift() {
        bootstrapper.bootstrap()

        // Spaced hyphens in Ezra's charter are swapped for the em dash character, built from its
        // code point.
        val legacyDash = 0x2014.toChar().toString()
        val ezraCharter = File(vaultRoot, "Executives/Ezra/Charter/Ezra-Charter.json")
        ezraCharter.writeText(ezraCharter.readText().replace(" - ", " $legacyDash "))

        val rhysPolicy = File(vaultRoot, "Executives/Rhys/Charter/Rhys-Authority-Policy.json")
        val legacyArtifact = "ECL_GROUP_COMMERCIAL_READINESS"
        rhysPolicy.writeText(rhysPolicy.readText().replace("ACME_GROUP_COMMERCIAL_READINESS", legacyArtifact))

        // Unlike authority drift, these legacy edits are expected to be rewritten in place without
        // throwing and without counting as new contracts.
        val reconciled = bootstrapper.bootstrap()

        assertEquals(9, reconciled.executiveCount)
        assertEquals(0, reconciled.contractsCreated)
        assertTrue(!ezraCharter.readText().contains(legacyDash))
        assertTrue(!rhysPolicy.readText().contains(legacyArtifact))
    }
}
