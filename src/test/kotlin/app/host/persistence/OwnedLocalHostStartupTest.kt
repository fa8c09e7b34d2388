/*
 * Runs the local Host's database startup against a seeded temporary SQLite file and checks what it
 * leaves behind. The test seeds rows through the recovery fixture and takes a snapshot. It then
 * starts the host in a separate JVM and checks the recovered rows against that first snapshot. A
 * second separate startup must leave the recovered snapshot unchanged, which shows that restarting
 * does nothing more.
 */
package app.host.persistence

import app.host.seed.LocalWorkspaceBootstrap
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class OwnedLocalHostStartupTest {
    @Test
    fun `real local Host database startup recovers only intended rows and repeated restart is unchanged`() {
        val directory = Files.createTempDirectory("colter-owned-startup-")
        val database = directory.resolve("app.db").toString()
        try {
            // The snapshot is taken before any startup runs, so the recovery check compares
            // against the rows exactly as seeded.
            val before = Database.open(database).use { sqlite ->
                LocalWorkspaceBootstrap.initialize(sqlite, "user-local", directory.toString(), "proof", false)
                val fixture = OwnedStartupRecoveryFixture(sqlite, "user-local")
                fixture.seed()
                fixture.snapshot()
            }
            runIsolatedStartup(directory.toFile(), 1)
            val recovered = Database.open(database).use { sqlite ->
                val fixture = OwnedStartupRecoveryFixture(sqlite)
                fixture.assertRecovered(before)
                fixture.snapshot()
            }
            // Comparing the second run's snapshot with the first run's result shows that recovery
            // repeats to the same rows.
            runIsolatedStartup(directory.toFile(), 2)
            Database.open(database).use { sqlite ->
                assertEquals(recovered, OwnedStartupRecoveryFixture(sqlite).snapshot())
            }
        } finally {
            // A temp directory that cannot be deleted fails the test.
            assertTrue(directory.toFile().deleteRecursively(), "Owned fixture cleanup failed")
        }
    }

    private fun runIsolatedStartup(directory: File, attempt: Int) {
        // The classpath arrives as a system property from the Gradle test setup, so the child JVM
        // loads the same classes as this test.
        val classpath = checkNotNull(System.getProperty("colter.host.testRuntimeClasspath")) {
            "The Gradle test runtime classpath is unavailable"
        }
        val log = directory.resolve("startup-$attempt.log")
        val process = ProcessBuilder(
            "${System.getProperty("java.home")}/bin/java",
            "-Djava.io.tmpdir=${directory.path}",
            "-Duser.home=${directory.path}",
            "-cp",
            classpath,
            OwnedLocalHostStartupMain::class.java.name,
        )
            .directory(directory)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .apply {
                // The environment is cleared first, so the child sees only these variables. Temp
                // and home directories also point into the temp directory.
                environment().clear()
                environment().putAll(
                    mapOf(
                        "APP_DATA_DIR" to directory.path,
                        "APP_DB" to directory.resolve("app.db").path,
                        "COLTER_HOSTED_MODE" to "false",
                        "COLTER_DEV_SEED" to "false",
                        "COLTER_KEYCHAIN_CHANNEL" to "proof",
                    ),
                )
            }
            .start()
        try {
            // waitFor returns false on timeout. The exit-code message holds the last 8000
            // characters of the log.
            assertTrue(process.waitFor(45, TimeUnit.SECONDS), "Owned startup timed out")
            assertEquals(0, process.exitValue(), log.readText().takeLast(8000))
            // A zero exit code alone is not enough: the child must also print this marker.
            assertTrue(log.readText().contains("OWNED_LOCAL_HOST_DATABASE_STARTUP=PASSED"))
        } finally {
            // After a timeout or failed assertion the child may still be running, so it is killed
            // and given up to ten seconds to stop.
            if (process.isAlive) {
                process.destroyForcibly()
                check(process.waitFor(10, TimeUnit.SECONDS)) {
                    "Owned startup process did not stop"
                }
            }
        }
    }
}
