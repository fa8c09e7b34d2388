/*
 * Checks the auth browser launcher in four areas. It maps a started process's exit state to a
 * result code and builds the exact Chrome argument list for a new or reused window. It decides
 * whether a profile lock names a live browser bound to that profile, and falls back to open while
 * rejecting bad URLs. Real short-lived shell processes drive the timing tests, while injected
 * lambdas record commands or answer command lookups so no browser is launched. Each test that
 * needs a temp directory deletes it in a finally block.
 */
package app.host.account

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import org.junit.jupiter.api.Test

class ColterAuthBrowserLauncherTest {
    @Test
    fun completed_browser_handoff_does_not_wait_for_the_cold_start_grace_period() {
        // The process has already exited with 0 before startedProcessResult sees it, so the result
        // must come back at once instead of after a fixed grace sleep; 500 ms is the bound that
        // would catch such a wait.
        val process = ProcessBuilder("sh", "-c", "exit 0").start()
        assertEquals(0, process.waitFor())

        val measured = measureTimedValue { ColterAuthBrowserLauncher.startedProcessResult(process) }

        assertEquals(0, measured.value)
        assertTrue(
            measured.duration < 500.milliseconds,
            "Completed browser handoff took ${measured.duration}",
        )
    }

    @Test
    fun immediate_browser_launch_failure_is_reported_without_a_fixed_delay() {
        // An already-dead process with exit code 23 must have that code returned unchanged, so a
        // failed handoff reports its own status.
        val process = ProcessBuilder("sh", "-c", "exit 23").start()
        assertEquals(23, process.waitFor())

        assertEquals(23, ColterAuthBrowserLauncher.startedProcessResult(process))
    }

    @Test
    fun live_cold_browser_process_keeps_the_bounded_launch_grace_period() {
        // exec makes sleep replace the shell, so the child stays alive for 30 seconds; a live
        // process must yield 0 and still be running afterwards, and the finally block destroys and
        // reaps it so it cannot outlive the test.
        val process = ProcessBuilder("sh", "-c", "exec sleep 30").start()
        try {
            assertEquals(0, ColterAuthBrowserLauncher.startedProcessResult(process))
            assertTrue(process.isAlive)
        } finally {
            process.destroy()
            process.waitFor()
        }
    }

    @Test
    fun arguments_open_only_one_auth_tab_in_a_new_isolated_incognito_window() {
        val authorizationUrl = "https://login.example.test/authorize?state=redacted"

        // Order is fixed: executable, dedicated profile directory, the two first-run suppressions,
        // incognito, new-window, then the URL as the single positional argument.
        assertEquals(
            listOf(
                "/Applications/Test Chrome",
                "--user-data-dir=/isolated/colter-auth",
                "--no-first-run",
                "--no-default-browser-check",
                "--incognito",
                "--new-window",
                authorizationUrl,
            ),
            ColterAuthBrowserLauncher.arguments(
                authorizationUrl = authorizationUrl,
                profileDirectory = "/isolated/colter-auth",
                chromeExecutable = "/Applications/Test Chrome",
            ),
        )
    }

    @Test
    fun arguments_open_only_one_auth_tab_when_reusing_the_isolated_incognito_window() {
        val authorizationUrl = "https://login.example.test/authorize?state=redacted"

        // Reuse drops only --new-window, so the URL opens as a tab in the window that profile
        // already has, with every other argument identical.
        assertEquals(
            listOf(
                "/Applications/Test Chrome",
                "--user-data-dir=/isolated/colter-auth",
                "--no-first-run",
                "--no-default-browser-check",
                "--incognito",
                authorizationUrl,
            ),
            ColterAuthBrowserLauncher.arguments(
                authorizationUrl = authorizationUrl,
                profileDirectory = "/isolated/colter-auth",
                chromeExecutable = "/Applications/Test Chrome",
                reuseExistingWindow = true,
            ),
        )
    }

    @Test
    fun a_closed_auth_window_is_reopened_with_one_auth_tab_for_subsequent_sign_in() {
        val profileDirectory = Files.createTempDirectory("colter-auth-browser")
        val lock = profileDirectory.resolve("SingletonLock")
        // The lock is a symlink whose target ends in a pid, 43199 here, which the launcher passes
        // to processCommand.
        Files.createSymbolicLink(lock, Path.of("host-name-43199"))
        val authorizationUrl = "https://login.example.test/authorize?state=next-attempt"

        try {
            val reuseExistingWindow = ColterAuthBrowserLauncher.profileHasActiveBrowser(
                profileDirectory = profileDirectory.toString(),
                processCommand = { null },
            )
            val arguments = ColterAuthBrowserLauncher.arguments(
                authorizationUrl = authorizationUrl,
                profileDirectory = profileDirectory.toString(),
                chromeExecutable = "/Applications/Test Chrome",
                reuseExistingWindow = reuseExistingWindow,
            )

            assertFalse(reuseExistingWindow)
            assertTrue("--incognito" in arguments)
            assertTrue("--new-window" in arguments)
            // After dropping the executable, the only argument not starting with -- must be the
            // URL, so exactly one auth tab opens.
            assertEquals(
                listOf(authorizationUrl),
                arguments.drop(1).filterNot { it.startsWith("--") },
            )
            assertTrue("--user-data-dir=$profileDirectory" in arguments)
        } finally {
            profileDirectory.toFile().deleteRecursively()
        }
    }

    @Test
    fun profile_owner_must_be_live_and_bound_to_the_exact_dedicated_profile() {
        val profileDirectory = Files.createTempDirectory("colter-auth-browser")
        val lock = profileDirectory.resolve("SingletonLock")
        Files.createSymbolicLink(lock, Path.of("host-name-43199"))
        // The expected flag uses the absolute path, so the match is made against the resolved
        // profile directory, not the string as given.
        val expectedArgument = "--user-data-dir=${profileDirectory.toFile().absolutePath}"

        try {
            assertTrue(
                ColterAuthBrowserLauncher.profileHasActiveBrowser(profileDirectory.toString()) {
                    // True only when the pid read from the lock target, 43199, resolves to a
                    // command line holding this exact --user-data-dir flag.
                    pid -> if (pid == 43199L) listOf(expectedArgument) else null
                },
            )
            assertFalse(
                ColterAuthBrowserLauncher.profileHasActiveBrowser(profileDirectory.toString()) {
                    // A live process for another profile must not count as owning this one, and
                    // neither must a pid with no command line.
                    listOf("--user-data-dir=/another/profile")
                },
            )
            assertFalse(
                ColterAuthBrowserLauncher.profileHasActiveBrowser(profileDirectory.toString()) {
                    null
                },
            )
        } finally {
            profileDirectory.toFile().deleteRecursively()
        }
    }

    @Test
    fun falls_back_to_macos_open_when_chrome_is_not_installed_and_rejects_unsafe_urls() {
        val directory = Files.createTempDirectory("colter-open-fallback").toFile()
        val open = directory.resolve("open")
        // A minimal executable script gives the fallback a real, runnable open path.
        open.writeText("#!/bin/sh\nexit 0\n")
        open.setExecutable(true)
        // The Chrome path names a file that is never created, forcing the launcher onto the open
        // fallback.
        val missingChrome = directory.resolve("Missing Chrome").absolutePath
        val authorizationUrl = "https://checkout.revolut.com/pay/session-123"
        val commands = mutableListOf<List<String>>()

        try {
            val result = ColterAuthBrowserLauncher.open(
                authorizationUrl = authorizationUrl,
                startProcess = { command ->
                    commands += command
                    0
                },
                chromeExecutablePath = missingChrome,
                openExecutablePath = open.absolutePath,
            )

            assertEquals(ColterAuthBrowserLauncher.Result.Opened, result)
            // The fallback runs open with the URL as its sole argument and adds no flags.
            assertEquals(listOf(listOf(open.absolutePath, authorizationUrl)), commands)

            // The list covers a file scheme, a script scheme, a value shaped like an option flag,
            // userinfo in the authority, and empty input; each must return Unavailable.
            listOf(
                "file:///etc/passwd",
                "javascript:alert(1)",
                "-aCalculator",
                "https://user@checkout.revolut.com/pay/123",
                "",
            ).forEach { unsafeUrl ->
                assertEquals(
                    ColterAuthBrowserLauncher.Result.Unavailable,
                    ColterAuthBrowserLauncher.open(
                        authorizationUrl = unsafeUrl,
                        startProcess = { command ->
                            commands += command
                            0
                        },
                        chromeExecutablePath = missingChrome,
                        openExecutablePath = open.absolutePath,
                    ),
                    "Unsafe URL should be rejected: $unsafeUrl",
                )
            }
            // The list still holds only the first command, so none of the rejected URLs reached
            // startProcess.
            assertEquals(1, commands.size)
        } finally {
            directory.deleteRecursively()
        }
    }
}
