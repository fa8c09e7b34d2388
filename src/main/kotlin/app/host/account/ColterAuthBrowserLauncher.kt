package app.host.account

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Opens sign-in and checkout pages for the desktop: in a dedicated, isolated Chrome profile
 * (incognito, one auth tab) when Chrome is installed, otherwise with the system `open` command.
 * Only HTTPS pages (or plain HTTP to loopback) without credentials in the URL are ever opened, so
 * a URL can never turn into a file, a script or a command-line flag.
 */
object ColterAuthBrowserLauncher {
    enum class Result { Opened, Unavailable }

    private const val DEFAULT_CHROME = "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"
    private const val DEFAULT_OPEN = "/usr/bin/open"
    private const val LAUNCH_GRACE_MILLIS = 1_500L

    private val defaultProfileDirectory: String
        get() = File(System.getProperty("user.home"), ".colter/auth-browser").absolutePath

    /**
     * Opens [authorizationUrl]; [startProcess] runs a command and returns its launch result
     * (0 = opened).
     */
    fun open(
        authorizationUrl: String,
        startProcess: (List<String>) -> Int = ::startAndObserve,
        chromeExecutablePath: String = DEFAULT_CHROME,
        openExecutablePath: String = DEFAULT_OPEN,
        profileDirectory: String = defaultProfileDirectory,
    ): Result {
        // A URL starting with "-" is refused as well, so it can never be read as a flag by Chrome
        // or by `open`.
        if (!EntraHostConfig.trustedUrl(authorizationUrl) || authorizationUrl.startsWith("-")) return Result.Unavailable
        val command = when {
            File(chromeExecutablePath).canExecute() -> {
                // The profile directory must exist before the lock check below reads
                // `SingletonLock` inside it.
                Files.createDirectories(Path.of(profileDirectory))
                // When a live browser already owns the profile, the tab goes into its existing
                // window and no `--new-window` is added.
                arguments(authorizationUrl, profileDirectory, chromeExecutablePath, profileHasActiveBrowser(profileDirectory))
            }
            File(openExecutablePath).canExecute() -> listOf(openExecutablePath, authorizationUrl)
            else -> return Result.Unavailable
        }
        // A throwing [startProcess] counts as -1. Only a result of exactly 0 is reported as
        // Opened.
        return if (runCatching { startProcess(command) }.getOrDefault(-1) == 0) Result.Opened else Result.Unavailable
    }

    /**
     * Chrome arguments for one auth tab in the isolated profile: a new incognito window unless
     * [reuseExistingWindow], the URL last and the only non-flag argument.
     */
    fun arguments(
        authorizationUrl: String,
        profileDirectory: String,
        chromeExecutable: String,
        reuseExistingWindow: Boolean = false,
    ): List<String> = buildList {
        add(chromeExecutable)
        add("--user-data-dir=$profileDirectory")
        add("--no-first-run")
        add("--no-default-browser-check")
        add("--incognito")
        if (!reuseExistingWindow) add("--new-window")
        add(authorizationUrl)
    }

    /**
     * True when a live process owns the profile: Chrome's `SingletonLock` link names `<host>-<pid>`,
     * and that pid's command line ([processCommand], null when no such process) must carry this
     * exact profile directory. A stale lock from a closed browser does not count.
     */
    fun profileHasActiveBrowser(
        profileDirectory: String,
        processCommand: (Long) -> List<String>? = ::commandOf,
    ): Boolean {
        val lock = Path.of(profileDirectory, "SingletonLock")
        if (!Files.isSymbolicLink(lock)) return false
        // The link target is `<host>-<pid>`, and only the text after the last '-' is parsed, so a
        // dashed host name still works. For example, "my-mac-4321" gives 4321. A tail that is not
        // a number means no active browser.
        val pid = runCatching { Files.readSymbolicLink(lock).toString().substringAfterLast('-').toLong() }.getOrNull() ?: return false
        // The match is exact equality with the absolute path, so a relative [profileDirectory]
        // still compares correctly.
        val expected = "--user-data-dir=${File(profileDirectory).absolutePath}"
        return processCommand(pid)?.any { it == expected } == true
    }

    /**
     * The launch result of a just-started browser: its exit code when it already ended (at once,
     * without waiting), otherwise 0 after a bounded grace period in which an immediate failure can
     * still show. A browser that keeps running is left running.
     */
    fun startedProcessResult(process: Process): Int {
        if (!process.isAlive) return process.exitValue()
        // If the process exits within 1.5 s, its exit code decides. If it is still running after
        // that, it counts as opened (0).
        return if (process.waitFor(LAUNCH_GRACE_MILLIS, TimeUnit.MILLISECONDS)) process.exitValue() else 0
    }

    /**
     * Output is merged and discarded so the browser never blocks writing to a pipe that nobody
     * reads.
     */
    private fun startAndObserve(command: List<String>): Int =
        startedProcessResult(ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start())

    private fun commandOf(pid: Long): List<String>? =
        ProcessHandle.of(pid).orElse(null)?.info()?.let { info ->
            val command = info.command().orElse(null) ?: return@let null
            // A process whose arguments are not visible yields only its command, so the profile
            // flag cannot match.
            listOf(command) + info.arguments().map { it.toList() }.orElse(emptyList())
        }
}
