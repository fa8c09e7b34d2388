/*
 * Keeps a tenant's incidents and their event timeline in two tables and moves each incident
 * through open, contain and resolve. IncidentService writes through OpsIncidentRepository and,
 * after each successful state change, appends an event row, so the timeline follows the incident's
 * state. Opening a Critical incident also sends a Critical notification keyed to the incident id.
 * Containment engages a kill switch in the registry before the row is updated, and resolution
 * refuses blank evidence and refuses AI actors on Critical incidents. The HQ read joins the open
 * Critical count with each incident and its events.
 */
package app.host.ops

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.host.persistence.query
import app.host.persistence.update
import app.shared.contracts.http.HqIncidentDto
import app.shared.contracts.http.HqIncidentEventDto
import app.shared.contracts.http.HqIncidentsDto
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Stored by name in the severity column; countCriticalOpen and resolve compare that text with
 * CRITICAL, so renaming a constant changes which stored rows match.
 */
enum class IncidentSeverity { LOW, WARNING, HIGH, CRITICAL }

/**
 * Input to IncidentService.open: reason becomes both the incident title and the body of its
 * DETECTED event, and affectedComponents is stored as JSON array text.
 */
data class CreateIncidentRequest(
    val tenantId: String,
    val severity: IncidentSeverity,
    val reason: String,
    val affectedComponents: List<String> = emptyList(),
)

/**
 * One ops_incident row as stored: severity and state are plain text, the three Json fields hold
 * JSON text, and containment is the comma-separated list of kill switch names that contain builds.
 * resolvedAt stays null until resolve sets it. read builds this positionally, so the parameter
 * order, with rootCause before the timestamps and containment and lesson last, must stay in step
 * with it.
 */
data class OpsIncidentRow(
    val incidentId: String,
    val tenantId: String,
    val severity: String,
    val title: String,
    val impactedComponentsJson: String,
    val state: String,
    val incidentCommander: String,
    val stakeholdersJson: String,
    val customerCommunicationsJson: String,
    val rootCause: String,
    val openedAt: Instant,
    val resolvedAt: Instant?,
    val updatedAt: Instant,
    val containment: String = "",
    val lesson: String = "",
)

/**
 * One timeline entry; kind is the text IncidentService writes (DETECTED, CONTAINED or RESOLVED)
 * and occurredAt is stored as epoch milliseconds.
 */
data class OpsIncidentEventRow(
    val incidentEventId: String,
    val incidentId: String,
    val tenantId: String,
    val kind: String,
    val author: String,
    val body: String,
    val occurredAt: Instant,
)

/** Incidents and their timeline; every read and write names the tenant. */
class OpsIncidentRepository(private val db: Database) {
    /**
     * Binds values in the order of the column list; every Instant goes in as epoch milliseconds
     * through millis(), which gives null for a null resolvedAt.
     */
    fun insertIncident(row: OpsIncidentRow) = db.withConnection { c ->
        c.update(
            """INSERT INTO ops_incident(incident_id, tenant_id, severity, title, impacted_components_json, state,
               incident_commander, stakeholders_json, customer_communications_json, containment, root_cause, lesson,
               opened_at, resolved_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            row.incidentId, row.tenantId, row.severity, row.title, row.impactedComponentsJson, row.state,
            row.incidentCommander, row.stakeholdersJson, row.customerCommunicationsJson, row.containment, row.rootCause,
            row.lesson, row.openedAt.millis(), row.resolvedAt.millis(), row.updatedAt.millis(),
        )
    }

    /**
     * The event row carries tenant_id as well, which listEvents filters on together with
     * incident_id.
     */
    fun insertEvent(row: OpsIncidentEventRow) = db.withConnection { c ->
        c.update(
            """INSERT INTO ops_incident_event(incident_event_id, incident_id, tenant_id, kind, author, body, occurred_at)
               VALUES (?,?,?,?,?,?,?)""",
            row.incidentEventId, row.incidentId, row.tenantId, row.kind, row.author, row.body, row.occurredAt.millis(),
        )
    }

    /**
     * Loads the tenant's whole incident list and picks the id in memory, so an id of another
     * tenant or an unknown id gives null; the cost grows with the tenant's incident count.
     */
    fun get(tenantId: String, incidentId: String): OpsIncidentRow? = list(tenantId).firstOrNull { it.incidentId == incidentId }

    /**
     * Newest opened first; each row is mapped by read.
     */
    fun list(tenantId: String): List<OpsIncidentRow> = db.withConnection { c ->
        c.query("SELECT * FROM ops_incident WHERE tenant_id = ? ORDER BY opened_at DESC", tenantId, map = ::read)
    }

    /**
     * Oldest first; incident_event_id breaks ties between events stored with the same millisecond,
     * so their order is stable though it follows the random ids.
     */
    fun listEvents(tenantId: String, incidentId: String): List<OpsIncidentEventRow> = db.withConnection { c ->
        c.query(
            "SELECT * FROM ops_incident_event WHERE tenant_id = ? AND incident_id = ? ORDER BY occurred_at, incident_event_id",
            tenantId, incidentId,
        ) {
            // occurred_at is written for every event; a NULL there would make the !! throw.
            OpsIncidentEventRow(
                it.getString("incident_event_id"), it.getString("incident_id"), it.getString("tenant_id"),
                it.getString("kind"), it.getString("author"), it.getString("body"), it.instant("occurred_at")!!,
            )
        }
    }

    /**
     * Overwrites state, commander, containment, root cause, lesson and both timestamps in one
     * statement, so callers pass back the fields they keep. True only when exactly one row of that
     * tenant matched; an id of another tenant gives false.
     */
    fun updateIncident(
        tenantId: String, incidentId: String, state: String, incidentCommander: String, containment: String,
        rootCause: String, lesson: String, updatedAt: Instant, resolvedAt: Instant?,
    ): Boolean = db.withConnection { c ->
        c.update(
            """UPDATE ops_incident SET state = ?, incident_commander = ?, containment = ?, root_cause = ?, lesson = ?,
               updated_at = ?, resolved_at = ? WHERE tenant_id = ? AND incident_id = ?""",
            state, incidentCommander, containment, rootCause, lesson, updatedAt.millis(), resolvedAt.millis(),
            tenantId, incidentId,
        ) == 1
    }

    /** Critical incidents of the tenant not yet resolved. */
    fun countCriticalOpen(tenantId: String): Int = db.withConnection { c ->
        c.query(
            "SELECT COUNT(*) FROM ops_incident WHERE tenant_id = ? AND severity = 'CRITICAL' AND state NOT IN ('RESOLVED', 'CLOSED')",
            tenantId,
        ) { it.getInt(1) }.single()
    }

    /**
     * Arguments follow OpsIncidentRow's parameter order, not the table's column order; opened_at
     * and updated_at must be non-null or the !! throws.
     */
    private fun read(r: ResultSet) = OpsIncidentRow(
        r.getString("incident_id"), r.getString("tenant_id"), r.getString("severity"), r.getString("title"),
        r.getString("impacted_components_json"), r.getString("state"), r.getString("incident_commander"),
        r.getString("stakeholders_json"), r.getString("customer_communications_json"), r.getString("root_cause"),
        r.instant("opened_at")!!, r.instant("resolved_at"), r.instant("updated_at")!!, r.getString("containment"),
        r.getString("lesson"),
    )
}

/**
 * Incident handling: opening (a Critical one raises a Critical notification), containment through
 * a kill switch, and resolution, which needs recovery evidence and, for a Critical incident, a human.
 */
class IncidentService(
    private val incidentRepository: OpsIncidentRepository,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val notificationService: NotificationService,
) {
    /**
     * Returns the new incident id. The row starts OPEN with empty commander, containment and root
     * cause, empty JSON arrays for stakeholders and communications, and openedAt equal to
     * updatedAt.
     */
    fun open(request: CreateIncidentRequest): String {
        val now = nowInstant()
        val id = UUID.randomUUID().toString()
        incidentRepository.insertIncident(
            OpsIncidentRow(
                id, request.tenantId, request.severity.name, request.reason,
                Json.encodeToString(request.affectedComponents), "OPEN", "", "[]", "[]", "", now, null, now,
            ),
        )
        // The first timeline entry is authored by system and repeats the reason.
        event(request.tenantId, id, "DETECTED", "system", request.reason)
        // Only CRITICAL notifies; the dedup key incident:<id> uses the new random id, so each
        // Critical incident gets its own notification rather than folding into an open one.
        if (request.severity == IncidentSeverity.CRITICAL) {
            notificationService.notify(
                NotifyRequest(
                    request.tenantId, OpsSeverity.CRITICAL, "INCIDENT", "Critical incident: ${request.reason}",
                    dedupKey = "incident:$id", sourceId = id,
                ),
            )
        }
        return id
    }

    /** Engages [killSwitch] under operator authority and marks the tenant's incident contained. */
    fun contain(tenantId: String, incidentId: String, killSwitch: KillSwitch, reason: String, actorId: String): Boolean {
        // A missing incident, or one of another tenant, gives false before any kill switch is
        // touched.
        val incident = incidentRepository.get(tenantId, incidentId) ?: return false
        // Only RESOLVED is refused here; an OPEN or already CONTAINED incident can be contained
        // again with another switch.
        if (incident.state == "RESOLVED") return false
        // The switch is engaged before the row update, so if the update then returns false the
        // switch stays engaged and no CONTAINED event is written.
        killSwitchRegistry.engage(killSwitch, reason, AuthorityIssuer.OPERATOR)
        // Appends the switch name without duplicates: containment "A" plus switch B gives "A,B",
        // and containing with A again leaves "A". Splitting an empty string yields one blank
        // entry, which the filter drops.
        val containment = (incident.containment.split(',').filter { it.isNotBlank() } + killSwitch.name).distinct()
        // The acting user becomes incident commander only when none is set yet; resolvedAt stays
        // null.
        val updated = incidentRepository.updateIncident(
            tenantId, incidentId, "CONTAINED", incident.incidentCommander.ifBlank { actorId },
            containment.joinToString(","), incident.rootCause, incident.lesson, nowInstant(), null,
        )
        // The event body reads "<SWITCH>: <reason>".
        if (updated) event(tenantId, incidentId, "CONTAINED", actorId, "${killSwitch.name}: $reason")
        return updated
    }

    /**
     * Resolves the tenant's incident. Blank [evidence] of recovery is refused with an
     * [IllegalArgumentException]; an AI actor may not close a Critical incident (false).
     */
    fun resolve(
        tenantId: String, incidentId: String, actorId: String, actorIsAi: Boolean, remediation: String,
        evidence: String, lesson: String = "",
    ): Boolean {
        // Checked before the lookup, so blank evidence throws even for an unknown incident; the
        // routes turn this exception into a 400.
        require(evidence.isNotBlank()) { "Resolving an incident needs evidence of recovery" }
        val incident = incidentRepository.get(tenantId, incidentId) ?: return false
        // Compares the stored severity text; an AI actor is refused on a Critical incident before
        // the state is looked at.
        if (actorIsAi && incident.severity == IncidentSeverity.CRITICAL.name) return false
        if (incident.state == "RESOLVED") return false
        val now = nowInstant()
        // remediation is stored as the root cause and lesson replaces the earlier one, even with
        // the empty default; containment is kept, and updatedAt and resolvedAt share one
        // timestamp.
        val updated = incidentRepository.updateIncident(
            tenantId, incidentId, "RESOLVED", incident.incidentCommander.ifBlank { actorId }, incident.containment,
            remediation, lesson, now, now,
        )
        // The evidence becomes the body of the RESOLVED event.
        if (updated) event(tenantId, incidentId, "RESOLVED", actorId, evidence)
        return updated
    }

    /**
     * The HQ view: the open Critical count plus every incident, newest first, each with its
     * events; this runs one events query per incident.
     */
    fun incidents(tenantId: String): HqIncidentsDto = HqIncidentsDto(
        critical = incidentRepository.countCriticalOpen(tenantId),
        incidents = incidentRepository.list(tenantId).map { row ->
            HqIncidentDto(
                row.incidentId, row.severity, row.title, row.state, row.containment, row.rootCause, row.lesson,
                incidentRepository.listEvents(tenantId, row.incidentId).map {
                    // The time goes out as Instant.toString(), ISO-8601 text.
                    HqIncidentEventDto(it.kind, it.author, it.body, it.occurredAt.toString())
                },
            )
        },
    )

    /**
     * Each event gets a fresh random id and the current time from nowInstant.
     */
    private fun event(tenantId: String, incidentId: String, kind: String, author: String, body: String) =
        incidentRepository.insertEvent(
            OpsIncidentEventRow(UUID.randomUUID().toString(), incidentId, tenantId, kind, author, body, nowInstant()),
        )
}
