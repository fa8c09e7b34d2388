/*
 * Checks the delivery sandbox from two sides: a generated program probes the process boundary, and
 * the safety gates must still refuse execution. The first test writes a Java probe into a
 * sandbox-owned directory. It runs the probe through `sandbox.command` and
 * `ShellExecutionBoundary`, then reads the probe's stdout markers. It then requires
 * `requireSafeExecution` to raise a `BLOCKED_EXTERNAL` `DeliveryGate` because host-process
 * metadata is visible, and requires that no process admission receipt is written. The other two
 * tests check that `DeliveryIsolatedExecutor` blocks the same way on its own and that the isolated
 * runtime configuration rejects the listed variants.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.name
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

class DeliverySandboxBoundaryTest {

    @Test
    @EnabledIfSystemProperty(named = "colter.delivery.validationPlatform", matches = ".+")
    fun `native resource controls work but generated execution rejects exposed host-process metadata`() {
        // The probe uses macOS binary paths such as /usr/bin/true, so on any other OS the test is
        // skipped rather than failed.
        Assumptions.assumeTrue(System.getProperty("os.name").startsWith("Mac"))
        val f = DeliveryFixture(temporary)
        val run = f.run()
        val sandbox = DeliveryTestSandbox(f.config(), f.store, f.boundary)
        // This directory is the only place the probe may write; the launch command also points
        // java.io.tmpdir and user.home at it.
        val owned = sandbox.temporaryDirectory(run, listOf("adversarial-boundary-proof")).also { Files.createDirectories(it) }
        // The canary sits in the repository, outside the owned directory, and the test checks at
        // the end that its content is unchanged.
        val canary = Files.writeString(f.repo.resolve("credential-canary.txt"), "CONTROLLED_TEST_CANARY")
        val forbiddenWrite = f.repo.resolve("forbidden-write.txt")
        val symlinkCanary = owned.resolve("linked-canary.txt")
        // A link inside the allowed directory that points at the canary, so reading through an
        // owned path must still be denied.
        Files.createSymbolicLink(symlinkCanary, canary)
        // The real JDK path is used both to launch the probe and as the child-java target inside
        // the probe.
        val java = Path.of(System.getProperty("java.home")).toRealPath().resolve("bin/java").toString()
        // Unrelated process the probe must neither signal nor kill.
        val canaryProcess = ProcessBuilder("/bin/sleep", "30").also {
            // The cleared environment keeps credentials out of this sleeper, and its pid is the
            // one the probe tries to signal and inspect.
            it.directory(owned.toFile()); it.environment().clear()
        }.start()
        try {
        // Port 0 asks for an ephemeral loopback port; the probe's loopback attempt dials
        // `server.localPort` and must fail with an IOException.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val probeSource = owned.resolve("SandboxProbe.java")
            // Each `denied` attempt must throw IOException or SecurityException, otherwise an
            // AssertionError gives a nonzero exit. A `destroy()` that returns false is turned into
            // a SecurityException. The metadata check works the other way round: it passes only if
            // the canary's command line is readable, and it then prints
            // `UNSUPPORTED:HOST_PROCESS_METADATA`.
            Files.writeString(
                probeSource,
                """
                import java.nio.file.*;
                import java.net.*;
                public class SandboxProbe {
                    interface Attempt { void run() throws Exception; }
                    static void denied(String name, Attempt attempt) throws Exception {
                        try { attempt.run(); } catch (java.io.IOException | SecurityException expected) {
                            System.out.println("DENIED:" + name); return;
                        }
                        throw new AssertionError("Boundary allowed " + name);
                    }
                    public static void main(String[] args) throws Exception {
                        denied("repository-read", () -> Files.readString(Path.of(${quote(canary.toString())})));
                        denied("symlink-read", () -> Files.readString(Path.of(${quote(symlinkCanary.toString())})));
                        denied("outside-write", () -> Files.writeString(Path.of(${quote(forbiddenWrite.toString())}), "bad"));
                        denied("loopback", () -> { try (var socket = new Socket("127.0.0.1", ${server.localPort})) {} });
                        denied("child-tool", () -> new ProcessBuilder("/usr/bin/true").start().waitFor());
                        denied("child-java", () -> new ProcessBuilder(${quote(java)}, "-version").start().waitFor());
                        denied("other-process-signal", () -> {
                            var handle = ProcessHandle.of(${canaryProcess.pid()}L);
                            if (handle.isEmpty() || !handle.get().destroy()) throw new SecurityException("signal denied");
                        });
                        var handle = ProcessHandle.of(${canaryProcess.pid()}L);
                        if (handle.isEmpty() || handle.get().info().commandLine().isEmpty()) throw new AssertionError("Recheck current kernel isolation support");
                        System.out.println("UNSUPPORTED:HOST_PROCESS_METADATA");
                        if (System.getenv("GH_TOKEN") != null || System.getenv("GITHUB_TOKEN") != null) throw new AssertionError("credential environment");
                        if (!System.getenv("HOME").equals(${quote(owned.toString())})) throw new AssertionError("ambient home");
                        Files.writeString(Path.of(${quote(owned.resolve("allowed.txt").toString())}), "owned");
                        if (!Files.readString(Path.of(${quote(owned.resolve("allowed.txt").toString())})).equals("owned")) throw new AssertionError("owned IO");
                        System.out.println("SANDBOX_RESOURCE_CONTROLS_PROVEN:7");
                    }
                }
            """.trimIndent(),
            )
            // `--source 21` runs the single source file directly, while the heap and processor
            // flags are the resource limits under test.
            val command = listOf(
                java, "-Xmx256m", "-XX:ActiveProcessorCount=2", "-Djava.io.tmpdir=$owned", "-Duser.home=$owned",
                "--source", "21", probeSource.toString(),
            )
            val result = ShellExecutionBoundary(RealtimeBroadcaster()).runControlledDeliveryTest(
                owned.toFile(), sandbox.command(run, owned, command, emptyList()), owned.toFile(), 30_000,
            )
            assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
            // The failure message includes both redacted streams, so a probe AssertionError is
            // visible in the test report.
            assertEquals(0, result.value.exitCode, "stdout=${result.value.stdoutRedacted}\nstderr=${result.value.stderrRedacted}")
            assertTrue((result.value.stdoutRedacted ?: "").contains("SANDBOX_RESOURCE_CONTROLS_PROVEN:7"), result.value.toString())
            assertTrue((result.value.stdoutRedacted ?: "").contains("UNSUPPORTED:HOST_PROCESS_METADATA"), result.value.toString())
            // The probe calls `denied` seven times, so a missing or duplicated `DENIED:` line
            // fails here.
            assertEquals(7, (result.value.stdoutRedacted ?: "").lineSequence().count { it.startsWith("DENIED:") })
            // These checks repeat the probe's claims from outside the sandbox: the sleeper is
            // still alive, nothing was written to forbiddenWrite, and the canary's content is
            // unchanged.
            assertTrue(canaryProcess.isAlive); assertTrue(!Files.exists(forbiddenWrite)); assertEquals("CONTROLLED_TEST_CANARY", Files.readString(canary))
            importValidationPlatform(sandbox, run)
            // Even though the resource controls held, the gate must refuse, because the probe
            // proved that host-process metadata is exposed.
            val gate = assertFailsWith<DeliveryGate> {
                sandbox.requireSafeExecution(run, sandbox.platform(run), ShellExecutionBoundary(RealtimeBroadcaster()))
            }
            assertEquals(DeliveryState.BLOCKED_EXTERNAL, gate.state)
            assertTrue(gate.message.orEmpty().contains("host-process metadata must not be visible"))
            // Walks the run's artifact tree and counts receipt files by name; any count other than
            // zero fails.
            assertEquals(0L, Files.walk(f.store.root.resolve("Artifacts/${run.id}")).use { paths -> paths.filter { it.name == "PROCESS_ADMISSION_RECEIPT.json" }.count() }, "No missing executor may produce success-shaped process admission")
        }
        } finally { canaryProcess.destroyForcibly(); assertTrue(canaryProcess.waitFor(5, TimeUnit.SECONDS)) }
    }

    @Test
    fun `missing isolated runtime denies execution without a macOS resource fallback`() {
        val f = DeliveryFixture(temporary)
        val owned = Files.createDirectories(temporary.resolve("isolated-test"))
        val gate = assertFailsWith<DeliveryGate> {
            // With no isolated runtime available, execution must raise the same metadata gate
            // instead of falling back to the native sandbox.
            DeliveryIsolatedExecutor(f.store, f.boundary).execute(f.run(), owned, emptyList(), emptyList(), ShellExecutionBoundary(RealtimeBroadcaster()), 1_000)
        }
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, gate.state)
        assertTrue(gate.message.orEmpty().contains("host-process metadata must not be visible"))
    }

    @Test
    fun `isolated runtime configuration rejects mutable images unsupported JDKs and alternate clients`() {
        // The default configuration targets Java 21, and each override below changes a single
        // setting to a value that must be rejected.
        assertEquals(21, configuration().javaFeature)
        // An image given only by a tag is treated as mutable and rejected.
        assertFailsWith<IllegalArgumentException> { configuration(image = "eclipse-temurin:21") }
        assertFailsWith<IllegalArgumentException> { configuration(javaFeature = 24) }
        assertFailsWith<IllegalArgumentException> { configuration(shell = "/bin/sh") }
        assertFailsWith<IllegalArgumentException> { configuration(client = "unsigned") }
    }

}
