package app.host.persistence

import java.util.UUID
import kotlinx.datetime.Clock

/** Git repositories the host may work in, keyed by their canonical root. */
class RepositoryRegistryRepository(private val database: Database) {

    /** Registers the repository at [canonicalRoot], or returns the id it was registered under before. */
    fun register(canonicalRoot: String, displayPath: String, displayName: String, initialRefName: String?): String =
        database.transaction { c ->
            c.query("SELECT id FROM repository_registry WHERE canonical_path = ?", canonicalRoot) {
                // A root registered before returns its existing id from the transaction, and
                // nothing is inserted.
                it.getString("id")
            }.firstOrNull()?.let { return@transaction it }
            // The id is used only when the root is new. A repeat call for the same root gets the
            // first id, not a fresh one.
            val id = "repo-" + UUID.randomUUID()
            val now = Clock.System.now().toString()
            // A new entry starts with last_clean = 1, and registered_at and updated_at hold the
            // same instant.
            c.update("""INSERT INTO repository_registry(id, canonical_path, display_path, display_name, default_branch,
                   last_clean, registered_at, updated_at) VALUES (?,?,?,?,?,1,?,?)""",
                id, canonicalRoot, displayPath, displayName, initialRefName, now, now,
            )
            id
        }

    /**
     * Registers the repository at [canonicalRoot] under [id] (the path shown is the root itself);
     * a root registered before keeps its first id, which is returned.
     */
    fun register(id: String, canonicalRoot: String, displayName: String): String = database.transaction { c ->
        c.query("SELECT id FROM repository_registry WHERE canonical_path = ?", canonicalRoot) {
            it.getString("id")
        }.firstOrNull()?.let { return@transaction it }
        val now = Clock.System.now().toString()
        // This path has no default branch (NULL), and the root itself is stored as the display
        // path.
        c.update("""INSERT INTO repository_registry(id, canonical_path, display_path, display_name, default_branch,
               last_clean, registered_at, updated_at) VALUES (?,?,?,?,NULL,1,?,?)""",
            id, canonicalRoot, canonicalRoot, displayName, now, now,
        )
        id
    }
}
