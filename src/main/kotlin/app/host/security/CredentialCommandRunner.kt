package app.host.security

/** What one keychain command printed and how it ended. */
data class CredentialCommandResult(val exit: Int, val stdout: String)

/** Runs the OS keychain commands; injectable so stores can be exercised without a real keychain. */
fun interface CredentialCommandRunner {
    fun run(command: List<String>, input: String?): CredentialCommandResult
}

/** The app binary's own keychain helper flag; its operations may verify a whole bundle. */
private const val NATIVE_KEYCHAIN_FLAG = "--colter-keychain"

/**
 * The outer deadline for one keychain command. The native helper (app binary invoked with
 * [NATIVE_KEYCHAIN_FLAG] as its first argument) may verify a full credential bundle, so it gets
 * 60 s; every other command keeps 10 s, even one whose later argument merely holds the flag text.
 */
fun credentialCommandTimeoutSeconds(command: List<String>): Long =
    if (command.getOrNull(1) == NATIVE_KEYCHAIN_FLAG) 60L else 10L

/** Runs keychain commands as real processes; a missing program reads as exit code 127. */
object ProcessCredentialCommandRunner : CredentialCommandRunner {
    override fun run(command: List<String>, input: String?): CredentialCommandResult {
        val process = try {
            // stderr is discarded so it cannot fill a pipe; only stdout is returned.
            ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (_: java.io.IOException) {
            // 127 is the shell's code for a command not found.
            return CredentialCommandResult(127, "")
        }
        // Read while writing: a large value echoed back would otherwise fill the pipe and stall both sides.
        val stdout = java.util.concurrent.CompletableFuture.supplyAsync { String(process.inputStream.readAllBytes(), Charsets.UTF_8) }
        // use closes stdin even when input is null, so a program reading stdin sees end of input
        // instead of waiting.
        process.outputStream.use { out -> input?.let { out.write(it.toByteArray(Charsets.UTF_8)) } }
        if (!process.waitFor(credentialCommandTimeoutSeconds(command), java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly()
            // 124 matches the exit code of the coreutils timeout command.
            return CredentialCommandResult(124, "")
        }
        // Once the process has exited its stdout ends, so get returns after the reader finishes.
        return CredentialCommandResult(process.exitValue(), stdout.get())
    }
}

/** Runs one keychain command as a real process: stdin and stdout bytes pass unchanged, the exit status exactly. */
fun runCredentialCommand(command: List<String>, input: String?): CredentialCommandResult =
    ProcessCredentialCommandRunner.run(command, input)
