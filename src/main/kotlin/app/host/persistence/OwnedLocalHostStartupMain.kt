/*
 * Fails fast unless hosted mode and dev seeding are disabled, then opens the runtime database,
 * requires the SQLite dialect and prints a pass marker.
 */
package app.host.persistence

import app.host.HostRuntime
import java.io.File

object OwnedLocalHostStartupMain {
    @JvmStatic
    fun main(args: Array<String>) {
        check(args.isEmpty())
        check(System.getenv("COLTER_HOSTED_MODE") == "false")
        check(System.getenv("COLTER_DEV_SEED") == "false")
        val appData = checkNotNull(System.getenv("APP_DATA_DIR"))
        // APP_DB must equal APP_DATA_DIR/app.db, compared as path strings.
        check(System.getenv("APP_DB") == File(appData, "app.db").path)
        HostRuntime.database.use { database ->
            check(database.hostDialect == Dialect.SQLITE)
            println("OWNED_LOCAL_HOST_DATABASE_STARTUP=PASSED")
        }
    }
}
