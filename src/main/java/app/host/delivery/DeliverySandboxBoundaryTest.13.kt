/*
 * Fixture JVM for crash tests, taking an owned delivery root and a phase of "created" or
 * "running". It reads the crash input artifact from the store, checks that every path stays under
 * the root, then runs the isolated executor. In "created" mode the executor is given a custom
 * launcher that creates the container and halts the JVM; in "running" mode the default executor is
 * used. Returning from execute in either mode is treated as an error.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Path
import kotlin.test.assertIs
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class DeliverySandboxBoundaryTest {
    @Serializable
    private data class CrashExecutionInput(
        val run: DeliveryRun, val directory: String, val command: List<String>, val reads: List<String>
    )

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exactly two arguments are expected: the store root and the phase.
            require(args.size == 2 && args[1] in setOf("created", "running"))
            val paths = ColterPathBoundary()
            val root = paths.requireOwned(Path.of(args[0]))
            val store = DeliveryStore(root, paths)
            val input = deliveryJson.decodeFromString<CrashExecutionInput>(
                store.readArtifact("Artifacts/isolation-crash-input.json")
            )
            val directory = paths.requireOwned(Path.of(input.directory))
            // Rejects an input whose working directory or any read path resolves outside the root.
            require(directory.startsWith(root) && input.reads.all {
                paths.requireOwned(Path.of(it)).startsWith(root)
            })
            val shell = ShellExecutionBoundary(RealtimeBroadcaster())
            val executor = if (args[1] == "created") {
                DeliveryIsolatedExecutor(store, paths) { command, controlFile ->
                    // Only create the container, then kill this JVM before it can start it
                    val outerCommand = command.toMutableList()
                    outerCommand[outerCommand.indexOf("run")] = "create"
                    // Removing twice at the same index drops the "--cidfile" flag and the value
                    // after it, e.g. ["--cidfile", "id.txt"].
                    val cidIndex = outerCommand.indexOf("--cidfile")
                    outerCommand.removeAt(cidIndex)
                    outerCommand.removeAt(cidIndex)
                    val output = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
                        shell.runControlledDeliveryTest(
                            controlFile.toFile(), outerCommand, controlFile.toFile(), 10L * 1_000L
                        )
                    ).value
                    check(output.exitCode == 0) { output.toString() }
                    // halt skips shutdown hooks, so the process dies with the container created
                    // but not started.
                    Runtime.getRuntime().halt(76)
                }
            } else DeliveryIsolatedExecutor(store, paths)
            executor.execute(input.run, directory, input.command, input.reads.map(Path::of), shell, 15L * 1_000L)
            error("The owned fixture JVM must not complete its crash execution")
        }
    }
}
