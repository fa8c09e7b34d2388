package app.host.mentalthinking

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Confines file access to a validated root folder: a relative path is resolved inside the root
 * and anything that would leave it (absolute paths, `..`, symlinks pointing out) is refused.
 */
class PathSecurityService {
    sealed interface ValidatedRoot {
        data class Ok(val root: Path) : ValidatedRoot
        data class Failure(val code: String, val message: String) : ValidatedRoot
    }

    sealed interface PathSecurityResult {
        data class Ok(val path: Path) : PathSecurityResult
        data class Failure(val code: String, val message: String) : PathSecurityResult
    }

    fun validateRoot(path: String): ValidatedRoot {
        if (path.isBlank()) return ValidatedRoot.Failure("VALIDATION", "A root folder is required")
        val dir = File(path)
        if (!dir.exists()) return ValidatedRoot.Failure("PATH_NOT_FOUND", "Folder $path does not exist")
        if (!dir.isDirectory) return ValidatedRoot.Failure("VALIDATION", "$path is not a folder")
        // toRealPath resolves symlinks in the root itself, so the startsWith checks in
        // resolveInside compare real locations against a real root.
        return ValidatedRoot.Ok(dir.toPath().toRealPath())
    }

    fun resolveInside(root: Path, relative: String): PathSecurityResult {
        val escape = PathSecurityResult.Failure("PATH_ESCAPE", "Path $relative leaves the root folder")
        if (relative.isBlank() || relative.contains('\u0000')) {
            return PathSecurityResult.Failure("VALIDATION", "A relative path is required")
        }
        val requested = Paths.get(relative)
        // On Windows a path starting with a slash or backslash is rooted but not absolute, so the
        // string checks catch what isAbsolute lets through.
        if (requested.isAbsolute || relative.startsWith("/") || relative.startsWith("\\")) return escape
        // normalize folds `..` away before the prefix check. For example, "a/../../x" comes out
        // one level above the root and fails startsWith.
        val resolved = root.resolve(requested).normalize()
        if (!resolved.startsWith(root)) return escape
        // An existing path may be a symlink: its real location must stay inside too.
        val real = generateSequence(resolved) { it.parent }.firstOrNull { it.toFile().exists() }?.toRealPath()
        // The walk stops at the nearest existing ancestor, so a file not yet created under a
        // symlinked folder is judged by that folder's real location.
        if (real != null && !real.startsWith(root)) return escape
        return PathSecurityResult.Ok(resolved)
    }
}
