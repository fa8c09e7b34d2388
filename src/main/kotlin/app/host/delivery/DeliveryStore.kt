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

    fun read(): DeliveryRuntimeState = synchronized(lock) {
        if (Files.exists(statePath)) deliveryJson.decodeFromString(DeliveryRuntimeState.serializer(), Files.readString(statePath))
        else DeliveryRuntimeState()
    }

    /** Applies [change] to the current state and stores it with the next revision. */
    fun update(change: (DeliveryRuntimeState) -> DeliveryRuntimeState): DeliveryRuntimeState = synchronized(lock) {
        val current = read()
        val next = change(current).copy(revision = current.revision + 1)
        write(statePath, deliveryJson.encodeToString(DeliveryRuntimeState.serializer(), next))
        next
    }

    /** Stores [run], replacing the run with the same id or adding it. */
    fun saveRun(run: DeliveryRun): DeliveryRun {
        update { state ->
            val replaced = state.runs.any { it.id == run.id }
            state.copy(runs = if (replaced) state.runs.map { if (it.id == run.id) run else it } else state.runs + run)
        }
        return run
    }

    /** Runs [change] on the checkout queue under the store lock and keeps the queue it returns. */
    fun <T> coordinateCheckout(change: (DeliveryCheckoutQueue) -> Pair<DeliveryCheckoutQueue, T>): T = synchronized(lock) {
        val path = artifactPath(CHECKOUT_QUEUE)
        val queue = if (Files.exists(path)) deliveryJson.decodeFromString(DeliveryCheckoutQueue.serializer(), Files.readString(path)) else DeliveryCheckoutQueue()
        val (next, result) = change(queue)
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
        val path = root.resolve("State/Leases/$name.lock")
        Files.createDirectories(path.parent)
        val key = path.toString()
        if (!heldClaims.add(key)) return null
        val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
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
                heldClaims.remove(key)
            }
        }
    }

    fun saveArtifact(ref: String, text: String): Path = synchronized(lock) { artifactPath(ref).also { write(it, text) } }

    fun readArtifact(ref: String): String = Files.readString(artifactPath(ref))

    private fun artifactPath(ref: String): Path {
        val segments = ref.split('/')
        require(ref.isNotBlank() && !ref.startsWith("/") && !ref.contains('\\') &&
            segments.none { it.isEmpty() || it == "." || it == ".." }) { "Artifact reference is not admissible: $ref" }
        return boundary.requireOwned(root.resolve(ref))
    }

    private fun write(target: Path, text: String) {
        Files.createDirectories(target.parent)
        val temporary = Files.createTempFile(target.parent, ".${target.fileName}", ".tmp")
        Files.writeString(temporary, text)
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        /** Stores over the same root in one process share this lock, so updates never interleave. */
        val lock = Any()
        val heldClaims: MutableSet<String> = ConcurrentHashMap.newKeySet()
        const val CHECKOUT_QUEUE = "Artifacts/Coordination/native-checkout-waiters.json"
    }
}
