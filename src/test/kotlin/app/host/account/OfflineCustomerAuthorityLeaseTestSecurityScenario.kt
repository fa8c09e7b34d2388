/*
 * Exercises the offline authority lease as a sequence of security checks that share one temp lease
 * file, one in-memory keychain and one adjustable clock. The steps run in a fixed order, and each
 * one depends on the state the previous step left behind. An online resolve writes a lease. The
 * lease is then tampered with, stripped of its key, aged past expiry and revoked, and each time an
 * offline resolve must demand reconnection. The scenario ends by checking that a store built with
 * a true third argument refuses leases, and that signing out through the coordinator deletes the
 * lease file.
 */
package app.host.account

import app.host.account.OfflineCustomerAuthorityLeaseTest.SwitchableAuthority
import app.host.module.auth.SyntheticHttpExecutor
import app.host.security.InMemoryCredentialStore

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.text.replace

suspend fun OfflineCustomerAuthorityLeaseTest.runSecurityScenario() {
        // Every file the stores write lives under this directory, so the finally block can remove
        // them all, even after a failed assertion.
        val tempDir = Files.createTempDirectory("colter-offline-lease-security")
        val leaseFile = tempDir.resolve("offline-authority-lease.json")
        // The clock is mutable so that the expiry step can move time forward and every store and
        // resolver then sees the same new time.
        val nowMillis = AtomicLong(1700000000000L)
        val offlineWindowMillis = 172800000L
        // The token expires 48 hours (172800000 ms) after the starting clock value.
        val tokenExpiry = nowMillis.get() + offlineWindowMillis
        val session = AccountAuthStatus.SignedIn(
            "acct-sec-1",
            "Security Test User",
            "tnt-personal-sec-1",
            tokenExpiry,
        )

        try {
            val keychain = InMemoryCredentialStore()
            val leaseStore1 = OfflineCustomerAuthorityLeaseStore(
                keychain,
                leaseFile,
                { false },
                { nowMillis.get() },
            )
            val authority = SwitchableAuthority("acct-sec-1")
            authority.mode = SwitchableAuthority.Mode.OFFLINE_IO_EXCEPTION
            // The authority starts offline, so this first resolve has no lease to fall back on.
            var resolver1 = NativeCustomerPrincipalResolver(
                authority,
                { 1L },
                offlineAuthorityLeaseStore = leaseStore1,
                nativeAuthorityEnabled = { false },
                clock = { nowMillis.get() },
            )

            // Unverified session: first resolve must demand reconnection.
            val initialOfflineError = assertFailsWith<NativeCustomerPrincipalResolutionException> {
                resolver1.resolve(session)
            }
            assertEquals(503, initialOfflineError.status)
            assertEquals("OFFLINE_AUTHORITY_RECONNECT_REQUIRED", initialOfflineError.code)
            assertEquals(
                "Colter is offline and needs an internet connection to verify your account and subscription before " +
                    "starting this session. Once verified online, local Qwen conversations remain available offline " +
                    "for up to 72 hours while your session is active.",
                initialOfflineError.customerMessage,
            )
            // Once the authority is back online, the resolve succeeds and writes the lease file
            // that the next step inspects.
            authority.mode = SwitchableAuthority.Mode.ONLINE_INDIVIDUAL_ONLY
            resolver1.resolve(session)

            // Tampered lease file must be rejected and deleted.
            assertTrue(Files.isRegularFile(leaseFile))
            val leaseJson = Files.readString(leaseFile, StandardCharsets.UTF_8)
            // The JSON text is edited directly to grant a forged business ID, while the rest of
            // the file, including any stored seal, is left as it was.
            val tamperedJson = leaseJson.replace("\"entitledBusinessIds\":[]", "\"entitledBusinessIds\":[\"tnt-forged-business\"]")
            Files.writeString(leaseFile, tamperedJson, StandardCharsets.UTF_8)
            authority.mode = SwitchableAuthority.Mode.OFFLINE_TRANSPORT_503
            // The new resolver shares only leaseStore1, the authority and the clock with the
            // earlier one, so the offline result depends on what the store reads back from disk.
            resolver1 = NativeCustomerPrincipalResolver(
                authority,
                { 1L },
                offlineAuthorityLeaseStore = leaseStore1,
                nativeAuthorityEnabled = { false },
                clock = { nowMillis.get() },
            )
            val tamperError = assertFailsWith<NativeCustomerPrincipalResolutionException> {
                resolver1.resolve(session)
            }
            assertEquals(503, tamperError.status)
            assertEquals("OFFLINE_AUTHORITY_RECONNECT_REQUIRED", tamperError.code)
            // A rejected tampered lease must leave no file behind, not merely fail this one read.
            assertFalse(Files.exists(leaseFile), "Tampered lease file must be deleted immediately")
            authority.mode = SwitchableAuthority.Mode.ONLINE_INDIVIDUAL_ONLY
            // The resolver state is cleared before going online again, so this resolve writes a
            // fresh, correctly sealed lease for the next step.
            resolver1.invalidateAll()
            resolver1.resolve(session)

            // Missing HMAC key must be rejected.
            assertTrue(Files.isRegularFile(leaseFile))
            // Removing the signing key from the keychain leaves the lease file intact, so only the
            // missing key can cause the rejection that follows.
            keychain.removeByProviderId("colter-offline-authority-hmac-v1")
            authority.mode = SwitchableAuthority.Mode.OFFLINE_IO_EXCEPTION
            resolver1 = NativeCustomerPrincipalResolver(
                authority,
                { 1L },
                offlineAuthorityLeaseStore = leaseStore1,
                nativeAuthorityEnabled = { false },
                clock = { nowMillis.get() },
            )
            val missingKeyError = assertFailsWith<NativeCustomerPrincipalResolutionException> {
                resolver1.resolve(session)
            }
            assertEquals("OFFLINE_AUTHORITY_RECONNECT_REQUIRED", missingKeyError.code)
            authority.mode = SwitchableAuthority.Mode.ONLINE_INDIVIDUAL_ONLY
            resolver1.resolve(session)

            // Expired lease must be rejected.
            assertTrue(Files.isRegularFile(leaseFile))
            // Moving the clock forward 49 hours (176400000 ms) puts it one hour past the session's
            // original token expiry.
            nowMillis.addAndGet(176400000L)
            authority.mode = SwitchableAuthority.Mode.OFFLINE_IO_EXCEPTION
            resolver1 = NativeCustomerPrincipalResolver(
                authority,
                { 1L },
                offlineAuthorityLeaseStore = leaseStore1,
                nativeAuthorityEnabled = { false },
                clock = { nowMillis.get() },
            )
            val expiredError = assertFailsWith<NativeCustomerPrincipalResolutionException> {
                resolver1.resolve(session)
            }
            assertEquals("OFFLINE_AUTHORITY_RECONNECT_REQUIRED", expiredError.code)
            // A new session expiring 72 hours (259200000 ms) after the advanced clock lets the
            // online resolve issue a valid lease again.
            val freshSession = session.copy(
                tokenExpiresAtMillis = nowMillis.get() + 259200000L,
            )
            authority.mode = SwitchableAuthority.Mode.ONLINE_INDIVIDUAL_ONLY
            resolver1.resolve(freshSession)

            // Authoritative revocations must delete the lease immediately.
            assertTrue(Files.isRegularFile(leaseFile))
            // Each revocation status is tested from a clean start: resolve online to recreate the
            // lease, switch to the revoking mode, then expect that status and a deleted file.
            listOf(
                SwitchableAuthority.Mode.ONLINE_UNAUTHORIZED_401 to 401,
                SwitchableAuthority.Mode.ONLINE_FORBIDDEN_403 to 403,
            ).forEach { (revokedMode, expectedStatus) ->
                authority.mode = SwitchableAuthority.Mode.ONLINE_INDIVIDUAL_ONLY
                val revokingResolver = NativeCustomerPrincipalResolver(
                    authority,
                    { 1L },
                    offlineAuthorityLeaseStore = leaseStore1,
                    nativeAuthorityEnabled = { false },
                    clock = { nowMillis.get() },
                )
                revokingResolver.resolve(freshSession)
                assertTrue(Files.isRegularFile(leaseFile))
                authority.mode = revokedMode
                // Cached results are cleared so that this resolve actually sees the revoking mode
                // instead of the earlier successful answer.
                revokingResolver.invalidateAll()
                val deniedOnline = assertFailsWith<NativeCustomerPrincipalResolutionException> {
                    revokingResolver.resolve(freshSession)
                }
                assertEquals(expectedStatus, deniedOnline.status)
                assertFalse(
                    Files.exists(leaseFile),
                    "Authoritative $revokedMode must delete offline lease immediately",
                )
                // With the lease gone, falling back offline must fail, which shows that revocation
                // cannot be bypassed by going offline.
                authority.mode = SwitchableAuthority.Mode.OFFLINE_IO_EXCEPTION
                val postRevokeOffline = assertFailsWith<NativeCustomerPrincipalResolutionException> {
                    revokingResolver.resolve(freshSession)
                }
                assertEquals("OFFLINE_AUTHORITY_RECONNECT_REQUIRED", postRevokeOffline.code)
            }

            // Hosted store, sign-in, and sign-out.
            val hostedStore1 = OfflineCustomerAuthorityLeaseStore(
                keychain,
                leaseFile,
                { true },
                { nowMillis.get() },
            )
            // With a true third argument, sealing returns null and verifying finds nothing, even
            // for a session that the other store accepts.
            assertNull(hostedStore1.seal(freshSession, listOf("tnt-biz-1")))
            assertNull(hostedStore1.verify(freshSession, nowMillis.get()))
            authority.mode = SwitchableAuthority.Mode.ONLINE_INDIVIDUAL_ONLY
            // The keychain is given a signed-in session for the same account, so signOut has an
            // active session to end.
            storeSignedInDesktopSession(
                keychain,
                freshSession.accountId,
                freshSession.personalTenantId,
                freshSession.tokenExpiresAtMillis,
            )
            // This counter records that the account-changed callback ran. In this test, that
            // callback is the only thing that revokes leaseStore1.
            var accountChangedCalls = 0
            val coordinator1 = AccountAuthCoordinator(
                config = EntraHostConfig(
                    authority = "https://login.identity.example/tenant",
                    clientId = "desktop-client",
                    controlPlaneBaseUrl = "https://cp.control.example",
                    controlPlaneScope = "api://control/access",
                ),
                credentialStore = keychain,
                httpExecutor = SyntheticHttpExecutor { _, _ ->
                    throw IllegalStateException("No untrusted identity callback is expected")
                },
                clock = { nowMillis.get() },
                onAccountChanged = {
                    accountChangedCalls += 1
                    leaseStore1.revoke()
                },
            )
            // The earlier revocation steps deleted the lease, so it is sealed again here to give
            // sign-out a file to remove.
            leaseStore1.seal(freshSession, emptyList())
            assertTrue(Files.isRegularFile(leaseFile))
            coordinator1.signOut()

            // At least one callback is required rather than exactly one, so extra account-change
            // notifications during sign-out still pass.
            assertTrue(accountChangedCalls >= 1)
            assertFalse(Files.exists(leaseFile), "Sign-out must delete offline authority lease")
        } finally {
            // Removing the temp tree recursively also clears any lease file that a failed step
            // left behind.
            tempDir.toFile().deleteRecursively()
        }
    }
