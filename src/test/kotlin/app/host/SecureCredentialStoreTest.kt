/*
 * Tests InMemoryCredentialStore's store, retrieve, remove and group-storage operations, and checks
 * that ProviderRepository keeps only the credential reference, not the secret. JUnit Jupiter
 * creates a new test instance per method by default, so each test gets its own store, temp-dir
 * database and repository, and tearDown closes that database afterwards. In two tests, a ref
 * issued by the store is passed to upsertProvider. The tests then check that neither the returned
 * provider's string form nor the credential_ref column holds the secret.
 */
package app.host

import app.host.persistence.Database
import app.host.persistence.ProviderRepository
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStoreException
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class SecureCredentialStoreTest {
    private val tempDir = createTempDir("colter-cred-test")
    private val db: Database = Database.open("${tempDir.absolutePath}/app.db")
    private val store = InMemoryCredentialStore()
    private val providers = ProviderRepository(db)

    @AfterEach
    fun tearDown() {
        db.close()
        tempDir.delete()
    }

    @Test
    fun `store retrieve remove round trip`() {
        // The returned ref is the handle used for all later lookups and removal of this secret.
        val ref = store.store("prov-azure-1", "super-secret-key")
        assertNotNull(ref)

        assertEquals("super-secret-key", store.retrieve(ref))

        store.remove(ref)
        // After removal, retrieve is expected to return null rather than throw.
        assertNull(store.retrieve(ref))
    }

    @Test
    fun `remove is idempotent`() {
        val ref = store.store("prov-x", "k")
        store.remove(ref)
        // Second remove must not throw.
        store.remove(ref)
    }

    @Test
    fun `default group storage preserves individual provider storage`() {
        val credentials = linkedMapOf(
            "prov-a" to "key-a",
            "prov-b" to "key-b",
        )

        // Stores several secrets in one call, keyed by provider id. The secrets are read back by
        // provider id, not by ref.
        store.storeGroup(credentials)

        assertEquals(
            expected = credentials,
            actual = credentials.keys.associateWith { providerId ->
                store.retrieveByProviderId(providerId)
            },
        )

        // An empty map must throw SecureCredentialStoreException. The assertion that follows
        // checks that this failed call left the entries stored earlier unchanged.
        assertFailsWith<SecureCredentialStoreException> { store.storeGroup(emptyMap()) }

        assertEquals(
            expected = credentials,
            actual = credentials.keys.associateWith { providerId ->
                store.retrieveByProviderId(providerId)
            },
        )
    }

    @Test
    fun `separate providers have separate refs`() {
        val a = store.store("prov-a", "ka")
        val b = store.store("prov-b", "kb")
        // Each provider must get its own ref, and each ref must resolve only to its own secret.
        assertNotEquals(a, b)

        assertEquals("ka", store.retrieve(a))
        assertEquals("kb", store.retrieve(b))
    }

    @Test
    fun `provider dto carries credential ref not secret`() {
        val secret = "azure-key-12345"
        val ref = store.store("prov-azure-1", secret)

        val provider = providers.upsertProvider(
            id = "prov-azure-1",
            type = ProviderType.AZURE_AI_FOUNDRY,
            label = "Azure",
            endpoint = "https://example.azure.com",
            locationType = ExecutionLocation.CLOUD,
            defaultPrivacy = PrivacyClassification.PRIVATE_CLOUD,
            enabled = true,
            credentialRef = ref,
            defaultModel = "gpt-4",
        )

        assertEquals(ref, provider.credentialRef)
        assertTrue(provider.toString().contains(ref))
        // The provider's string form must show the ref but never the secret value.
        assertTrue(!provider.toString().contains(secret), "secret must not appear in ProviderDto")
    }

    @Test
    fun `raw secret is not in sqlite`() {
        val secret = "do-not-persist-me"
        val ref = store.store("prov-ollama", secret)

        providers.upsertProvider(
            id = "prov-ollama",
            type = ProviderType.OLLAMA,
            label = "Ollama",
            endpoint = "http://localhost:11434",
            locationType = ExecutionLocation.LOCAL,
            defaultPrivacy = PrivacyClassification.LOCAL_ONLY,
            enabled = true,
            credentialRef = ref,
            defaultModel = null,
        )

        // Query the raw row via the underlying DB connection.
        val raw = db.withConnection { c ->
            val stmt = c.createStatement()
            // Reads the column with plain SQL, bypassing the repository, so the check sees exactly
            // what was written to the table.
            stmt.executeQuery("SELECT credential_ref FROM provider_config WHERE id = 'prov-ollama'").use { rs ->
                if (rs.next()) rs.getString("credential_ref") else null
            }
        }

        assertEquals(ref, raw)
        // Confirms the ref is not the secret itself. Without this, the equality check above would
        // also pass if the secret had been stored as its own ref.
        assertTrue(ref != secret, "credential ref must differ from the secret")
    }
}
