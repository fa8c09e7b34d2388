package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.ExecutiveStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Brings the canonical executive team into a host: writes each executive's charter and authority
 * contract to the vault when missing, registers or reconciles its manifest, and readies the team
 * for coordination. Contracts already in the vault are never overwritten with something else: a
 * contract that says anything other than the canonical text fails the start (fail closed), so an
 * edited authority cannot be silently replaced or silently obeyed.
 */
class CanonicalExecutiveRuntimeBootstrapper(
    private val obsidian: LocalObsidianGateway,
    private val executiveService: ExecutiveService,
    private val repository: ExecutiveRepository,
) {
    data class BootstrapResult(
        val executiveCount: Int,
        val newlyRegistered: Int,
        val reconciledRegistrations: Int,
        val unchangedRegistrations: Int,
        val contractsCreated: Int,
    )

    /** Who moved to OBSERVING, and who was left alone because an operator ended or paused it. */
    data class CoordinationReadiness(val transitionedToObserving: List<String>, val blockedStatuses: Map<String, String>)

    private val json = Json { prettyPrint = true }

    fun bootstrap(): BootstrapResult {
        val definitions = CanonicalExecutiveRuntimeRegistry.definitions
        // All contracts are checked before any registration. A contract that differs from
        // canonical therefore throws before any manifest is registered or reconciled. Each
        // executive adds 0, 1 or 2 to the created count.
        val created = definitions.sumOf { definition ->
            val id = definition.manifest.id
            ensureContract(id, definition.manifest.charterRef, definition.charter, app.shared.domain.ExecutiveCharter.serializer()) +
                ensureContract(id, definition.manifest.authorityPolicyRef, definition.authorityPolicy, app.shared.domain.AuthorityPolicy.serializer())
        }
        var registered = 0
        var reconciled = 0
        var unchanged = 0
        definitions.forEach { definition ->
            val manifest = definition.manifest
            val existing = repository.loadInstance(manifest.id)
            // A nonzero revision marks a row edited outside registration.
            val drifted = existing != null && existing.revision != 0L
            // Each executive falls into exactly one count. A drifted row counts as reconciled even
            // when its manifest version is current.
            when {
                existing == null -> registered++
                existing.manifestVersion < manifest.version || drifted -> reconciled++
                else -> unchanged++
            }
            // The reset runs before register(), so a re-registration starts from revision 0. If no
            // registration time is stored, the row keeps its own createdAt.
            if (existing != null && drifted) {
                // A row edited outside the registration goes back to its original registration
                // time and revision; its lifecycle (status, paused and stopped times) is kept.
                repository.upsertInstance(
                    existing.copy(revision = 0, createdAt = repository.loadRegisteredAt(manifest.id) ?: existing.createdAt),
                )
            }
            // Only a new executive or an older manifest version is registered again. Otherwise the
            // row stays as it is, and only the vault root and memory scope are registered with the
            // gateway.
            if (existing == null || existing.manifestVersion < manifest.version) {
                executiveService.register(manifest)
            } else {
                obsidian.registerExecutiveRoot(manifest.id, manifest.obsidianRootPath)
                obsidian.registerMemoryScope(manifest.id, manifest.memoryScope.allowedReadPaths, manifest.memoryScope.allowedWritePaths)
            }
        }
        return BootstrapResult(definitions.size, registered, reconciled, unchanged, created)
    }

    /**
     * Moves every executive still starting up (INACTIVE, STARTING, RECOVERING) to OBSERVING. An
     * executive that was stopped, paused, failed or completed stays as it is and is reported.
     */
    fun ensureCoordinationReady(): CoordinationReadiness {
        val moved = mutableListOf<String>()
        val blocked = linkedMapOf<String, String>()
        CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
            val id = definition.manifest.id
            // Every canonical executive must already have an instance row, so bootstrap() has to
            // run first.
            val status = repository.loadInstance(id)?.status ?: throw UnknownExecutiveException(id)
            when (status) {
                // An INACTIVE executive is started first, which puts it in STARTING, and then
                // moved on to OBSERVING.
                ExecutiveStatus.INACTIVE -> {
                    executiveService.start(id)
                    executiveService.transition(id, ExecutiveStatus.STARTING, ExecutiveStatus.OBSERVING, "coordination ready")
                    moved += id
                }
                ExecutiveStatus.STARTING, ExecutiveStatus.RECOVERING -> {
                    executiveService.transition(id, status, ExecutiveStatus.OBSERVING, "coordination ready")
                    moved += id
                }
                // Executives already coordinating are neither moved nor reported as blocked.
                ExecutiveStatus.OBSERVING, ExecutiveStatus.REASONING, ExecutiveStatus.AWAITING_APPROVAL -> Unit
                else -> blocked[id] = status.name
            }
        }
        return CoordinationReadiness(moved, blocked)
    }

    /**
     * Writes the canonical contract when the vault has none (returns 1). An existing one is read
     * after repairing legacy text only (old dash and placeholder spellings); if it then matches,
     * the repaired text is kept, otherwise the start fails and the file is left as found.
     */
    private fun <T> ensureContract(executiveId: String, path: String, canonical: T, serializer: KSerializer<T>): Int {
        val canonicalText = json.encodeToString(serializer, canonical)
        // Only NoSuchElementException counts as "no contract". Any other read failure propagates
        // and stops the start.
        val stored = try {
            obsidian.read(executiveId, path)
        } catch (_: NoSuchElementException) {
            obsidian.publish(executiveId, path, canonicalText)
            return 1
        }
        val repaired = LEGACY_TEXT.entries.fold(stored) { text, (legacy, current) -> text.replace(legacy, current) }
        // The decoded values are compared, not the text, so layout and key order of a stored file
        // do not matter. A file that fails to decode counts as a mismatch.
        val matches = runCatching { json.decodeFromString(serializer, repaired) == canonical }.getOrDefault(false)
        if (!matches) throw InvalidManifestException("Persisted contract $path for $executiveId differs from the canonical contract")
        // The stored text is rewritten only when a legacy spelling was actually replaced. A
        // matching file is never reformatted to the canonical layout.
        if (repaired != stored) obsidian.publish(executiveId, path, repaired)
        return 0
    }

    private companion object {
        /** Spellings earlier releases wrote into contracts, mapped to today's canonical text. */
        val LEGACY_TEXT = mapOf(
            " \u2014 " to " - ",
            "ECL_GROUP_COMMERCIAL_READINESS" to "ACME_GROUP_COMMERCIAL_READINESS",
        )
    }
}
