package app.host.ops

import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import app.shared.contracts.http.HqNotificationDto
import app.shared.contracts.http.HqNotificationsDto
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The clock of the operational planes, one place so every ops row reads the same time source. */
fun nowInstant(): Instant = Clock.System.now()

/**
 * A null Instant stays null, so it is bound as SQL NULL.
 */
internal fun Instant?.millis(): Long? = this?.toEpochMilliseconds()

/**
 * getLong returns 0 for SQL NULL. wasNull tells the two apart, so NULL becomes null instead of the
 * epoch.
 */
internal fun ResultSet.instant(column: String): Instant? =
    getLong(column).takeUnless { wasNull() }?.let(Instant::fromEpochMilliseconds)

/** Severity of a notification, in rising order: a repeat may lift it, never lower it. */
enum class OpsSeverity { INFO, WARNING, CRITICAL }

/** One condition to notify; repeats carrying the same [dedupKey] fold into one OPEN notification. */
data class NotifyRequest(
    val tenantId: String,
    val severity: OpsSeverity,
    val category: String,
    val title: String,
    val dedupKey: String,
    val sourceId: String = "",
)

data class OpsNotificationRow(
    val notificationId: String,
    val tenantId: String,
    val dedupKey: String,
    val severity: String,
    val category: String,
    val title: String,
    val body: String,
    val sourceType: String,
    val sourceId: String,
    val state: String,
    val occurrenceCount: Int,
    val firstOccurredAt: Instant,
    val lastOccurredAt: Instant,
    val acknowledgedAt: Instant?,
    val acknowledgedBy: String?,
    val resolvedAt: Instant?,
)

/** Notification rows; every read and write but the id-only bump names the tenant. */
class OpsNotificationRepository(private val db: Database) {
    fun insert(row: OpsNotificationRow) = db.withConnection { c ->
        c.update(
            """INSERT INTO ops_notification(notification_id, tenant_id, dedup_key, severity, category, title, body,
               source_type, source_id, state, occurrence_count, first_occurred_at, last_occurred_at, acknowledged_at,
               acknowledged_by, resolved_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            row.notificationId, row.tenantId, row.dedupKey, row.severity, row.category, row.title, row.body,
            row.sourceType, row.sourceId, row.state, row.occurrenceCount, row.firstOccurredAt.millis(),
            row.lastOccurredAt.millis(), row.acknowledgedAt.millis(), row.acknowledgedBy, row.resolvedAt.millis(),
        )
    }

    /**
     * Only OPEN rows match. After an acknowledge or resolve, a repeat with the same key opens a
     * new notification.
     */
    fun findOpenByDedup(tenantId: String, dedupKey: String): OpsNotificationRow? = db.withConnection { c ->
        c.query(
            "SELECT * FROM ops_notification WHERE tenant_id = ? AND dedup_key = ? AND state = 'OPEN'",
            tenantId, dedupKey, map = ::read,
        ).firstOrNull()
    }

    /** Folds one more occurrence into an open notification, storing [severity] as given. */
    fun bumpOccurrence(notificationId: String, severity: String, at: Instant) = db.withConnection { c ->
        c.update(
            """UPDATE ops_notification SET occurrence_count = occurrence_count + 1, severity = ?, last_occurred_at = ?
               WHERE notification_id = ?""",
            severity, at.millis(), notificationId,
        )
    }

    /**
     * Only an OPEN notification can be acknowledged, and this returns true only when one row
     * changed.
     */
    fun acknowledge(tenantId: String, notificationId: String, at: Instant, by: String? = null): Boolean =
        db.withConnection { c ->
            c.update(
                """UPDATE ops_notification SET state = 'ACKNOWLEDGED', acknowledged_at = ?, acknowledged_by = ?
                   WHERE tenant_id = ? AND notification_id = ? AND state = 'OPEN'""",
                at.millis(), by, tenantId, notificationId,
            ) == 1
        }

    /**
     * A notification can be resolved from OPEN or ACKNOWLEDGED. One already resolved returns
     * false.
     */
    fun resolve(tenantId: String, notificationId: String, at: Instant): Boolean = db.withConnection { c ->
        c.update(
            """UPDATE ops_notification SET state = 'RESOLVED', resolved_at = ?
               WHERE tenant_id = ? AND notification_id = ? AND state <> 'RESOLVED'""",
            at.millis(), tenantId, notificationId,
        ) == 1
    }

    /**
     * The newest occurrence comes first, and ties break by id for a stable order.
     */
    fun listForTenant(tenantId: String): List<OpsNotificationRow> = db.withConnection { c ->
        c.query(
            "SELECT * FROM ops_notification WHERE tenant_id = ? ORDER BY last_occurred_at DESC, notification_id",
            tenantId, map = ::read,
        )
    }

    /**
     * first_occurred_at and last_occurred_at must be non-null.
     */
    private fun read(r: ResultSet) = OpsNotificationRow(
        r.getString("notification_id"), r.getString("tenant_id"), r.getString("dedup_key"), r.getString("severity"),
        r.getString("category"), r.getString("title"), r.getString("body"), r.getString("source_type"),
        r.getString("source_id"), r.getString("state"), r.getInt("occurrence_count"), r.instant("first_occurred_at")!!,
        r.instant("last_occurred_at")!!, r.instant("acknowledged_at"), r.getString("acknowledged_by"),
        r.instant("resolved_at"),
    )
}

/**
 * The notification centre. A condition that keeps failing is one notification with a growing
 * count, not an alert storm, and its severity only ever rises while it stays open.
 */
class NotificationService(private val repository: OpsNotificationRepository) {
    /** Records [request] and returns the id of the notification that now holds it. */
    fun notify(request: NotifyRequest): String {
        val now = nowInstant()
        val open = repository.findOpenByDedup(request.tenantId, request.dedupKey)
        if (open != null) {
            // valueOf throws if the stored severity is not an OpsSeverity name.
            val stored = OpsSeverity.valueOf(open.severity)
            // maxOf compares declaration order, so a stored WARNING with a new INFO stays WARNING,
            // while INFO followed by CRITICAL rises. Title and category keep their first values.
            repository.bumpOccurrence(open.notificationId, maxOf(stored, request.severity).name, now)
            return open.notificationId
        }
        // With no open match, a new row starts with count 1, an empty body, and its category
        // reused as the source type.
        val id = UUID.randomUUID().toString()
        repository.insert(
            OpsNotificationRow(
                id, request.tenantId, request.dedupKey, request.severity.name, request.category, request.title, "",
                request.category, request.sourceId, "OPEN", 1, now, now, null, null, null,
            ),
        )
        return id
    }

    /** Marks an open notification of the tenant acknowledged by [by]; false when there is none. */
    fun acknowledge(tenantId: String, notificationId: String, by: String): Boolean =
        repository.acknowledge(tenantId, notificationId, nowInstant(), by)

    /**
     * unacknowledgedCritical counts only OPEN rows, so an acknowledged Critical notification is no
     * longer counted.
     */
    fun notifications(tenantId: String): HqNotificationsDto {
        val rows = repository.listForTenant(tenantId)
        return HqNotificationsDto(
            notifications = rows.map {
                HqNotificationDto(
                    it.notificationId, it.severity, it.category, it.title, it.state, it.occurrenceCount,
                    it.lastOccurredAt.toString(),
                )
            },
            unacknowledgedCritical = rows.count { it.severity == OpsSeverity.CRITICAL.name && it.state == "OPEN" },
        )
    }
}
