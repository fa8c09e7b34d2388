/*
 * Maps executive runtime state to SQL tables: instances, objectives, work items, the
 * executive_evidence ledger, the separate executive_work_evidence table, audit events, and a
 * sealed completed output kept in executive_output_* columns of work_item. Each method makes its
 * own call on the shared Database handle, and multi-step writes use database.transaction so that
 * their steps commit or roll back together. An output travels from an ExecutiveOutputWrite through
 * ExecutiveOutputRecord.of, which hashes the body and then that hash together with the metadata,
 * into writeOutput. readOutput rebuilds the record so that sealIntact can recompute both hashes
 * from what is stored.
 */
package app.host.persistence

import app.shared.domain.EvidenceItem
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ExecutiveStatus
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.ObjectiveStatus
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.datetime.Instant

/**
 * Executive runtime rows, the evidence ledger and the audit trail. Evidence and audit are
 * append-only: this class deliberately offers no way to change or remove them.
 */
class ExecutiveRepository(internal val database: Database) {

    /**
     * Writes [instance] and answers its updatedAt. The first write also records the registration
     * time, which later writes never change, so a bootstrap can restore the original createdAt.
     * Hosted stores merge under HOLDLOCK so two writers cannot both insert.
     */
    fun upsertInstance(instance: ExecutiveInstance): Instant = database.withConnection { connection ->
        val args = arrayOf<Any?>(
            instance.id, instance.manifestVersion, instance.status.name, instance.createdAt.toString(),
            instance.updatedAt.toString(), instance.revision, instance.pausedAt?.toString(), instance.stoppedAt?.toString(),
            instance.createdAt.toString(),
        )
        // The dialect picks the upsert form. Neither form updates registered_at when the row
        // already exists, so it keeps the createdAt of the first write; a later write with a
        // different createdAt changes created_at but leaves registered_at as it was.
        if (database.hostDialect == Dialect.HOSTED_TSQL) {
            // HOLDLOCK keeps the key range locked from the match test to the insert, so a
            // concurrent MERGE for the same new id waits and then takes the matched branch.
            connection.update(
                "MERGE INTO executive_instance WITH (HOLDLOCK) AS target USING (VALUES (?,?,?,?,?,?,?,?,?)) " +
                    "AS source (id, manifest_version, status, created_at, updated_at, revision, paused_at, stopped_at, registered_at) " +
                    "ON target.id = source.id WHEN MATCHED THEN UPDATE SET manifest_version = source.manifest_version, " +
                    "status = source.status, created_at = source.created_at, updated_at = source.updated_at, " +
                    "revision = source.revision, paused_at = source.paused_at, stopped_at = source.stopped_at " +
                    "WHEN NOT MATCHED THEN INSERT (id, manifest_version, status, created_at, updated_at, revision, paused_at, " +
                    "stopped_at, registered_at) VALUES (source.id, source.manifest_version, source.status, source.created_at, " +
                    "source.updated_at, source.revision, source.paused_at, source.stopped_at, source.registered_at);",
                *args,
            )
        } else {
            // SQLite upsert on the id key, where excluded names the values this INSERT tried to
            // write. The nine args bind by position to both statements, and the last one is the
            // createdAt that goes into registered_at.
            connection.update(
                "INSERT INTO executive_instance(id, manifest_version, status, created_at, updated_at, revision, paused_at, " +
                    "stopped_at, registered_at) VALUES (?,?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET " +
                    "manifest_version = excluded.manifest_version, status = excluded.status, created_at = excluded.created_at, " +
                    "updated_at = excluded.updated_at, revision = excluded.revision, paused_at = excluded.paused_at, " +
                    "stopped_at = excluded.stopped_at",
                *args,
            )
        }
        // Answers the caller's own updatedAt, not a value read back from the row.
        instance.updatedAt
    }

    /** When [id] was first registered (its original createdAt), or null for a row that predates the record. */
    fun loadRegisteredAt(id: String): Instant? = database.withConnection { connection ->
        connection.query("SELECT registered_at FROM executive_instance WHERE id = ?", id) { rows ->
            rows.getString("registered_at")?.let(Instant::parse)
        }.firstOrNull()
    }

    /**
     * id is the primary key, so at most one row comes back; an unknown id gives null.
     */
    fun loadInstance(id: String): ExecutiveInstance? = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_instance WHERE id = ?", id) { readInstance(it) }.firstOrNull()
    }

    /**
     * Ties on created_at are broken by id, so the order stays stable between calls.
     */
    fun loadAllInstances(): List<ExecutiveInstance> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_instance ORDER BY created_at, id") { readInstance(it) }
    }

    /**
     * A plain insert: a repeated id fails on the UNIQUE id column instead of replacing the row,
     * which keeps the ledger append-only. withConnection marks the connection suspect and rethrows
     * the failure.
     */
    fun appendEvidence(item: EvidenceItem) = database.withConnection { connection ->
        connection.update(
            """INSERT INTO executive_evidence(id, executive_id, ticket_id, mission_id, kind, summary, obsidian_path,
               revision, content_hash, created_by_runtime_session, created_at, approval_id, tool_count, runtime_environment,
               commit_sha) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            item.id, item.executiveId, item.ticketId, item.missionId, item.kind.name, item.summary, item.obsidianPath,
            item.revision, item.contentHash, item.createdByRuntimeSession, item.createdAt.toString(), item.approvalId,
            item.toolCount, item.runtimeEnvironment, item.commitSha,
        )
        // Unit keeps update's row count out of the method's result type.
        Unit
    }

    /**
     * seq is the autoincrement key, so rows come back in write order, not created_at order.
     */
    fun loadEvidence(executiveId: String): List<EvidenceItem> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_evidence WHERE executive_id = ? ORDER BY seq", executiveId) {
            // tool_count is read through getObject so that a NULL stays null, where getInt would
            // answer 0; a non-null value is converted through Number.
            EvidenceItem(
                id = it.getString("id"),
                executiveId = it.getString("executive_id"),
                ticketId = it.getString("ticket_id"),
                missionId = it.getString("mission_id"),
                kind = EvidenceKind.valueOf(it.getString("kind")),
                summary = it.getString("summary"),
                obsidianPath = it.getString("obsidian_path"),
                revision = it.getInt("revision"),
                contentHash = it.getString("content_hash"),
                createdByRuntimeSession = it.getString("created_by_runtime_session"),
                createdAt = Instant.parse(it.getString("created_at")),
                approvalId = it.getString("approval_id"),
                toolCount = it.getObject("tool_count")?.let { count -> (count as Number).toInt() },
                runtimeEnvironment = it.getString("runtime_environment"),
                commitSha = it.getString("commit_sha"),
            )
        }
    }

    /**
     * Append-only like the evidence ledger: the UNIQUE id rejects a second event with the same id,
     * and nothing here updates or deletes events.
     */
    fun appendAuditEvent(event: ExecutiveAuditEvent) = database.withConnection { connection ->
        connection.update(
            "INSERT INTO executive_audit_event(id, executive_id, event_type, detail, created_at) VALUES (?,?,?,?,?)",
            event.id, event.executiveId, event.eventType, event.detail, event.createdAt.toString(),
        )
        Unit
    }

    /** The executive's audit trail in the order it was written. */
    fun loadAuditEvents(executiveId: String): List<ExecutiveAuditEvent> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_audit_event WHERE executive_id = ? ORDER BY seq", executiveId) {
            ExecutiveAuditEvent(
                id = it.getString("id"),
                executiveId = it.getString("executive_id"),
                eventType = it.getString("event_type"),
                detail = it.getString("detail"),
                createdAt = Instant.parse(it.getString("created_at")),
            )
        }
    }

    /**
     * The delete and insert replace the whole row in one transaction, so columns this insert does
     * not name, such as parent_objective_id or completed_at, are NULL again after every upsert.
     */
    fun upsertObjective(objective: ExecutiveObjective) = database.transaction { connection ->
        connection.update("DELETE FROM executive_objective WHERE id = ?", objective.id)
        // measurable_progress is stored as a JSON string array, which readObjective decodes with
        // the same STRINGS serializer.
        connection.update(
            """INSERT INTO executive_objective(id, executive_id, title, description, measurable_progress, status, created_at,
               updated_at, tenant_id) VALUES (?,?,?,?,?,?,?,?,?)""",
            objective.id, objective.executiveId, objective.title, objective.description,
            Json.encodeToString(STRINGS, objective.measurableProgress), objective.status.name,
            objective.createdAt.toString(), objective.updatedAt.toString(), objective.tenantId,
        )
        Unit
    }

    /**
     * Objectives of every tenant are included, ordered by created_at and then id.
     */
    fun loadObjectives(executiveId: String): List<ExecutiveObjective> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_objective WHERE executive_id = ? ORDER BY created_at, id", executiveId, map = ::readObjective)
    }

    /** The executive's objectives set for one tenant. */
    fun loadObjectivesForTenant(executiveId: String, tenantId: String): List<ExecutiveObjective> = database.withConnection { connection ->
        connection.query(
            "SELECT * FROM executive_objective WHERE executive_id = ? AND tenant_id = ? ORDER BY created_at, id",
            executiveId, tenantId, map = ::readObjective,
        )
    }

    /**
     * Shared by both objective loaders through a function reference; every column is read by name,
     * so the column order of SELECT * does not matter.
     */
    private fun readObjective(it: java.sql.ResultSet) = ExecutiveObjective(
        id = it.getString("id"),
        executiveId = it.getString("executive_id"),
        title = it.getString("title"),
        description = it.getString("description"),
        measurableProgress = Json.decodeFromString(STRINGS, it.getString("measurable_progress")),
        status = ObjectiveStatus.valueOf(it.getString("status")),
        createdAt = Instant.parse(it.getString("created_at")),
        updatedAt = Instant.parse(it.getString("updated_at")),
        tenantId = it.getString("tenant_id"),
    )

    /**
     * Lists (acceptance criteria, allowed tools, child ids, worker run ids) are stored as JSON
     * string arrays and requires_approval as 1 or 0. The 24 values bind in column order, and a
     * repeated id fails on the primary key.
     */
    fun insertWorkItem(item: WorkItem) = database.withConnection { connection ->
        connection.update(
            """INSERT INTO work_item(id, executive_id, objective_id, title, objective_description, status, priority,
               kind, acceptance_criteria, max_input_tokens, max_output_tokens, max_total_tokens, timeout_ms, tokens_used,
               attempts, created_at, model_id, tool_permissions, tenant_id, requires_approval, blocked_reason,
               child_work_item_ids, estimated_cost, worker_run_ids)
               VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            item.id.value, item.executiveId, item.objectiveId, item.title, item.objectiveDescription, item.status.name,
            item.priority, item.kind.name, Json.encodeToString(STRINGS, item.acceptanceCriteria), item.budget.maxInputTokens,
            item.budget.maxOutputTokens, item.budget.maxTotalTokens, item.timeoutMs, item.tokensUsed, item.attempts,
            item.createdAt.toString(), item.modelId, Json.encodeToString(STRINGS, item.toolPermissions.allowedTools),
            item.tenantId, if (item.requiresApproval) 1 else 0, item.blockedReason,
            Json.encodeToString(STRINGS, item.childWorkItemIds.map { it.value }), item.estimatedCost,
            Json.encodeToString(STRINGS, item.workerRunIds.map { it.value }),
        )
        Unit
    }

    /** The work item with the plain id [id]. */
    fun loadWorkItem(id: String): WorkItem? = loadWorkItem(Id(id))

    /**
     * id is the primary key, so firstOrNull sees at most one row.
     */
    fun loadWorkItem(id: Id): WorkItem? = database.withConnection { connection ->
        connection.query("SELECT * FROM work_item WHERE id = ?", id.value) { readWorkItem(it) }.firstOrNull()
    }

    /** The work item [id] when it belongs to [tenantId]; another tenant's (or a host-wide) item is never returned. */
    fun loadWorkItemForTenant(id: Id, tenantId: String): WorkItem? = database.withConnection { connection ->
        connection.query("SELECT * FROM work_item WHERE id = ? AND tenant_id = ?", id.value, tenantId) { readWorkItem(it) }.firstOrNull()
    }

    /**
     * Moves [workItemId] to [newStatus] only when it belongs to [tenantId]; returns the updated item,
     * or null (nothing changed) for another tenant's or an unknown item.
     */
    fun updateWorkItemStatusForTenant(workItemId: Id, tenantId: String, newStatus: WorkItemStatus): WorkItem? =
        database.transaction { connection ->
            val changed = connection.update(
                "UPDATE work_item SET status = ? WHERE id = ? AND tenant_id = ?", newStatus.name, workItemId.value, tenantId,
            )
            // One changed row means the item exists and belongs to the tenant. The re-read runs in
            // the same transaction, so it sees the new status.
            if (changed == 1) {
                connection.query("SELECT * FROM work_item WHERE id = ?", workItemId.value) { readWorkItem(it) }.firstOrNull()
            } else {
                // Zero changed rows covers an unknown id, another tenant's item, and an item whose
                // tenant_id is NULL, since NULL never equals the bound tenant.
                null
            }
        }

    /** Every work item of one objective, oldest first. */
    fun listWorkItemsForObjective(objectiveId: String): List<WorkItem> = database.withConnection { connection ->
        connection.query("SELECT * FROM work_item WHERE objective_id = ? ORDER BY created_at, id", objectiveId) { readWorkItem(it) }
    }

    /**
     * Moves a work item to [status] only while it is still [expected], so two executions racing
     * on one item cannot both apply a step. Returns whether this caller's step was applied.
     */
    fun updateWorkItemStatus(id: Id, expected: WorkItemStatus, status: WorkItemStatus, blockedReason: String?, attemptsDelta: Int = 0): Boolean =
        database.withConnection { connection ->
            connection.update(
                "UPDATE work_item SET status = ?, blocked_reason = ?, attempts = attempts + ? WHERE id = ? AND status = ?",
                status.name, blockedReason, attemptsDelta, id.value, expected.name,
            ) == 1
        }

    /**
     * getLong and getInt answer 0 for NULL. child_work_item_ids and worker_run_ids are added by
     * ALTER without NOT NULL, so a NULL there reads as an empty list; the other list columns are
     * NOT NULL.
     */
    private fun readWorkItem(it: java.sql.ResultSet) = WorkItem(
        id = Id(it.getString("id")),
        executiveId = it.getString("executive_id"),
        objectiveId = it.getString("objective_id"),
        title = it.getString("title"),
        objectiveDescription = it.getString("objective_description"),
        status = WorkItemStatus.valueOf(it.getString("status")),
        priority = it.getInt("priority"),
        kind = WorkItemKind.valueOf(it.getString("kind")),
        acceptanceCriteria = Json.decodeFromString(STRINGS, it.getString("acceptance_criteria")),
        budget = TokenBudget(it.getLong("max_input_tokens"), it.getLong("max_output_tokens"), it.getLong("max_total_tokens")),
        timeoutMs = it.getLong("timeout_ms"),
        createdAt = Instant.parse(it.getString("created_at")),
        modelId = it.getString("model_id"),
        toolPermissions = ToolPermissions(Json.decodeFromString(STRINGS, it.getString("tool_permissions"))),
        tenantId = it.getString("tenant_id"),
        requiresApproval = it.getInt("requires_approval") != 0,
        blockedReason = it.getString("blocked_reason"),
        tokensUsed = it.getLong("tokens_used"),
        attempts = it.getInt("attempts"),
        childWorkItemIds = Json.decodeFromString(STRINGS, it.getString("child_work_item_ids") ?: "[]").map(::Id),
        estimatedCost = it.getLong("estimated_cost"),
        workerRunIds = Json.decodeFromString(STRINGS, it.getString("worker_run_ids") ?: "[]").map(::Id),
    )

    /**
     * Writes to executive_work_evidence, a table apart from the executive_evidence ledger that
     * appendEvidence and writeOutput fill.
     */
    fun insertExecutiveEvidence(evidence: ExecutiveEvidence) = database.withConnection { connection ->
        connection.update(
            """INSERT INTO executive_work_evidence(id, executive_id, objective_id, work_item_id, kind, summary, content_ref,
               content_hash, commit_sha, revision, published_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)""",
            evidence.id, evidence.executiveId, evidence.objectiveId, evidence.workItemId?.value, evidence.kind.name,
            evidence.summary, evidence.contentRef, evidence.contentHash, evidence.commitSha, evidence.revision,
            evidence.publishedAt.toString(),
        )
        Unit
    }

    /**
     * Both lists read executive_work_evidence in seq order through evidenceWhere, filtered on one
     * fixed column name.
     */
    fun listEvidenceForObjective(objectiveId: String): List<ExecutiveEvidence> = evidenceWhere("objective_id", objectiveId)

    fun listEvidenceForWorkItem(workItemId: Id): List<ExecutiveEvidence> = evidenceWhere("work_item_id", workItemId.value)

    /**
     * [executiveId]'s evidence for [tenantId]: rows written for the tenant (a completed output's
     * evidence), and rows of objectives set for the tenant. Other evidence carries no tenant of its
     * own: it reaches a tenant only through its objective, so evidence of another tenant's objective
     * (or of none) is never returned.
     */
    fun loadEvidenceForTenant(executiveId: String, tenantId: String): List<ExecutiveEvidence> = database.withConnection { connection ->
        connection.query(
            """SELECT e.* FROM executive_evidence e LEFT JOIN executive_objective o ON o.id = e.objective_id
               WHERE e.executive_id = ? AND (e.tenant_id = ? OR (e.tenant_id IS NULL AND o.tenant_id = ?)) ORDER BY e.seq""",
            executiveId, tenantId, tenantId, map = ::readLedgerEvidence,
        )
    }

    /**
     * Maps a row of the executive_evidence ledger into ExecutiveEvidence, used by both ledger
     * queries; a NULL work_item_id becomes a null Id.
     */
    private fun readLedgerEvidence(it: java.sql.ResultSet) = ExecutiveEvidence(
        id = it.getString("id"),
        executiveId = it.getString("executive_id"),
        objectiveId = it.getString("objective_id"),
        workItemId = it.getString("work_item_id")?.let(::Id),
        kind = EvidenceKind.valueOf(it.getString("kind")),
        summary = it.getString("summary"),
        contentRef = it.getString("content_ref"),
        contentHash = it.getString("content_hash"),
        commitSha = it.getString("commit_sha"),
        revision = it.getInt("revision"),
        publishedAt = Instant.parse(it.getString("published_at")),
    )

    /** [column] is one of this class's fixed column names, never caller text. */
    private fun evidenceWhere(column: String, value: String) = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_work_evidence WHERE $column = ? ORDER BY seq", value) {
            // work_item_id is NOT NULL in executive_work_evidence, so it is wrapped in Id
            // directly, unlike in readLedgerEvidence.
            ExecutiveEvidence(
                id = it.getString("id"),
                executiveId = it.getString("executive_id"),
                objectiveId = it.getString("objective_id"),
                workItemId = Id(it.getString("work_item_id")),
                kind = EvidenceKind.valueOf(it.getString("kind")),
                summary = it.getString("summary"),
                contentRef = it.getString("content_ref"),
                contentHash = it.getString("content_hash"),
                commitSha = it.getString("commit_sha"),
                revision = it.getInt("revision"),
                publishedAt = Instant.parse(it.getString("published_at")),
            )
        }
    }

    /**
     * Records the completed output of [item] for [write]'s tenant, once, with its evidence row, and
     * completes a QUEUED, AWAITING_APPROVAL or BLOCKED item (a run under way keeps its own): an
     * identical replay changes nothing, any other write for the same work item is an
     * [ExecutiveOutputConflictException].
     */
    fun storeExecutiveOutput(item: WorkItem, write: ExecutiveOutputWrite): ExecutiveOutputRecord =
        database.transaction { writeOutput(it, item, write, complete = false) }

    /**
     * Completes the IN_PROGRESS [item] with [write] in one transaction: the status, the output and
     * its evidence row are stored together or not at all. An identical replay of a completion
     * changes nothing; a different one is an [ExecutiveOutputConflictException].
     */
    fun completeWithExecutiveOutput(item: WorkItem, write: ExecutiveOutputWrite): ExecutiveOutputRecord =
        database.transaction { writeOutput(it, item, write, complete = true) }

    /**
     * Shared by both output writers. It builds the sealed record, compares it with any stored
     * output, moves the status, writes the output columns and then adds the ledger row. The
     * caller's transaction makes a conflict or a failed check roll back every earlier step.
     */
    private fun writeOutput(connection: java.sql.Connection, item: WorkItem, write: ExecutiveOutputWrite, complete: Boolean): ExecutiveOutputRecord {
        // The record is sealed before anything is read, so the comparison below also compares both
        // hashes.
        val record = ExecutiveOutputRecord.of(item, write)
        // A non-null body marks a stored output. The lookup is by id only, so an output stored for
        // another tenant also counts and makes this write a conflict.
        val existing = connection.query(
            "SELECT * FROM work_item WHERE id = ? AND executive_output_body IS NOT NULL", item.id.value, map = ::readOutput,
        ).firstOrNull()
        if (existing != null) {
            // Data-class equality compares every field. Any difference, even one extra evidence
            // reference or a completedAt one nanosecond later, throws the conflict.
            if (existing != record) throw ExecutiveOutputConflictException(item.id)
            // An identical replay returns the stored record and writes nothing, so the ledger row
            // with its fixed id is not inserted twice.
            return existing
        }
        // Completion accepts only IN_PROGRESS, while storing accepts the three waiting states and
        // leaves any other status unchanged.
        val from = if (complete) listOf(WorkItemStatus.IN_PROGRESS) else listOf(WorkItemStatus.QUEUED, WorkItemStatus.AWAITING_APPROVAL, WorkItemStatus.BLOCKED)
        // One placeholder per allowed status: with three states the clause reads IN (?, ?, ?),
        // bound after COMPLETED and the id.
        val moved = connection.update(
            "UPDATE work_item SET status = ?, blocked_reason = NULL WHERE id = ? AND status IN (${from.joinToString { "?" }})",
            WorkItemStatus.COMPLETED.name, item.id.value, *from.map { it.name }.toTypedArray(),
        )
        // Only completion requires the move. When storing, zero moved rows is allowed and the
        // output is still written onto the item in its current status; a failed check throws
        // IllegalStateException and the transaction rolls back.
        if (complete) check(moved == 1) { "Work item ${item.id.value} is not in progress and cannot complete" }
        // completedAt is kept both as text and as epoch seconds plus nanoseconds. readOutput
        // rebuilds the instant from the numeric pair, and the tenant list orders by that same
        // pair.
        connection.update(
            """UPDATE work_item SET executive_output_tenant_id = ?, executive_output_worker_run_id = ?, executive_output_body = ?,
               executive_output_sha256 = ?, executive_output_envelope_sha256 = ?, executive_output_schema_id = ?,
               executive_output_generated_at = ?, executive_output_generated_epoch_seconds = ?,
               executive_output_generated_nanoseconds = ?, executive_output_executive_version = ?,
               executive_output_reporting_period_start = ?, executive_output_reporting_period_end = ?,
               executive_output_observe_cycle_id = ?, executive_output_evidence_refs = ?, executive_output_confidence = ?
               WHERE id = ?""",
            record.tenantId, record.runId.value, record.body, record.outputSha256, record.outputEnvelopeSha256, record.version,
            record.completedAt.toString(), record.completedAt.epochSeconds, record.completedAt.nanosecondsOfSecond,
            record.executiveVersion, record.reportingPeriodStart?.toString(), record.reportingPeriodEnd?.toString(),
            record.sourceObserveCycleId, Json.encodeToString(STRINGS, record.evidenceReferences), record.confidence?.name,
            item.id.value,
        )
        // The output's own evidence row carries the envelope hash, tying the evidence to the
        // completion metadata as well as the text.
        connection.update(
            """INSERT INTO executive_evidence(id, executive_id, kind, summary, revision, content_hash, created_at,
               objective_id, work_item_id, content_ref, published_at, executive_version, tenant_id)
               VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            "ev-output-${item.id.value}", item.executiveId, EvidenceKind.TECHNICAL_EVIDENCE.name,
            "Completed executive output of work item ${item.id.value} (${record.version})", 1, record.outputEnvelopeSha256,
            record.completedAt.toString(), item.objectiveId, item.id.value, OUTPUT_CONTENT_REF.format(item.id.value),
            record.completedAt.toString(), record.executiveVersion, record.tenantId,
        )
        // Returns the record built from the write, not a re-read of the row.
        return record
    }

    /** The completed output of [workItemId] when it belongs to [tenantId]; another tenant's is never returned. */
    fun loadExecutiveOutputForWorkItemForTenant(workItemId: Id, tenantId: String): ExecutiveOutputRecord? =
        database.withConnection { connection ->
            connection.query(
                "SELECT * FROM work_item WHERE id = ? AND executive_output_tenant_id = ? AND executive_output_body IS NOT NULL",
                workItemId.value, tenantId, map = ::readOutput,
            ).firstOrNull()
        }

    /** [executiveId]'s completed outputs for [tenantId], newest completion instant first. */
    fun loadExecutiveOutputsForTenant(tenantId: String, executiveId: String): List<ExecutiveOutputRecord> =
        database.withConnection { connection ->
            connection.query(
                """SELECT * FROM work_item WHERE executive_output_tenant_id = ? AND executive_id = ? AND executive_output_body IS NOT NULL
                   ORDER BY executive_output_generated_epoch_seconds DESC, executive_output_generated_nanoseconds DESC, id DESC""",
                tenantId, executiveId, map = ::readOutput,
            )
        }

    /** The evidence rows written for [workItemId] in the executive evidence ledger, oldest first. */
    fun loadEvidenceForWorkItem(workItemId: Id): List<ExecutiveEvidence> = database.withConnection { connection ->
        connection.query("SELECT * FROM executive_evidence WHERE work_item_id = ? ORDER BY seq", workItemId.value, map = ::readLedgerEvidence)
    }

    /**
     * Rebuilds every field that goes into the envelope hash, so sealIntact on the result checks
     * what is stored. completedAt comes from the numeric epoch pair, not from the text column.
     */
    private fun readOutput(rows: java.sql.ResultSet) = ExecutiveOutputRecord(
        workItemId = Id(rows.getString("id")),
        executiveId = rows.getString("executive_id"),
        objectiveId = rows.getString("objective_id"),
        tenantId = rows.getString("executive_output_tenant_id"),
        runId = Id(rows.getString("executive_output_worker_run_id")),
        version = rows.getString("executive_output_schema_id"),
        body = rows.getString("executive_output_body"),
        completedAt = Instant.fromEpochSeconds(
            rows.getLong("executive_output_generated_epoch_seconds"), rows.getInt("executive_output_generated_nanoseconds"),
        ),
        executiveVersion = rows.getInt("executive_output_executive_version"),
        outputSha256 = rows.getString("executive_output_sha256"),
        outputEnvelopeSha256 = rows.getString("executive_output_envelope_sha256"),
        reportingPeriodStart = rows.getString("executive_output_reporting_period_start")?.let(Instant::parse),
        reportingPeriodEnd = rows.getString("executive_output_reporting_period_end")?.let(Instant::parse),
        sourceObserveCycleId = rows.getString("executive_output_observe_cycle_id"),
        evidenceReferences = Json.decodeFromString(STRINGS, rows.getString("executive_output_evidence_refs") ?: "[]"),
        // A stored confidence that is not a known level reads as none, so the seal check fails on it.
        confidence = rows.getString("executive_output_confidence")?.let { c -> KnowledgeConfidence.entries.firstOrNull { it.name == c } },
    )

    /**
     * status must be an ExecutiveStatus name or valueOf throws; revision reads 0 where the column
     * default filled it, and the two lifecycle times stay null when unset.
     */
    private fun readInstance(rows: java.sql.ResultSet) = ExecutiveInstance(
        id = rows.getString("id"),
        manifestVersion = rows.getInt("manifest_version"),
        status = ExecutiveStatus.valueOf(rows.getString("status")),
        createdAt = Instant.parse(rows.getString("created_at")),
        updatedAt = Instant.parse(rows.getString("updated_at")),
        revision = rows.getLong("revision"),
        pausedAt = rows.getString("paused_at")?.let(Instant::parse),
        stoppedAt = rows.getString("stopped_at")?.let(Instant::parse),
    )

    /**
     * STRINGS serializes every JSON list column in this repository as an array of strings.
     */
    private companion object {
        val STRINGS = ListSerializer(String.serializer())

        /** The evidence reference of a work item's completed output. */
        const val OUTPUT_CONTENT_REF = "work-item:%s#executive-output"
    }
}

/**
 * Base tables come first, then ALTER TABLE statements add the columns the repository reads beyond
 * them, such as registered_at, revision and the ledger's work_item_id; each ALTER has to follow
 * the CREATE of its table.
 */
val executiveSchema = SchemaGroup(
    "executive",
    listOf(
        """CREATE TABLE IF NOT EXISTS executive_instance (
            id VARCHAR(200) PRIMARY KEY,
            manifest_version INTEGER NOT NULL,
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS executive_evidence (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            id VARCHAR(200) NOT NULL UNIQUE,
            executive_id VARCHAR(200) NOT NULL,
            ticket_id VARCHAR(200),
            mission_id VARCHAR(200),
            kind VARCHAR(64) NOT NULL,
            summary TEXT NOT NULL,
            obsidian_path TEXT,
            revision INTEGER,
            content_hash VARCHAR(64) NOT NULL,
            created_by_runtime_session TEXT,
            created_at VARCHAR(64)
        )""",
        """CREATE TABLE IF NOT EXISTS executive_objective (
            id VARCHAR(200) PRIMARY KEY,
            executive_id VARCHAR(200) NOT NULL,
            title TEXT NOT NULL,
            description TEXT NOT NULL,
            measurable_progress TEXT NOT NULL DEFAULT '[]',
            status VARCHAR(32) NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            updated_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS work_item (
            id VARCHAR(200) PRIMARY KEY,
            executive_id VARCHAR(200) NOT NULL,
            objective_id VARCHAR(200) NOT NULL,
            title TEXT NOT NULL,
            objective_description TEXT NOT NULL,
            status VARCHAR(32) NOT NULL,
            priority INTEGER NOT NULL,
            kind VARCHAR(32) NOT NULL,
            acceptance_criteria TEXT NOT NULL,
            max_input_tokens INTEGER NOT NULL,
            max_output_tokens INTEGER NOT NULL,
            max_total_tokens INTEGER NOT NULL,
            timeout_ms INTEGER NOT NULL,
            tokens_used INTEGER NOT NULL,
            attempts INTEGER NOT NULL,
            created_at VARCHAR(64) NOT NULL,
            model_id VARCHAR(200),
            tool_permissions TEXT NOT NULL,
            tenant_id VARCHAR(200),
            requires_approval INTEGER NOT NULL,
            blocked_reason TEXT
        )""",
        // Security: work-item children and cost, and work evidence tied to an objective (and through
        // it to a tenant) in the evidence ledger.
        "ALTER TABLE work_item ADD COLUMN child_work_item_ids TEXT",
        "ALTER TABLE work_item ADD COLUMN estimated_cost INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE executive_objective ADD COLUMN parent_objective_id VARCHAR(200)",
        "ALTER TABLE executive_objective ADD COLUMN child_objective_ids TEXT",
        "ALTER TABLE executive_objective ADD COLUMN acceptance_criteria TEXT",
        "ALTER TABLE executive_objective ADD COLUMN completed_at VARCHAR(64)",
        "ALTER TABLE executive_evidence ADD COLUMN objective_id VARCHAR(200)",
        "ALTER TABLE executive_evidence ADD COLUMN work_item_id VARCHAR(200)",
        "ALTER TABLE executive_evidence ADD COLUMN content_ref TEXT",
        "ALTER TABLE executive_evidence ADD COLUMN published_at VARCHAR(64)",
        "ALTER TABLE executive_evidence ADD COLUMN executive_version INTEGER",
        "ALTER TABLE executive_evidence ADD COLUMN runtime_environment VARCHAR(64)",
        "ALTER TABLE executive_evidence ADD COLUMN commit_sha VARCHAR(200)",
        // Executive instances: the reconciled revision, the lifecycle times and the original registration.
        "ALTER TABLE executive_instance ADD COLUMN revision INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE executive_instance ADD COLUMN paused_at VARCHAR(64)",
        "ALTER TABLE executive_instance ADD COLUMN stopped_at VARCHAR(64)",
        "ALTER TABLE executive_instance ADD COLUMN registered_at VARCHAR(64)",
        // Executive: the evidence of a runtime proof names its approval and counts its tools.
        "ALTER TABLE executive_evidence ADD COLUMN approval_id VARCHAR(200)",
        "ALTER TABLE executive_evidence ADD COLUMN tool_count INTEGER",
        // Delivery: the worker runs a delivery work item was given, so a recovery completes it with
        // exactly the worker that produced its receipt.
        "ALTER TABLE work_item ADD COLUMN worker_run_ids TEXT",
        """CREATE TABLE IF NOT EXISTS executive_work_evidence (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            id VARCHAR(200) NOT NULL UNIQUE,
            executive_id VARCHAR(200) NOT NULL,
            objective_id VARCHAR(200) NOT NULL,
            work_item_id VARCHAR(200) NOT NULL,
            kind VARCHAR(64) NOT NULL,
            summary TEXT NOT NULL,
            content_ref TEXT NOT NULL,
            content_hash VARCHAR(64) NOT NULL,
            commit_sha VARCHAR(200),
            revision INTEGER NOT NULL,
            published_at VARCHAR(64) NOT NULL
        )""",
        """CREATE TABLE IF NOT EXISTS executive_audit_event (
            seq INTEGER PRIMARY KEY AUTOINCREMENT,
            id VARCHAR(200) NOT NULL UNIQUE,
            executive_id VARCHAR(200) NOT NULL,
            event_type VARCHAR(64) NOT NULL,
            detail TEXT NOT NULL,
            created_at VARCHAR(64) NOT NULL
        )""",
    ),
)

/**
 * A completed executive output as a run hands it over for storage, with what the run was given:
 * the reporting period, the Observe cycle it read, its evidence references and its confidence
 * (each null or empty when the run was given none; nothing of it is inferred).
 */
data class ExecutiveOutputWrite(
    val tenantId: String,
    val runId: Id,
    val rawOutput: String,
    val outputVersion: String,
    val completedAt: Instant,
    val executiveVersion: Int,
    val reportingPeriodStart: Instant? = null,
    val reportingPeriodEnd: Instant? = null,
    val sourceObserveCycleId: String? = null,
    val evidenceReferences: List<String> = emptyList(),
    val confidence: KnowledgeConfidence? = null,
)

/**
 * A stored executive output. `body` is private: the raw output, or for a structured
 * recommendation the runtime's envelope. `outputSha256` covers the body and
 * `outputEnvelopeSha256` the body's hash together with the completion metadata, so a changed body
 * or changed metadata both break the seal ([sealIntact]).
 */
data class ExecutiveOutputRecord(
    val workItemId: Id,
    val executiveId: String,
    val objectiveId: String,
    val tenantId: String,
    val runId: Id,
    val version: String,
    val body: String?,
    val completedAt: Instant,
    val executiveVersion: Int,
    val outputSha256: String,
    val outputEnvelopeSha256: String,
    val reportingPeriodStart: Instant? = null,
    val reportingPeriodEnd: Instant? = null,
    val sourceObserveCycleId: String? = null,
    val evidenceReferences: List<String> = emptyList(),
    val confidence: KnowledgeConfidence? = null,
) {
    /** Whether the body and the metadata as stored still match the hashes written at completion. */
    val sealIntact: Boolean
        get() = body != null && sha256(body) == outputSha256 && envelopeSha256(outputSha256) == outputEnvelopeSha256

    // Joins the fields with newlines, with the evidence references separated by U+0001 and null
    // fields as empty strings, and hashes the result. The body itself is not an input; only its
    // hash is, so the body reaches the envelope through outputSha256. For example, references [a,
    // b] contribute a, U+0001, b as one line.
    private fun envelopeSha256(bodySha256: String): String = sha256(
        listOf(
            workItemId.value, executiveId, tenantId, runId.value, version, completedAt.toString(), executiveVersion.toString(),
            bodySha256, reportingPeriodStart?.toString().orEmpty(), reportingPeriodEnd?.toString().orEmpty(),
            sourceObserveCycleId.orEmpty(), evidenceReferences.joinToString("\u0001"), confidence?.name.orEmpty(),
        ).joinToString("\n"),
    )

    companion object {
        // Seals in two steps: outputSha256 is the hash of the raw output, and the envelope hash is
        // then computed over that hash and the metadata.
        fun of(item: WorkItem, write: ExecutiveOutputWrite): ExecutiveOutputRecord {
            // The envelope input does not include outputEnvelopeSha256, so the value given here
            // has no effect on the hash that the copy below stores and that sealIntact later
            // recomputes.
            val unsealed = ExecutiveOutputRecord(
                workItemId = item.id,
                executiveId = item.executiveId,
                objectiveId = item.objectiveId,
                tenantId = write.tenantId,
                runId = write.runId,
                version = write.outputVersion,
                body = write.rawOutput,
                completedAt = write.completedAt,
                executiveVersion = write.executiveVersion,
                outputSha256 = sha256(write.rawOutput),
                outputEnvelopeSha256 = "",
                reportingPeriodStart = write.reportingPeriodStart,
                reportingPeriodEnd = write.reportingPeriodEnd,
                sourceObserveCycleId = write.sourceObserveCycleId,
                evidenceReferences = write.evidenceReferences,
                confidence = write.confidence,
            )
            return unsealed.copy(outputEnvelopeSha256 = unsealed.envelopeSha256(unsealed.outputSha256))
        }

        // SHA-256 of the UTF-8 bytes, written as 64 lowercase hex characters (two per byte through
        // %02x), which exactly fills the VARCHAR(64) hash columns.
        private fun sha256(text: String): String =
            java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}

/** A completed output is immutable: a different completion for the same work item is refused. */
class ExecutiveOutputConflictException(workItemId: Id) :
    IllegalStateException("Work item ${workItemId.value} already has a different completed output")

/**
 * Completed executive outputs, one per work item, kept on the work item itself (the same columns
 * the hosted schema carries), and the tenant of an output's evidence row; see
 * [ExecutiveRepository.completeWithExecutiveOutput].
 */
val executiveOutputSchema = SchemaGroup(
    "executive-output",
    listOf(
        "ALTER TABLE work_item ADD COLUMN executive_output_tenant_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_worker_run_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_body TEXT",
        "ALTER TABLE work_item ADD COLUMN executive_output_sha256 VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_envelope_sha256 VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_schema_id VARCHAR(100)",
        "ALTER TABLE work_item ADD COLUMN executive_output_generated_at VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_generated_epoch_seconds INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_generated_nanoseconds INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_executive_version INTEGER",
        "ALTER TABLE work_item ADD COLUMN executive_output_reporting_period_start VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_reporting_period_end VARCHAR(64)",
        "ALTER TABLE work_item ADD COLUMN executive_output_observe_cycle_id VARCHAR(200)",
        "ALTER TABLE work_item ADD COLUMN executive_output_evidence_refs TEXT",
        "ALTER TABLE work_item ADD COLUMN executive_output_confidence VARCHAR(32)",
        "ALTER TABLE executive_evidence ADD COLUMN tenant_id VARCHAR(200)",
    ),
)
