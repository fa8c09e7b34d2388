package app.host

import app.host.persistence.Database
import java.io.File
import java.util.UUID

/**
 * The program's services, built once from the environment: `APP_DATA_DIR` names the data folder
 * (default `./data`), `APP_DB` the SQLite file (default `app.db` in the data folder).
 */
object HostRuntime {
    /** One id for this host instance, reported by the health route. */
    val sessionId: String = "sess-" + UUID.randomUUID().toString()

    val dataDir: File by lazy {
        File(System.getenv("APP_DATA_DIR") ?: "data").absoluteFile.also { it.mkdirs() }
    }

    val databaseFile: File by lazy {
        System.getenv("APP_DB")?.let(::File) ?: File(dataDir, "app.db")
    }

    /** The host's database, opened once and its schema brought up to date. */
    val database: Database by lazy { Database.open(databaseFile.path) }
}
