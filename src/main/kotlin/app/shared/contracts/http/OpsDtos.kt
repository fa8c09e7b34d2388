package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A tenant's notification centre: its notifications and how many Critical ones nobody acknowledged yet. */
@Serializable
data class HqNotificationsDto(
    val notifications: List<HqNotificationDto>,
    val unacknowledgedCritical: Int,
)

/** One aggregated notification; [occurrenceCount] counts the repeats folded into it. */
@Serializable
data class HqNotificationDto(
    val notificationId: String,
    val severity: String,
    val category: String,
    val subject: String,
    val state: String,
    val occurrenceCount: Int,
    val lastOccurredAt: String,
)

/** A tenant's support queue; [open] counts the items still waiting for work. */
@Serializable
data class HqSupportDto(
    val open: Int,
    val items: List<HqSupportItemDto>,
)

/**
 * priority and state are plain strings on the wire. HqSupportTransitionRequest moves state to
 * TRIAGED, RESOLVED or CLOSED.
 */
@Serializable
data class HqSupportItemDto(
    val supportItemId: String,
    val priority: String,
    val category: String,
    val title: String,
    val state: String,
    val remediation: String,
)

/** A tenant's incidents; [critical] counts the Critical ones not yet resolved. */
@Serializable
data class HqIncidentsDto(
    val critical: Int,
    val incidents: List<HqIncidentDto>,
)

/**
 * rootCause holds the remediation given when the incident was resolved. lesson may be empty, which
 * is the resolve request's default.
 */
@Serializable
data class HqIncidentDto(
    val incidentId: String,
    val severity: String,
    val title: String,
    val state: String,
    val containment: String,
    val rootCause: String,
    val lesson: String,
    val timeline: List<HqIncidentEventDto>,
)

/**
 * occurredAt is text here, not an Instant as in the operations-home DTOs, so its format is
 * whatever the server writes.
 */
@Serializable
data class HqIncidentEventDto(
    val eventType: String,
    val author: String,
    val body: String,
    val occurredAt: String,
)
