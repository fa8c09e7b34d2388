package app.host.executive

import java.io.File

/** A vault path outside what the calling executive may touch, or outside the vault itself. */
class ObsidianPathRejectedException(message: String) : RuntimeException(message)

/**
 * The executives' shared Obsidian vault on the local disk. Each executive reads and writes only its
 * own root (by default `/Executives/<Name>`) plus the memory scope registered for it, so one
 * executive can never rewrite another's charter or authority, and no path resolves outside the vault.
 */
class LocalObsidianGateway(private val vaultRoot: File) {
    private val roots = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val readScopes = java.util.concurrent.ConcurrentHashMap<String, List<String>>()
    private val writeScopes = java.util.concurrent.ConcurrentHashMap<String, List<String>>()

    fun registerExecutiveRoot(executiveId: String, rootPath: String) {
        roots[executiveId] = normalise(rootPath)
    }

    /** Extra vault paths (a trailing star covers a whole folder) the executive may read / write. */
    fun registerMemoryScope(executiveId: String, readPaths: List<String>, writePaths: List<String>) {
        readScopes[executiveId] = readPaths.map(::normalise)
        writeScopes[executiveId] = writePaths.map(::normalise)
    }

    /** Writes [content] to [path] for [executiveId]; true once the file is on disk. */
    fun publish(executiveId: String, path: String, content: String): Boolean {
        val file = resolve(executiveId, path, writeScopes)
        file.parentFile.mkdirs()
        file.writeText(content)
        return true
    }

    fun read(executiveId: String, path: String): String {
        val file = resolve(executiveId, path, readScopes)
        if (!file.isFile) throw NoSuchElementException("No vault document at $path")
        return file.readText()
    }

    private fun resolve(executiveId: String, path: String, scopes: Map<String, List<String>>): File {
        val relative = normalise(path)
        if (relative.split('/').any { it == ".." || it == "." }) throw ObsidianPathRejectedException("Path traversal in $path")
        val root = roots[executiveId] ?: defaultRoot(executiveId)
        val allowed = within(relative, "$root/*") || scopes[executiveId].orEmpty().any { within(relative, it) }
        if (!allowed) throw ObsidianPathRejectedException("$executiveId may not access $path")
        val base = vaultRoot.canonicalFile
        val file = File(base, relative).canonicalFile
        // The canonical check also catches symlinks out of the vault. The added separator stops a
        // sibling such as "vault-old" from passing a "vault" prefix test, and it also refuses the
        // vault root itself.
        if (!file.path.startsWith(base.path + File.separator)) throw ObsidianPathRejectedException("$path leaves the vault")
        return file
    }

    /** A star segment matches one folder name; a final star matches everything below. */
    private fun within(path: String, scope: String): Boolean {
        val pattern = scope.trimEnd('/').split('/').filter { it.isNotEmpty() }
        val parts = path.split('/').filter { it.isNotEmpty() }
        if (pattern.isEmpty()) return false
        val open = pattern.last() == "*"
        val fixed = if (open) pattern.dropLast(1) else pattern
        if (parts.size < fixed.size || (!open && parts.size > fixed.size) || (open && parts.size == fixed.size && fixed.isEmpty())) return false
        return fixed.indices.all { fixed[it] == "*" || fixed[it] == parts[it] }
    }

    /**
     * "/Company" and "\Company" both become "Company", so roots, scopes and paths compare alike.
     * This also keeps File(base, relative) under base.
     */
    private fun normalise(path: String) = path.trim().replace('\\', '/').trimStart('/')

    /**
     * For example, "juno" gives "Executives/Juno".
     */
    private fun defaultRoot(executiveId: String) = "Executives/" + executiveId.replaceFirstChar { it.uppercase() }
}
