package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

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
    }
}
