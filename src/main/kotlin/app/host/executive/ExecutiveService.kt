package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.AuthorityPolicy
import app.shared.domain.EvidenceItem
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveManifest
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ObjectiveStatus
import app.shared.domain.ExecutiveStatus
import app.shared.domain.ExecutiveStatus.AWAITING_APPROVAL
import app.shared.domain.ExecutiveStatus.COMPLETED
import app.shared.domain.ExecutiveStatus.FAILED
import app.shared.domain.ExecutiveStatus.INACTIVE
import app.shared.domain.ExecutiveStatus.OBSERVING
import app.shared.domain.ExecutiveStatus.PAUSED
import app.shared.domain.ExecutiveStatus.REASONING
import app.shared.domain.ExecutiveStatus.RECOVERING
import app.shared.domain.ExecutiveStatus.STARTING
import app.shared.domain.ExecutiveStatus.STOPPED
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class InvalidManifestException(message: String) : IllegalArgumentException(message)
class UnknownExecutiveException(executiveId: String) : NoSuchElementException("Unknown executive: $executiveId")

/** What an executive may do with an action under its authority policy. */
enum class AuthorityDecision { AUTONOMOUS, APPROVAL_REQUIRED, PROHIBITED }

/**
 * Registers executives, walks them through their lifecycle, checks actions against their
 * authority and records evidence. Every step lands in the executive's append-only audit trail, so
 * what an executive did survives restarts and can be reviewed later.
 */
class ExecutiveService(private val obsidian: LocalObsidianGateway, private val repository: ExecutiveRepository) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Validates and registers [manifest]. A known executive keeps its persisted row (status and
     * creation time survive re-registration); only a newer manifest version is recorded. The
     * manifest's vault root and memory scope become the executive's limits in the vault.
     */
    fun register(manifest: ExecutiveManifest): ExecutiveInstance {
        val problems = buildList {
            if (manifest.id.isBlank()) add("id is blank")
            if (manifest.name.isBlank()) add("name is blank")
            if (manifest.charterRef.isBlank()) add("charterRef is blank")
            if (manifest.authorityPolicyRef.isBlank()) add("authorityPolicyRef is blank")
            if (manifest.version < 1) add("version must be at least 1")
        }
        if (problems.isNotEmpty()) throw InvalidManifestException("Invalid executive manifest: ${problems.joinToString()}")
        val now = Clock.System.now()
        val existing = repository.loadInstance(manifest.id)
        val instance = when {
            existing == null -> ExecutiveInstance(manifest.id, manifest.version, INACTIVE, now, now)
            existing.manifestVersion < manifest.version -> existing.copy(manifestVersion = manifest.version, updatedAt = now)
            else -> existing
        }
        if (instance != existing) repository.upsertInstance(instance)
        obsidian.registerExecutiveRoot(manifest.id, manifest.obsidianRootPath)
        obsidian.registerMemoryScope(manifest.id, manifest.memoryScope.allowedReadPaths, manifest.memoryScope.allowedWritePaths)
        audit(manifest.id, "EXECUTIVE_REGISTERED", "manifest version ${manifest.version}")
        return instance
    }

    /** Starts [executiveId]; one that is already running (observing or working) is left as it is. */
    fun start(executiveId: String): ExecutiveInstance {
        val current = known(executiveId)
        if (current.status in RUNNING) return current
        return transition(executiveId, current.status, STARTING)
    }

    /**
     * Moves [executiveId] from [expected] to [target]. The stored status must still be [expected],
     * so two callers racing on the same executive cannot both apply a step; a step already applied
     * (the executive is at [target]) is answered with the current row and not applied again.
     */
    @Synchronized
    fun transition(executiveId: String, expected: ExecutiveStatus, target: ExecutiveStatus, reason: String? = null): ExecutiveInstance {
        val current = known(executiveId)
        if (current.status == target && expected != target) return current
        check(current.status == expected) { "Executive $executiveId is ${current.status}, not $expected" }
        check(target in ALLOWED.getValue(expected)) { "Executive $executiveId cannot move from $expected to $target" }
        val updated = current.copy(status = target, updatedAt = Clock.System.now())
        repository.upsertInstance(updated)
        audit(executiveId, "STATE_CHANGED", "$expected -> $target" + (reason?.let { ": $it" } ?: ""))
        return updated
    }

    /**
     * Reads every executive back after a restart. Statuses are kept as persisted (a FAILED executive
     * stays visible), except that a PAUSED executive resumes as OBSERVING; each executive still
     * mid-work gets one recovery record in its audit trail.
     */
    fun recoverOnRestart(): List<ExecutiveInstance> = repository.loadAllInstances().map {
        if (it.status == PAUSED) transition(it.id, PAUSED, OBSERVING, "resumed after restart") else it
    }.onEach {
        if (it.status !in TERMINAL && it.status != INACTIVE) audit(it.id, "EXECUTIVE_RECOVERED", "resumed as ${it.status}")
    }

    /** Prohibition wins, then approval; an action the policy does not list needs approval. */
    fun checkAuthority(executiveId: String, policy: AuthorityPolicy, action: String, targetExecutive: String): AuthorityDecision {
        known(executiveId)
        fun covers(scope: String) = scope == "*" || scope == targetExecutive
        val decision = when {
            policy.executiveId != executiveId -> AuthorityDecision.PROHIBITED
            policy.prohibitedActions.any { it.action == action } -> AuthorityDecision.PROHIBITED
            policy.approvalRequiredActions.any { it.action == action && covers(it.scope) } -> AuthorityDecision.APPROVAL_REQUIRED
            policy.autonomousActions.any { it.action == action && covers(it.scope) } -> AuthorityDecision.AUTONOMOUS
            else -> AuthorityDecision.APPROVAL_REQUIRED
        }
        audit(executiveId, "AUTHORITY_CHECKED", "$action on $targetExecutive: $decision")
        return decision
    }

    fun loadCharter(executiveId: String, charterRef: String): ExecutiveCharter =
        json.decodeFromString(ExecutiveCharter.serializer(), obsidian.read(executiveId, charterRef))

    fun loadAuthority(executiveId: String, authorityRef: String): AuthorityPolicy =
        json.decodeFromString(AuthorityPolicy.serializer(), obsidian.read(executiveId, authorityRef))

    /**
     * Appends an evidence record whose SHA-256 hash covers every content field: what it is for
     * ([ticketId], the mission or approval), what it says and where its artefact is, and, when the
     * publisher gives them, the tool count, runtime environment and commit it was produced from.
     */
    fun publishEvidence(
        executiveId: String,
        ticketId: String,
        missionId: String? = null,
        kind: EvidenceKind,
        summary: String,
        obsidianPath: String,
        revision: Int = 1,
        createdByRuntimeSession: String = "executive-runtime",
        approvalId: String? = null,
        toolCount: Int? = null,
        environment: String? = null,
        commitSha: String? = null,
    ): EvidenceItem {
        known(executiveId)
        val provenance = listOfNotNull(
            approvalId?.let { "approval:$it" }, toolCount?.let { "tools:$it" }, environment?.let { "environment:$it" }, commitSha?.let { "commit:$it" },
        )
        val content = listOf(executiveId, ticketId, missionId.orEmpty(), kind.name, summary, obsidianPath, revision.toString()) + provenance
        val hash = MessageDigest.getInstance("SHA-256").digest(content.joinToString("\u0000").toByteArray())
            .joinToString("") { "%02x".format(it) }
        val item = EvidenceItem(
            UUID.randomUUID().toString(), executiveId, ticketId, missionId, kind, summary, obsidianPath, revision,
            hash, createdByRuntimeSession, Clock.System.now(), approvalId, toolCount, environment, commitSha,
        )
        repository.appendEvidence(item)
        audit(executiveId, "EVIDENCE_PUBLISHED", hash)
        return item
    }

    /** Gives a registered executive a new objective; it starts PROPOSED until the executive takes it up. */
    fun assignObjective(
        executiveId: String,
        objectiveId: String,
        title: String,
        description: String,
        measurableProgress: List<String>,
    ): ExecutiveObjective {
        known(executiveId)
        require(objectiveId.isNotBlank() && title.isNotBlank()) { "An objective needs an id and a title" }
        val now = Clock.System.now()
        val objective = ExecutiveObjective(objectiveId, executiveId, title, description, measurableProgress, ObjectiveStatus.PROPOSED, now, now)
        repository.upsertObjective(objective)
        audit(executiveId, "OBJECTIVE_ASSIGNED", objectiveId)
        return objective
    }

    private fun known(executiveId: String) = repository.loadInstance(executiveId) ?: throw UnknownExecutiveException(executiveId)

    private fun audit(executiveId: String, type: String, detail: String) =
        repository.appendAuditEvent(ExecutiveAuditEvent(UUID.randomUUID().toString(), executiveId, type, detail, Clock.System.now()))

    private companion object {
        val TERMINAL = setOf(STOPPED, COMPLETED, FAILED)
        val RUNNING = setOf(OBSERVING, REASONING, AWAITING_APPROVAL)
        val ALLOWED: Map<ExecutiveStatus, Set<ExecutiveStatus>> = mapOf(
            INACTIVE to setOf(STARTING, RECOVERING, STOPPED),
            STARTING to setOf(OBSERVING, FAILED, STOPPED),
            OBSERVING to setOf(REASONING, AWAITING_APPROVAL, PAUSED, COMPLETED, STOPPED, FAILED),
            REASONING to setOf(OBSERVING, AWAITING_APPROVAL, PAUSED, COMPLETED, STOPPED, FAILED),
            AWAITING_APPROVAL to setOf(OBSERVING, REASONING, PAUSED, STOPPED, FAILED),
            PAUSED to setOf(STARTING, OBSERVING, STOPPED, FAILED),
            RECOVERING to setOf(INACTIVE, OBSERVING, STOPPED, FAILED),
            STOPPED to setOf(STARTING),
            COMPLETED to setOf(STARTING),
            FAILED to setOf(RECOVERING, STOPPED),
        )
    }
}
