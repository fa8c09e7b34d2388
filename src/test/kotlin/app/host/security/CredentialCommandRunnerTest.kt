/*
 * Pins the deadlines chosen by credentialCommandTimeoutSeconds. The app's native helper binary,
 * called with the keychain flag and any of five operations, gets 60 seconds. Everything else gets
 * 10.
 */
package app.host.security

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class CredentialCommandRunnerTest {
    @Test
    fun `native helper allows full bundle verification before its outer deadline`() {
        for (operation in listOf("probe", "retrieve-group", "store", "retrieve", "remove-group")) {
            assertEquals(60L, credentialCommandTimeoutSeconds(listOf(
                "/Applications/Colter.app/Contents/MacOS/Colter",
                "--colter-keychain",
                operation,
            )))
        }
    }

    @Test
    fun `ordinary commands keep the existing deadline`() {
        // The shell case passes the flag only as a shell argument, so merely containing the flag
        // does not earn the longer deadline. An empty command also gets 10.
        listOf(
            emptyList(),
            listOf("/usr/bin/security", "find-generic-password"),
            listOf("/usr/bin/security", "list-keychains"),
            listOf("/bin/sh", "-c", "--colter-keychain"),
        ).forEach { command ->
            assertEquals(10L, credentialCommandTimeoutSeconds(command))
        }
    }
}
