package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventType
import app.shared.contracts.events.ShellCommandEventPayload
import app.shared.contracts.http.ToolOutputDto
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The one place the host starts processes. Commands run as argument lists (never through a
 * shell), with a time limit, no terminal prompts and no inherited credential helpers; their output
 * leaves redacted of credentials embedded in URLs. A command that cannot start is a Failure; one
 * that runs is Ok with its exit code (null when it was killed at the time limit).
 */
class ShellExecutionBoundary(
    private val broadcaster: RealtimeBroadcaster,
    private val timeoutSeconds: Long = 300,
) {
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Failure(val code: String, val message: String) : Result<Nothing>
    }

    /** Runs [command]; [environment] adds variables (such as a private GIT_INDEX_FILE) for this run only. */
    fun run(workingDirectory: File, command: List<String>, environment: Map<String, String> = emptyMap()): Result<ToolOutputDto> {
        if (command.isEmpty() || command.first().isBlank()) return Result.Failure("VALIDATION", "a command is required")
        if (!workingDirectory.isDirectory) return Result.Failure("VALIDATION", "working directory does not exist")
        val process = try {
            // Caller variables are added last, so they override QUIET_GIT. The rest of the host
            // environment is inherited.
            ProcessBuilder(command).directory(workingDirectory).also { builder ->
                builder.environment().putAll(QUIET_GIT + environment)
            }.start()
        } catch (failure: java.io.IOException) {
            return Result.Failure("EXECUTION_FAILED", failure.message ?: "could not start ${command.first()}")
        }
        // Closing stdin gives EOF to a command that reads input, instead of letting it wait until
        // the time limit.
        process.outputStream.close()
        // Both pipes are drained concurrently so a full buffer cannot stall the child before
        // waitFor returns.
        val stdout = CompletableFuture.supplyAsync { process.inputStream.readBytes().decodeToString() }
        val stderr = CompletableFuture.supplyAsync { process.errorStream.readBytes().decodeToString() }
        val exitCode = if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.exitValue()
        } else {
            // After the kill the streams close, so the joins below return with whatever output was
            // produced.
            process.destroyForcibly()
            null
        }
        val output = ToolOutputDto(exitCode, redact(stdout.join()), redact(stderr.join()))
        // The event carries only the program name and the first argument, e.g. "git" and
        // "update-ref", never the full command or its output.
        broadcaster.emit(
            EventType.SHELL_COMMAND_COMPLETED,
            ShellCommandEventPayload(File(command.first()).name, command.getOrNull(1), exitCode),
        )
        return Result.Ok(output)
    }

    /**
     * Runs a confined writer check: only [environment] is passed (nothing inherited, so no
     * credentials reach it) and it is killed after [timeoutMillis] (exit code null).
     */
    fun runControlledWriterCheck(workingDirectory: File, command: List<String>, environment: Map<String, String>, timeoutMillis: Long): Result<ToolOutputDto> {
        if (command.isEmpty() || command.first().isBlank()) return Result.Failure("VALIDATION", "a command is required")
        if (!workingDirectory.isDirectory) return Result.Failure("VALIDATION", "working directory does not exist")
        val process = try {
            // The environment is cleared first, so the child sees only the given variables,
            // without PATH unless it is passed.
            ProcessBuilder(command).directory(workingDirectory).also { it.environment().clear(); it.environment().putAll(environment) }.start()
        } catch (failure: java.io.IOException) {
            return Result.Failure("EXECUTION_FAILED", failure.message ?: "could not start ${command.first()}")
        }
        process.outputStream.close()
        val stdout = CompletableFuture.supplyAsync { process.inputStream.readBytes().decodeToString() }
        val stderr = CompletableFuture.supplyAsync { process.errorStream.readBytes().decodeToString() }
        val exitCode = if (process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) process.exitValue() else null.also { process.destroyForcibly() }
        return Result.Ok(ToolOutputDto(exitCode, redact(stdout.join()), redact(stderr.join())))
    }

    fun runGit(workingDirectory: File, vararg args: String): Result<ToolOutputDto> =
        run(workingDirectory, listOf("git") + args)

    internal fun runGitWith(environment: Map<String, String>, workingDirectory: File, vararg args: String): Result<ToolOutputDto> =
        run(workingDirectory, listOf("git") + args, environment)

    /**
     * Moves [branch] from [expectedParent] to [commit] in one compare-and-swap, only while HEAD is
     * still attached to that branch; a lost race comes back as Ok with git's non-zero exit code.
     */
    fun advanceDeliveryBranch(repository: File, branch: String, expectedParent: String, commit: String): Result<ToolOutputDto> {
        // -q makes a detached HEAD exit non-zero quietly rather than print an error.
        val head = runGit(repository, "symbolic-ref", "-q", "HEAD")
        val attached = head is Result.Ok && head.value.exitCode == 0 && head.value.stdout?.trim() == "refs/heads/$branch"
        if (!attached) return Result.Failure("VALIDATION", "HEAD is not attached to $branch")
        // With an old value, update-ref changes the ref only if it still equals expectedParent;
        // otherwise git exits non-zero.
        return runGit(repository, "update-ref", "-m", "delivery: advance $branch", "refs/heads/$branch", commit, expectedParent)
    }

    private companion object {
        /** Git must never prompt, ask a helper for a password, or read system-wide config. */
        val QUIET_GIT = mapOf("GIT_TERMINAL_PROMPT" to "0", "GIT_ASKPASS" to "true", "SSH_ASKPASS" to "true", "GIT_CONFIG_NOSYSTEM" to "1")
        val URL_CREDENTIAL = Regex("""(://)[^/\s:@]+:[^/\s@]+@""")

        fun redact(text: String) = URL_CREDENTIAL.replace(text, "$1***@")
    }
}
