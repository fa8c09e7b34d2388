package app.host.account

import app.host.security.InMemoryCredentialStore
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The sealed offline lease: honoured unaltered for its own account only, until it runs out. */
class OfflineCustomerAuthorityLeaseStoreTest {
    private val now = AtomicLong(1_700_000_000_000L)
    private val session = AccountAuthStatus.SignedIn("acct-1", "User", "tnt-personal-1", now.get() + 100 * 3_600_000L)

    @Test
    fun a_sealed_lease_verifies_until_it_is_tampered_with_then_it_is_deleted() {
        val file = Files.createTempDirectory("lease").resolve("lease.json")
        val store = OfflineCustomerAuthorityLeaseStore(InMemoryCredentialStore(), file, { false }, now::get)
        assertNotNull(store.seal(session, listOf("tnt-biz-1")))
        assertEquals(listOf("tnt-biz-1"), assertNotNull(store.verify(session, now.get())).entitledBusinessIds)
        assertNull(store.verify(session.copy(accountId = "acct-2"), now.get()))

        Files.writeString(file, Files.readString(file).replace("tnt-biz-1", "tnt-forged"))
        assertNull(store.verify(session, now.get()))
        assertFalse(Files.exists(file))
    }

    @Test
    fun a_lease_runs_out_after_its_window_and_a_hosted_host_keeps_none() {
        val file = Files.createTempDirectory("lease").resolve("lease.json")
        val keychain = InMemoryCredentialStore()
        val store = OfflineCustomerAuthorityLeaseStore(keychain, file, { false }, now::get)
        store.seal(session, emptyList())
        assertNotNull(store.verify(session, now.get() + OfflineCustomerAuthorityLeaseStore.OFFLINE_WINDOW_MILLIS - 1))
        assertNull(store.verify(session, now.get() + OfflineCustomerAuthorityLeaseStore.OFFLINE_WINDOW_MILLIS))

        keychain.removeByProviderId(OfflineCustomerAuthorityLeaseStore.KEY_ID)
        assertNull(store.verify(session, now.get()))
        assertFalse(Files.exists(file))

        val hosted = OfflineCustomerAuthorityLeaseStore(keychain, file, { true }, now::get)
        assertNull(hosted.seal(session, emptyList()))
        assertFalse(Files.exists(file))
        store.seal(session, emptyList())
        assertTrue(Files.exists(file))
        store.revoke()
        assertFalse(Files.exists(file))
    }
}
