package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * The one place delivery turns names into paths: everything it touches must sit under [root],
 * and worker source paths are relative, symlink-free and outside git metadata, secrets and CI
 * workflows, so a path a model proposes can never reach beyond the checkout it was given.
 */
class ColterPathBoundary(root: Path) {
    private val root: Path = root.toAbsolutePath().normalize()

    /** The boundary of the operator's Colter drive, the default owned root. */
    constructor() : this(Path.of("/Volumes/Colter Drive/Colter"))

    /** Refuses any path outside the owned root before anything reads it. */
    fun requireOwned(path: Path): Path {
        val normalized = path.toAbsolutePath().normalize()
        if (!normalized.startsWith(root)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Path is outside the owned delivery root: $normalized")
        return normalized
    }

    /** Resolves a worker source path inside [repository], refusing traversal, links and protected names. */
    fun sourcePath(repository: Path, relative: String): Path {
        val base = requireOwned(repository)
        val segments = relative.split('/')
        val refused = relative.isBlank() || relative.startsWith("/") || relative.contains('\\') ||
            segments.any { it.isEmpty() || it == "." || it == ".." || protectedSegment(it) } ||
            relative.startsWith(".github/workflows")
        if (refused) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Source path is not admissible: $relative")
        var current = base
        for (segment in segments) {
            current = current.resolve(segment)
            if (Files.isSymbolicLink(current)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Source path crosses a symbolic link: $relative")
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) break
        }
        return base.resolve(relative)
    }

    /**
     * Resolves a CI workflow file that checkout preservation may carry over unchanged: exactly
     * `.github/workflows/<name>.yml` or `.yaml`, no protected names, and no link anywhere on the
     * way. It admits preservation only; workers still may not write there.
     */
    fun preservedCheckoutPath(repository: Path, relative: String): Path {
        val base = requireOwned(repository)
        val segments = relative.split('/')
        val name = segments.lastOrNull().orEmpty()
        val admissible = segments.size == 3 && segments[0] == ".github" && segments[1] == "workflows" &&
            WORKFLOW_FILE.matches(name) && !protectedSegment(name)
        if (!admissible) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Preserved path is not an admissible workflow file: $relative")
        var current = base
        for (segment in segments) {
            current = current.resolve(segment)
            if (Files.isSymbolicLink(current)) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Preserved path crosses a symbolic link: $relative")
        }
        return current
    }

    private fun protectedSegment(segment: String): Boolean {
        val name = segment.lowercase()
        return name == ".git" || name == "secrets" || name == ".env" || name.startsWith(".env.") || PROTECTED_NAMES.any { it in name }
    }

    private companion object {
        /** Names of other owners' material that delivery must never touch, wherever they appear. */
        val PROTECTED_NAMES = listOf("sovereign", "eroad")
        val WORKFLOW_FILE = Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.ya?ml")
    }
}
