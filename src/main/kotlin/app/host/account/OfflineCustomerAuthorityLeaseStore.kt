package app.host.account

import app.host.security.SecureCredentialStore
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the account authority last confirmed for a signed-in desktop, kept so that local work can
 * go on while the authority cannot be reached: the account, its personal tenant, the business
 * tenants it was entitled to, and until when this may be relied on.
 */
@Serializable
data class OfflineCustomerAuthorityLease(
    val version: Int,
    val accountId: String,
    val personalTenantId: String,
    val entitledBusinessIds: List<String>,
    val sealedAtMillis: Long,
    val expiresAtMillis: Long,
)

/**
 * Keeps the offline authority lease of a desktop in [leaseFile], sealed with an HMAC whose key
 * lives only in the [keychain]. A lease is honoured only for the same account and personal tenant,
 * unaltered (a tampered or unverifiable file is deleted at once), and only until the earlier of
 * [OFFLINE_WINDOW_MILLIS] after it was sealed and the session's own expiry. A hosted server
 * ([isHosted]) never keeps one: its authority is always online.
 */
class OfflineCustomerAuthorityLeaseStore(
    private val keychain: SecureCredentialStore,
    private val leaseFile: Path,
    private val isHosted: () -> Boolean,
    private val nowMillis: () -> Long,
) {
    @Serializable
    private data class SealedLease(val lease: OfflineCustomerAuthorityLease, val mac: String)

    /**
     * The same encoder writes the file and produces the bytes the MAC is taken over, so a lease
     * must re-encode exactly as sealed. With unknown keys refused, a file carrying an extra field
     * fails to decode and is revoked by verify.
     */
    private val json = Json { ignoreUnknownKeys = false; encodeDefaults = true }

    /** Seals a new lease for [session] with the business tenants the authority just confirmed. */
    @Synchronized
    fun seal(session: AccountAuthStatus.SignedIn, entitledBusinessIds: List<String>): OfflineCustomerAuthorityLease? {
        if (isHosted()) return null
        val now = nowMillis()
        // Business ids are deduplicated and sorted so the same set always encodes, and so MACs,
        // the same way. The expiry is the earlier bound: sealed at t with a token ending at t + 24
        // h, the lease ends at t + 24 h, not t + 72 h.
        val lease = OfflineCustomerAuthorityLease(
            version = 1,
            accountId = session.accountId,
            personalTenantId = session.personalTenantId,
            entitledBusinessIds = entitledBusinessIds.distinct().sorted(),
            sealedAtMillis = now,
            expiresAtMillis = minOf(now + OFFLINE_WINDOW_MILLIS, session.tokenExpiresAtMillis),
        )
        // With no usable key nothing is written and no lease is returned.
        val key = key(create = true) ?: return null
        Files.createDirectories(leaseFile.toAbsolutePath().parent)
        // Written beside the target and moved into place, so a reader sees either the old lease or
        // the whole new one. ATOMIC_MOVE throws rather than fall back where the file system cannot
        // rename atomically.
        val temporary = leaseFile.resolveSibling(leaseFile.fileName.toString() + ".tmp")
        Files.writeString(temporary, json.encodeToString(SealedLease.serializer(), SealedLease(lease, mac(key, lease))), StandardCharsets.UTF_8)
        Files.move(temporary, leaseFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        return lease
    }

    /**
     * The lease for [session] if it verifies and is still in force at [atMillis], otherwise null.
     * A file that does not verify is deleted.
     */
    @Synchronized
    fun verify(session: AccountAuthStatus.SignedIn, atMillis: Long): OfflineCustomerAuthorityLease? {
        if (isHosted() || !Files.isRegularFile(leaseFile)) return null
        val sealed = runCatching {
            json.decodeFromString(SealedLease.serializer(), Files.readString(leaseFile, StandardCharsets.UTF_8))
        }.getOrNull()
        val key = key(create = false)
        // A missing key counts as tampering, because no lease can verify without it. isEqual
        // compares the two MAC strings in time that does not depend on where they first differ.
        if (sealed == null || key == null ||
            !MessageDigest.isEqual(mac(key, sealed.lease).toByteArray(), sealed.mac.toByteArray())
        ) {
            revoke()
            return null
        }
        val lease = sealed.lease
        // A lease of another account or tenant is not honoured but is left in place; only a failed
        // MAC deletes the file.
        if (lease.version != 1 || lease.accountId != session.accountId || lease.personalTenantId != session.personalTenantId) return null
        // A check time earlier than the sealing time (a clock set back) is refused, as is anything
        // at or past either expiry.
        if (atMillis >= lease.expiresAtMillis || atMillis >= session.tokenExpiresAtMillis || atMillis < lease.sealedAtMillis) return null
        return lease
    }

    /** Deletes the lease: after a sign-out, an account change or an authoritative refusal. */
    @Synchronized
    fun revoke() {
        Files.deleteIfExists(leaseFile)
    }

    private fun key(create: Boolean): ByteArray? {
        val stored = runCatching { keychain.retrieveByProviderId(KEY_ID) }.getOrNull()
        // A stored key that is not valid Base64 gives null even when create is true, so sealing
        // fails rather than replacing the key.
        if (stored != null) return runCatching { Base64.getDecoder().decode(stored) }.getOrNull()
        if (!create) return null
        // 32 random bytes, the 256-bit key size of HmacSHA256.
        val fresh = ByteArray(32).also(SecureRandom()::nextBytes)
        // The fresh key is returned only if the keychain stored it; otherwise a lease would be
        // sealed with a key that is then lost.
        return runCatching { keychain.store(KEY_ID, Base64.getEncoder().encodeToString(fresh)) }.map { fresh }.getOrNull()
    }

    private fun mac(key: ByteArray, lease: OfflineCustomerAuthorityLease): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        val digest = mac.doFinal(json.encodeToString(OfflineCustomerAuthorityLease.serializer(), lease).toByteArray(StandardCharsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    companion object {
        /** The keychain entry of the sealing key. */
        const val KEY_ID = "colter-offline-authority-hmac-v1"

        /** How long a lease may be relied on after the authority last confirmed it: 72 hours. */
        const val OFFLINE_WINDOW_MILLIS = 259_200_000L
    }
}
