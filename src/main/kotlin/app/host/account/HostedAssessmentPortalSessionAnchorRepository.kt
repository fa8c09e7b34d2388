package app.host.account

import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import app.shared.domain.AuthenticatedHuman
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.sql.ResultSet

/** Whether a portal session family may still be used. */
enum class HostedAssessmentPortalAnchorStatus { ACTIVE, REVOCATION_PENDING, REVOKED }

/**
 * The control-plane session family this host established for one principal, one browser session
 * and one organisation. Only hashes of the principal and the browser token are kept.
 */
data class HostedAssessmentPortalSessionAnchor(
    val principalKeyHash: String,
    val browserSessionHash: String,
    val organisationId: String,
    val sessionFamilyId: String,
    val status: HostedAssessmentPortalAnchorStatus,
    val createdAtEpochSeconds: Long,
    val updatedAtEpochSeconds: Long,
)

/**
 * The hosted portal's session anchors, so a browser session keeps its session family across
 * requests and restarts, and a signed-out family is never established again for the same token.
 */
class HostedAssessmentPortalSessionAnchorRepository(private val database: Database) {
    /**
     * Matches the exact principal, browser session and organisation; null when none is there.
     */
    fun anchor(principalKeyHash: String, browserSessionHash: String, organisationId: String): HostedAssessmentPortalSessionAnchor? =
        database.withConnection { c ->
            c.query(
                "SELECT * FROM hosted_portal_session_anchor WHERE principal_key_hash = ? AND browser_session_hash = ? AND organisation_id = ?",
                principalKeyHash, browserSessionHash, organisationId, map = ::read,
            ).firstOrNull()
        }

    /**
     * Ordered by creation time, then organisation, so the list comes back in a stable order.
     */
    fun anchorsForPrincipal(principalKeyHash: String): List<HostedAssessmentPortalSessionAnchor> =
        database.withConnection { c ->
            c.query(
                "SELECT * FROM hosted_portal_session_anchor WHERE principal_key_hash = ? ORDER BY created_at, organisation_id",
                principalKeyHash, map = ::read,
            )
        }

    /** The anchors of one browser session of a principal, in every organisation. */
    fun anchorsForSession(principalKeyHash: String, browserSessionHash: String): List<HostedAssessmentPortalSessionAnchor> =
        anchorsForPrincipal(principalKeyHash).filter { it.browserSessionHash == browserSessionHash }

    /** Records a new ACTIVE anchor; an anchor already there (a concurrent establish) wins. */
    fun insertIfAbsent(anchor: HostedAssessmentPortalSessionAnchor): HostedAssessmentPortalSessionAnchor = try {
        // An anchor already present is returned as it is, whatever its status. A revoked anchor is
        // therefore never replaced by a new ACTIVE one.
        database.transaction { c ->
        anchor(anchor.principalKeyHash, anchor.browserSessionHash, anchor.organisationId) ?: run {
            c.update(
                """INSERT INTO hosted_portal_session_anchor(principal_key_hash, browser_session_hash, organisation_id,
                   session_family_id, status, created_at, updated_at) VALUES (?,?,?,?,?,?,?)""",
                anchor.principalKeyHash, anchor.browserSessionHash, anchor.organisationId, anchor.sessionFamilyId,
                anchor.status.name, anchor.createdAtEpochSeconds, anchor.updatedAtEpochSeconds,
            )
            anchor
        }
        }
    } catch (e: Exception) {
        // A concurrent establish inserted the same anchor first; that one wins.
        anchor(anchor.principalKeyHash, anchor.browserSessionHash, anchor.organisationId) ?: throw e
    }

    /**
     * A pending anchor is no longer ACTIVE, so forwarding refuses it while its revocation is
     * unconfirmed.
     */
    fun markRevocationPending(principalKeyHash: String, browserSessionHash: String, organisationId: String, updatedAtEpochSeconds: Long) =
        setStatus(principalKeyHash, browserSessionHash, organisationId, HostedAssessmentPortalAnchorStatus.REVOCATION_PENDING, updatedAtEpochSeconds)

    fun revoke(principalKeyHash: String, browserSessionHash: String, organisationId: String, updatedAtEpochSeconds: Long) =
        setStatus(principalKeyHash, browserSessionHash, organisationId, HostedAssessmentPortalAnchorStatus.REVOKED, updatedAtEpochSeconds)

    private fun setStatus(
        principalKeyHash: String,
        browserSessionHash: String,
        organisationId: String,
        status: HostedAssessmentPortalAnchorStatus,
        updatedAtEpochSeconds: Long,
    ) {
        // On a revoked or missing anchor the update changes no row.
        database.withConnection { c ->
            // A revoked anchor never becomes usable again.
            c.update(
                """UPDATE hosted_portal_session_anchor SET status = ?, updated_at = ?
                   WHERE principal_key_hash = ? AND browser_session_hash = ? AND organisation_id = ? AND status <> 'REVOKED'""",
                status.name, updatedAtEpochSeconds, principalKeyHash, browserSessionHash, organisationId,
            )
        }
    }

    /**
     * valueOf throws on a status name outside the enum.
     */
    private fun read(row: ResultSet) = HostedAssessmentPortalSessionAnchor(
        principalKeyHash = row.getString("principal_key_hash"),
        browserSessionHash = row.getString("browser_session_hash"),
        organisationId = row.getString("organisation_id"),
        sessionFamilyId = row.getString("session_family_id"),
        status = HostedAssessmentPortalAnchorStatus.valueOf(row.getString("status")),
        createdAtEpochSeconds = row.getLong("created_at"),
        updatedAtEpochSeconds = row.getLong("updated_at"),
    )

    companion object {
        /** Hex SHA-256 of [value]: how tokens and principals are keyed here. */
        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** The key of a principal: its identity provider and user id together, hashed. */
        fun principalKeyHash(principal: AuthenticatedHuman): String = sha256(principal.identityProvider + "\n" + principal.userId)
    }
}
