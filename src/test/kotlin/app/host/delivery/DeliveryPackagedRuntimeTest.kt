/*
 * Smoke-tests the packaged host runtime. It checks that the worker classes load from a JAR and
 * points a fixture run and config at a repository. It then expects worker preparation to be
 * refused both before and after the sandbox freezes the platform. Between the two refusals, the
 * frozen main artifact's hash must equal the running JAR's hash, and the stored platform artifact
 * must stay byte-identical.
 */
package app.host.delivery

import app.host.HostRuntime

import java.nio.file.Files
import java.nio.file.Path

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir

/**
 * The test runs only when the property is exactly "true", so ordinary builds skip it.
 */
@EnabledIfSystemProperty(named = "colter.delivery.packagedSmoke", matches = "true")
class DeliveryPackagedRuntimeTest {
    @TempDir lateinit var temporary: Path

    @Test fun packaged_runtime_imports_its_own_immutable_platform_and_denies_unsafe_generated_execution() {
        val runningJar = Path.of(DeliveryWorkerRuntime::class.java.protectionDomain.codeSource.location.toURI())
        assertTrue(Files.isRegularFile(runningJar) && runningJar.fileName.toString().endsWith(".jar"), "Packaged smoke did not load the host JAR")
        val f = DeliveryFixture(temporary)
        // Without the repository property, the current working directory is used as both the
        // platform and mission repository.
        val repository = Path.of(System.getProperty("colter.delivery.packagedSmokeRepository", System.getProperty("user.dir")))
        val config = f.config().copy(platformRepositoryPath = repository.toString())
        val run = f.run().let { it.copy(mission = it.mission.copy(repositoryPath = repository.toString())) }
        f.store.saveRun(run)
        HostRuntime.configureStandaloneDelivery(f.operational.toString(), repository.toString())
        val worker = DeliveryWorkerRuntime(config, f.store)
        val sandbox = DeliveryTestSandbox(config, f.store)
        assertPrepareDenied(worker, run)
        val frozen = sandbox.platform(run)
        assertEquals(deliveryHash(Files.readAllBytes(runningJar)), frozen.artifacts.getValue(frozen.mainArtifact))
        val first = f.store.readArtifact(sandbox.platformRelative(run))
        assertPrepareDenied(worker, run)
        assertEquals(first, f.store.readArtifact(sandbox.platformRelative(run)))
        // A refused prepare must leave no worker reservation on the single stored run.
        assertTrue(f.store.read().runs.single().workerReservations.isEmpty())
    }

    private fun assertPrepareDenied(worker: DeliveryWorkerRuntime, run: DeliveryRun) {
        // Each refusal must be a DeliveryGate in BLOCKED_EXTERNAL whose message mentions
        // host-process metadata; a null message counts as not matching.
        val gate = assertFailsWith<DeliveryGate> { worker.prepare(run) }
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, gate.state, gate.message)
        assertTrue((gate.message ?: "").contains("host-process metadata"), gate.message)
    }
}
