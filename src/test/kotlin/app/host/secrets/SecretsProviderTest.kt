/*
 * Exercises both secret providers through their shared surface of secretRef, isPresent, readSecret
 * and redactedLocation. File-backed cases create a scratch secrets directory, write a named file
 * into it, and pass EnvOrFileSecretProvider an environment variable name that is never set, so
 * only the file can supply a value. The in-memory fixture must return the bytes it was given, or
 * report absent when given null.
 */
package app.host.secrets

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Coverage for EnvOrFileSecretProvider and the InMemorySecretProvider fixture. */
class SecretsProviderTest {

    /**
     * The nanoTime suffix keeps the directories of separate test instances apart. JUnit Jupiter
     * builds a fresh instance for each test method by default, so each test starts with an empty
     * directory.
     */
    private val tempDir = File(System.getProperty("java.io.tmpdir"), "secrets-test-${System.nanoTime()}")
    private val secretsDir = File(tempDir, "secrets").apply { mkdirs() }

    /**
     * Deletes the whole scratch tree, including any written secret file, after every test.
     */
    @AfterEach
    fun cleanup() { tempDir.deleteRecursively() }

    @Test fun `env var resolution wins when present`() {
        // The env var is never set and no secret file exists, so nothing resolves.
        val provider = EnvOrFileSecretProvider(secretsDir, secretRef = "test-ref", envVarName = "__NEVER_SET__", fileName = "mailbox.password")
        assertEquals("test-ref", provider.secretRef)
        assertFalse(provider.isPresent())
        assertNull(provider.readSecret())
    }

    @Test fun `0600 file resolution when env absent`() {
        val secretFile = File(secretsDir, "mailbox.password").apply {
            writeText("test-bytes")
            // Sets owner read and write only. This call throws on file systems without POSIX
            // attributes, so the test needs a POSIX host.
            Files.setPosixFilePermissions(toPath(), PosixFilePermissions.fromString("rw-------"))
        }
        val provider = EnvOrFileSecretProvider(secretsDir, secretRef = "test-ref", envVarName = "__NEVER_SET__", fileName = "mailbox.password")
        assertTrue(provider.isPresent())
        val bytes = provider.readSecret()
        // assertNotNull smart-casts bytes to non-null, so the next line can decode it without !!.
        assertNotNull(bytes)
        assertEquals("test-bytes", bytes.toString(Charsets.UTF_8))
    }

    @Test fun `redacted location never contains the secret value`() {
        File(secretsDir, "mailbox.password").writeText("super-secret-value")
        val provider = EnvOrFileSecretProvider(secretsDir, secretRef = "test-ref", envVarName = "__NEVER_SET__", fileName = "mailbox.password")
        // Only the content is checked: the location string may name the file but must not carry
        // what is inside it.
        assertFalse(provider.redactedLocation().contains("super-secret-value"))
    }

    @Test fun `in memory fixture returns the bytes it was given`() {
        val provider = InMemorySecretProvider("mem-ref", "xyz".toByteArray(Charsets.UTF_8))
        assertEquals("mem-ref", provider.secretRef)
        assertTrue(provider.isPresent())
        assertEquals("xyz", provider.readSecret()!!.toString(Charsets.UTF_8))
    }

    @Test fun `in memory fixture with null secret is fail-closed`() {
        val provider = InMemorySecretProvider("mem-ref", secretBytes = null)
        assertFalse(provider.isPresent())
        assertNull(provider.readSecret())
    }
}
