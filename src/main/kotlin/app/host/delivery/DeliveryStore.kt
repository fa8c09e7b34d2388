package app.host.delivery

import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The durable delivery state and its artifacts under one operational root. Every write goes to a
 * temporary file first and is moved into place, so a crash leaves either the old or the new bytes.
 */
class DeliveryStore(root: Path, private val boundary: ColterPathBoundary = ColterPathBoundary(root)) {
    val root: Path = boundary.requireOwned(root)
    private val statePath: Path = this.root.resolve("State/runtime.json")
    private val configPath: Path = this.root.resolve("Mission/config.json")

    fun read(): DeliveryRuntimeState = synchronized(lock) {
        if (Files.exists(statePath)) deliveryJson.decodeFromString(DeliveryRuntimeState.serializer(), Files.readString(statePath))
        else DeliveryRuntimeState()
    }

    /** Applies [change] to the current state and stores it with the next revision. */
    fun update(change: (DeliveryRuntimeState) -> DeliveryRuntimeState): DeliveryRuntimeState = synchronized(lock) {
        val current = read()
        // The revision always becomes the stored one plus one; any revision set by change is
        // overwritten.
        val next = change(current).copy(revision = current.revision + 1)
        write(statePath, deliveryJson.encodeToString(DeliveryRuntimeState.serializer(), next))
        next
    }

    /** Stores [run], replacing the run with the same id or adding it. */
    fun saveRun(run: DeliveryRun): DeliveryRun {
        update { state ->
            val replaced = state.runs.any { it.id == run.id }
            // Every run with this id is replaced; an unknown id is appended.
            state.copy(runs = if (replaced) state.runs.map { if (it.id == run.id) run else it } else state.runs + run)
        }
        return run
    }

    /** Refuses to act while the operator has paused or stopped delivery or pulled the kill switch. */
    fun controls(): DeliveryRuntimeState {
        val state = read()
        // Checked in this order, so a kill switch wins over a stop or a pause; only a pause is
        // retryable.
        if (state.killSwitch) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Delivery kill switch is engaged")
        if (state.stopped) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Delivery is stopped by the operator")
        if (state.paused) throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Delivery is paused by the operator", retryable = true)
        return state
    }

    /**
     * Stores [configuration] after checking it is ratified. Once a run exists, what runs were
     * frozen with (the contracts they used, authority, intent, excluded paths, code host and board
     * connections, budget) may no longer change; unused contracts may still evolve.
     */
    fun saveConfiguration(configuration: DeliveryConfiguration): DeliveryConfiguration = synchronized(lock) {
        requireRatified(configuration)
        configuration.operationPolicy?.let { requireOperationPolicy(configuration) }
        val runs = read().runs
        val previous = if (Files.exists(configPath)) loadConfiguration() else null
        // The freeze applies only once a configuration is stored and a run exists; before that
        // anything may change.
        if (previous != null && runs.isNotEmpty()) {
            require(
                previous.authority == configuration.authority && previous.intent == configuration.intent &&
                    previous.scopePaths == configuration.scopePaths && previous.target == configuration.target &&
                    previous.trelloConnectionAccountId == configuration.trelloConnectionAccountId &&
                    previous.githubConnectionAccountId == configuration.githubConnectionAccountId &&
                    previous.budgetCents == configuration.budgetCents,
            ) { "Authority, intent, scope, connections and budget are frozen once a mission exists" }
            // Only items that have runs are frozen: a stored contract must stay present and
            // identical, while an item without one may gain one.
            runs.map { it.mission.itemId }.toSet().forEach { itemId ->
                val before = previous.contracts.singleOrNull { it.itemId == itemId }
                require(before == null || before == configuration.contracts.singleOrNull { it.itemId == itemId }) {
                    "The contract of $itemId is frozen by its missions"
                }
            }
        }
        writeConfiguration(configuration)
        configuration
    }

    /** The stored configuration; an operation policy is checked again against its evidence on every load. */
    fun loadConfiguration(): DeliveryConfiguration {
        require(Files.exists(configPath)) { "No delivery configuration is stored" }
        val configuration = deliveryJson.decodeFromString(DeliveryConfiguration.serializer(), Files.readString(configPath))
        // Evidence altered after binding makes every later load fail, not only the bind.
        if (configuration.operationPolicy != null) requireOperationPolicy(configuration)
        return configuration
    }

    /**
     * Checks that [configuration]'s operation was authorised by its operator with evidence whose
     * bytes still hash as recorded, and that its worktrees stay under the run root, apart from the
     * source checkout.
     */
    fun requireOperationPolicy(configuration: DeliveryConfiguration): DeliveryConfiguration {
        val policy = requireNotNull(configuration.operationPolicy) { "No operation policy" }
        require(policy.operatorId == configuration.authority.operatorId) { "Operation ${policy.id} is not the operator's" }
        require(artifactExists(policy.evidenceRef) && deliveryHash(readArtifact(policy.evidenceRef)) == policy.evidenceHash) {
            "Operation evidence ${policy.evidenceRef} does not match its recorded hash"
        }
        val worktrees = Path.of(policy.worktreeRoot).toAbsolutePath().normalize()
        val repository = Path.of(configuration.repositoryPath).toAbsolutePath().normalize()
        // Path.startsWith compares whole elements. With root /op, worktrees at /op/wt pass and
        // /opx/wt do not; a repository at /op/wt/repo is refused.
        require(worktrees.startsWith(Path.of(configuration.operationalRoot).toAbsolutePath().normalize()) &&
            !worktrees.startsWith(repository) && !repository.startsWith(worktrees)) {
            "Operation worktrees must stay under the run root, apart from the source checkout"
        }
        policy.selectedCheckout?.let { selected ->
            require(artifactExists(selected.evidenceRef) && deliveryHash(readArtifact(selected.evidenceRef)) == selected.evidenceHash) {
                "Selected checkout evidence ${selected.evidenceRef} does not match its recorded hash"
            }
        }
        return configuration
    }

    /**
     * Binds the stored configuration to [operation]. Historical runs stay as they are; the
     * replaced configuration is archived under the operation's id. Starting the same operation
     * again returns the bound configuration and writes nothing.
     */
    fun startOperation(operation: DeliveryOperationPolicy): DeliveryConfiguration = synchronized(lock) {
        val current = loadConfiguration()
        // Starting the bound operation again returns before any check or write.
        if (current.operationPolicy == operation) return current
        require(current.operationPolicy == null) { "An operation is already bound; continue it explicitly" }
        requireNoActiveRun()
        val bound = requireOperationPolicy(current.copy(operationPolicy = operation))
        // The archive is written before the new configuration. After a stop between the two, a
        // retry finds an identical archive and goes on.
        preserve("Artifacts/Authority/${operation.id}-predecessor-config.json", Files.readString(configPath))
        writeConfiguration(bound)
        bound
    }

    /**
     * Replaces the bound operation with [continuation]'s, when it names the exact current policy
     * and keeps its operator. Contracts, runs and usage stay; the predecessor configuration and
     * the continuation record are archived (an identical archive from an interrupted attempt is
     * reused, a different one refuses). Applying it again returns the same configuration.
     */
    fun continueOperation(continuation: DeliveryOperationContinuation): DeliveryConfiguration = synchronized(lock) {
        val current = loadConfiguration()
        val next = continuation.operation
        val record = "Artifacts/Authority/${next.id}-operation-continuation.json"
        val encoded = deliveryJson.encodeToString(DeliveryOperationContinuation.serializer(), continuation)
        if (current.operationPolicy == next) {
            // A replay counts only when the stored continuation record holds exactly these bytes.
            require(artifactExists(record) && readArtifact(record) == encoded) { "Operation ${next.id} was not continued by this record" }
            return current
        }
        val prior = requireNotNull(current.operationPolicy) { "No operation is bound to continue" }
        // The continuation must name the current policy by the hash of its serialized form.
        require(continuation.predecessorHash == deliveryHash(deliveryJson.encodeToString(DeliveryOperationPolicy.serializer(), prior))) {
            "Continuation does not name the current operation"
        }
        require(next.operatorId == prior.operatorId) { "A continuation cannot change the operator" }
        requireNoActiveRun()
        val continued = requireOperationPolicy(current.copy(operationPolicy = next))
        // Archived as re-encoded JSON, whereas startOperation archives the file's own text.
        preserve("Artifacts/Authority/${next.id}-predecessor-config.json", deliveryJson.encodeToString(DeliveryConfiguration.serializer(), current))
        preserve(record, encoded)
        writeConfiguration(continued)
        continued
    }

    /**
     * Adds a new ratified item contract with its read-only reference files, inside the state lock
     * and under the operator's controls. It never replaces a configured or historical item and
     * never widens authority: the mandate must already allow planning.
     */
    fun registerItemContract(contract: DeliveryItemContract, references: Map<String, String> = emptyMap()): DeliveryConfiguration = synchronized(lock) {
        controls()
        val current = loadConfiguration()
        require("PLAN" in current.authority.actions) { "Registering work needs the PLAN action" }
        require(contract.ratification == DeliveryItemContract.RATIFIED) { "Contract ${contract.itemId} is not ratified" }
        require(current.intent.capabilities.any { it.id == contract.capabilityId }) { "Capability ${contract.capabilityId} is not in the ratified intent" }
        require(current.contracts.none { it.itemId == contract.itemId } && read().runs.none { it.mission.itemId == contract.itemId }) {
            "Item ${contract.itemId} is already configured or historical"
        }
        require(references.size <= MAX_REFERENCES) { "At most $MAX_REFERENCES read-only references" }
        val repository = Path.of(current.repositoryPath)
        // An exact match or a folder prefix: "src" excludes "src/a" but not "srcx".
        fun excluded(path: String) = current.scopePaths.any { path == it || path.startsWith("$it/") }
        contract.scopePaths.forEach { path ->
            boundary.sourcePath(repository, path)
            require(!excluded(path)) { "Scope $path is excluded from delivery" }
        }
        contract.testCommands.forEach(DeliveryMissionCompiler::validateTestCommand)
        references.forEach { (path, hash) ->
            boundary.sourcePath(repository, path)
            require(SHA256.matches(hash)) { "Reference $path needs a SHA-256" }
            require(path !in contract.scopePaths && !excluded(path)) { "Reference $path overlaps the item scope or an excluded path" }
        }
        val updated = current.copy(
            contracts = current.contracts + contract,
            readOnlyContextHashes = current.readOnlyContextHashes + (contract.itemId to references.toMap()),
        )
        writeConfiguration(updated)
        updated
    }

    private fun requireRatified(configuration: DeliveryConfiguration) {
        require(configuration.intent.ratifiedBy == configuration.authority.operatorId && configuration.intent.operatorId == configuration.authority.operatorId) {
            "Product intent must be ratified by the operator"
        }
        // Duplicate item ids are refused, so singleOrNull lookups by item id cannot hit two
        // contracts in a stored configuration.
        require(configuration.contracts.map { it.itemId }.toSet().size == configuration.contracts.size) { "Item contracts must be unique" }
    }

    private fun requireNoActiveRun() =
        require(read().runs.none { it.state in ACTIVE_RUN_STATES }) { "An active run still belongs to the current configuration" }

    /** Writes an archive once; an identical existing archive is kept, a different one refuses. */
    private fun preserve(ref: String, text: String) {
        if (artifactExists(ref)) require(readArtifact(ref) == text) { "Archive $ref already holds other bytes" }
        else saveArtifact(ref, text)
    }

    private fun writeConfiguration(configuration: DeliveryConfiguration) =
        write(configPath, deliveryJson.encodeToString(DeliveryConfiguration.serializer(), configuration))

    /** Runs [change] on the checkout queue under the store lock and keeps the queue it returns. */
    fun <T> coordinateCheckout(change: (DeliveryCheckoutQueue) -> Pair<DeliveryCheckoutQueue, T>): T = synchronized(lock) {
        val path = artifactPath(CHECKOUT_QUEUE)
        val queue = if (Files.exists(path)) deliveryJson.decodeFromString(DeliveryCheckoutQueue.serializer(), Files.readString(path)) else DeliveryCheckoutQueue()
        val (next, result) = change(queue)
        // The queue file is written only when change returns a different queue.
        if (next != queue) write(path, deliveryJson.encodeToString(DeliveryCheckoutQueue.serializer(), next))
        result
    }

    /** The single delivery runner of this root; null while another holder has it. */
    fun claimRunner(): AutoCloseable? = claim("runner")

    /** Exclusive use of one repository checkout; null while another holder has it. */
    fun claimRepository(repository: String): AutoCloseable? = claim("repository-" + deliveryHash(repository).take(24))

    /** Exclusive work on one item; null while another holder has it. */
    fun claimItem(itemId: String): AutoCloseable? = claim("item-" + deliveryHash(itemId).take(24))

    /**
     * An OS file lock, so other processes see the claim, plus an in-process set, because the JVM
     * refuses a second lock on the same file. Closing is idempotent and releases only this claim.
     */
    private fun claim(name: String): AutoCloseable? {
        // Repository and item names arrive hashed to 24 hex characters, giving a fixed-length file
        // name for any input.
        val path = root.resolve("State/Leases/$name.lock")
        Files.createDirectories(path.parent)
        val key = path.toString()
        // The in-process set is checked first, so a second claim from this JVM returns null here.
        if (!heldClaims.add(key)) return null
        val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // tryLock gives null when another process holds the file and throws
        // OverlappingFileLockException when this JVM does; both end as null.
        val fileLock = try { channel.tryLock() } catch (_: OverlappingFileLockException) { null }
        if (fileLock == null) {
            channel.close()
            heldClaims.remove(key)
            return null
        }
        val closed = AtomicBoolean(false)
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                fileLock.release()
                channel.close()
                // The key is dropped last, so an in-process claimant that wins it finds the file
                // lock already released.
                heldClaims.remove(key)
            }
        }
    }

    fun saveArtifact(ref: String, text: String): Path = synchronized(lock) { artifactPath(ref).also { write(it, text) } }

    /** Stores binary artifact bytes (an archive) under the same reference rules as text. */
    fun saveArtifact(ref: String, bytes: ByteArray): Path = synchronized(lock) {
        artifactPath(ref).also { target ->
            Files.createDirectories(target.parent)
            val temporary = Files.createTempFile(target.parent, ".${target.fileName}", ".tmp")
            Files.write(temporary, bytes)
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    /**
     * Reads take no lock. Every write is an atomic move, so a reader sees a whole old file or a
     * whole new one.
     */
    fun readArtifact(ref: String): String = Files.readString(artifactPath(ref))

    fun artifactExists(ref: String): Boolean = Files.exists(artifactPath(ref))

    /**
     * Artifacts live beside the store's own State and Mission files, never in them; a reference
     * that climbs or jumps out of the root is a boundary breach, not a plain bad argument.
     */
    private fun artifactPath(ref: String): Path {
        val segments = ref.split('/')
        // The first segment may not be State or Mission: "State/runtime.json" is refused as
        // inadmissible, while "Artifacts/a" is allowed.
        require(ref.isNotBlank() && segments.first() !in STORE_OWNED) { "Artifact reference is not admissible: $ref" }
        // Absolute references, backslashes, empty segments ("a//b", "a/"), "." and ".." block
        // delivery instead of failing as a plain argument.
        if (ref.startsWith("/") || ref.contains('\\') || segments.any { it.isEmpty() || it == "." || it == ".." }) {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Artifact reference leaves the operational root: $ref")
        }
        return boundary.requireOwned(root.resolve(ref))
    }

    private fun write(target: Path, text: String) {
        Files.createDirectories(target.parent)
        // The temporary file sits in the target's folder, so the atomic move stays on one file
        // system.
        val temporary = Files.createTempFile(target.parent, ".${target.fileName}", ".tmp")
        Files.writeString(temporary, text)
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        /** Stores over the same root in one process share this lock, so updates never interleave. */
        val lock = Any()
        /**
         * Process-wide as well, keyed by the lock file's path string.
         */
        val heldClaims: MutableSet<String> = ConcurrentHashMap.newKeySet()
        const val MAX_REFERENCES = 8
        val STORE_OWNED = setOf("State", "Mission")
        const val CHECKOUT_QUEUE = "Artifacts/Coordination/native-checkout-waiters.json"
    }
}
