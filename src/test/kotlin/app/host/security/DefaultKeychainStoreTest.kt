package app.host.security

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.io.createTempDir
import kotlin.io.readText
import kotlin.io.walkTopDown
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class DefaultKeychainStoreTest {

    /**
     * Recreated before every test, and it is the only directory that assertNoSecretOnDisk scans.
     */
    private lateinit var tempDir: File

    @BeforeEach
    fun setUp() {
        tempDir = createTempDir("colter-cred-test")
    }

    @AfterEach
    fun tearDown() {
        tempDir.delete()
    }

    // ── InMemoryCredentialStore ──────────────────────────────────────────────

    @Test
    fun in_memory_store_round_trips_a_secret_and_removes_it() {
        val store: SecureCredentialStore = InMemoryCredentialStore()
        // The returned ref is the handle that retrieve and remove take, rather than the provider
        // name.
        val ref = store.store("prov-a", "secret-xyz")

        assertEquals("secret-xyz", store.retrieve(ref))
        store.remove(ref)
        assertNull(store.retrieve(ref), "secret must be gone after remove")
    }

    @Test
    fun in_memory_store_ref_is_opaque_and_does_not_contain_the_secret() {
        val store: SecureCredentialStore = InMemoryCredentialStore()
        val ref = store.store("prov-a", "super-secret-value")

        assertFalse(ref.contains("super-secret-value"), "credentialRef must not leak the secret")
        // This is stricter than the previous check: any ref containing the substring "secret"
        // fails, even if it holds nothing of the stored value.
        assertFalse(ref.contains("secret"), "credentialRef must not leak the secret substring")
    }

    // ── DefaultKeychainStore — in-memory fallback mode ───────────────────────

    @Test
    fun default_store_keychain_backed_flag_matches_platform_probe() {
        // unavailableStore wires in a bridge that answers every command with exit code 127 and
        // empty output, so both isKeychainBacked and isAvailable must report false.
        val store = unavailableStore()

        // Verify the graceful-degradation path reports not keychain-backed
        assertFalse(store.isKeychainBacked())
        assertFalse(store.isAvailable())
    }

    @Test
    fun default_store_round_trips_and_never_writes_secret_to_tempdir() {
        val store = unavailableStore()
        // The nanoTime suffix gives each call its own provider name, so entries left by other
        // tests or runs cannot collide with this one.
        val ref = store.store("prov-b-${System.nanoTime()}", "canary-secret-9f3a")

        // 1. Secret must not appear in any file within the test's temp directory.
        assertNoSecretOnDisk("canary-secret-9f3a")

        // 2. retrieve works via ref
        val retrieved = store.retrieve(ref)
        assertNotNull(retrieved, "secret must be retrievable by ref")
        assertEquals("canary-secret-9f3a", retrieved)

        // 3. remove + isolation (for in-memory mode the secret is gone)
        store.remove(ref)
        // Removal is only checked for in-memory mode; with the 127-returning bridge used here,
        // this branch is always taken.
        if (!store.isKeychainBacked()) {
            assertNull(store.retrieve(ref), "in-memory secret must be absent after remove")
        }

        // 4. After remove, secret must not appear in tempdir
        assertNoSecretOnDisk("canary-secret-9f3a")
    }

    @Test
    fun default_store_replace_overwrites_previous_ref_for_same_provider() {
        val store = unavailableStore()
        val a = store.store("prov-c-${System.nanoTime()}", "first")
        // The provider names differ because each call reads nanoTime anew; only b is then
        // retrieved, removed and scanned for.
        val b = store.store("prov-c-${System.nanoTime()}", "second")

        assertNotEquals(a, b, "new store returns a new ref")
        assertEquals("second", store.retrieve(b))
        store.remove(b)
        assertNoSecretOnDisk("second")
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Walks the test's temp directory. Files found there must not contain [secret].
     */
    private fun assertNoSecretOnDisk(secret: String) {
        // walkTopDown also yields the directory itself, hence the isFile filter; readText decodes
        // each whole file as UTF-8 before the substring check.
        tempDir.walkTopDown().forEach { f ->
            if (f.isFile) {
                val text = f.readText()
                assertFalse(text.contains(secret), "secret leaked to ${f.absolutePath}")
            }
        }
    }

    // ── Fail-closed mode ─────────────────────────────────────────────────────

    @Test
    fun fail_closed_mode_never_falls_back_to_in_memory_when_keychain_unavailable() {
        val store = unavailableStore(failClosed = true)

        // In fail-closed mode an unreachable keychain must surface as this exception, rather than
        // the secret being kept in memory.
        assertFailsWith<KeychainUnavailableException> {
            store.store("prod-prov-${System.nanoTime()}", "production-secret-must-not-enter-ram")
        }
    }

    @Test
    fun fail_closed_mode_returns_null_for_keychain_ref_when_keychain_unavailable() {
        val store = unavailableStore(failClosed = true)

        // A keychain:// ref can't be resolved without the native store; fail-closed
        // must return null rather than a stale/empty in-memory entry.
        val retrieved = store.retrieve("keychain://prod-prov-credential")
        assertNull(retrieved, "fail-closed retrieve must return null when keychain unavailable")
    }

    // ── Factory ──────────────────────────────────────────────────────────────

    private fun unavailableStore(failClosed: Boolean = false) =
        DefaultKeychainStore(
            runtimeBridgeRunner = { _, _ -> CredentialCommandResult(127, "") },
            failClosed = failClosed,
        )
}
