/*
 * Tests that starting the company runtime twice against the same database keeps a paused executive
 * paused. Each startup runs CompanyOperatingRuntimeStartupMain in a separate JVM whose data
 * directory, database path, temp dir and home all point at one fresh temporary directory. Between
 * the two runs the test reads the database directly and checks that every instance is INACTIVE. It
 * then rewrites "rhys" as PAUSED and captures that record. After the second startup the stored
 * record must still equal it.
 */
package app.host.executive

import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.junit.jupiter.api.Test

class CompanyOperatingRuntimeStartupTest {
    @Test
    fun company_runtime_entry_registers_the_canonical_team_and_preserves_paused_lifecycle_on_restart() {
        val root = File("build/tmp/company-operating-runtime")
        root.mkdirs()
        // A fresh temp directory per test run, so neither the database nor the logs carry over
        // from earlier runs.
        val directory = Files.createTempDirectory(root.toPath(), "startup-").toFile().absoluteFile
        try {
            runStartup(directory, 1)
            val paused = Database.open(directory.resolve("app.db").path).use { database ->
                val repository = ExecutiveRepository(database)
                assertEquals(setOf(ExecutiveStatus.INACTIVE), repository.loadAllInstances().map(ExecutiveInstance::status).toSet())
                val instance = assertNotNull(repository.loadInstance("rhys"))
                // Moving createdAt forward one hour makes the record differ from anything startup
                // would write, so the final equality check fails if the second run overwrote it.
                repository.upsertInstance(instance.copy(status = ExecutiveStatus.PAUSED, createdAt = instance.createdAt.plus(1.toDuration(DurationUnit.HOURS))))
                assertNotNull(repository.loadInstance("rhys"))
            }
            runStartup(directory, 2)
            Database.open(directory.resolve("app.db").path).use { database ->
                assertEquals(paused, ExecutiveRepository(database).loadInstance("rhys"))
            }
        } finally {
            assertTrue(directory.deleteRecursively(), "Company runtime fixture cleanup failed")
        }
    }

    private fun runStartup(directory: File, attempt: Int) {
        val process = ProcessBuilder(
            "${System.getProperty("java.home")}/bin/java",
            "-Djava.io.tmpdir=${directory.path}",
            "-Duser.home=${directory.path}",
            "-cp",
            checkNotNull(System.getProperty("colter.host.testRuntimeClasspath")),
            CompanyOperatingRuntimeStartupMain::class.java.name,
        ).directory(directory).redirectErrorStream(true).redirectOutput(directory.resolve("startup-$attempt.log")).apply {
            // The inherited environment is cleared so that only the variables set below reach the
            // child process.
            environment().clear()
            environment().putAll(mapOf("APP_DATA_DIR" to directory.path, "APP_DB" to directory.resolve("app.db").path, "COLTER_HOSTED_MODE" to "false", "COLTER_DEV_SEED" to "false", "COLTER_KEYCHAIN_CHANNEL" to "proof"))
        }.start()
        try {
            assertTrue(process.waitFor(45, TimeUnit.SECONDS), "Company runtime startup timed out")
            // On a nonzero exit, the assertion message carries the last 8,000 characters of that
            // run's log.
            assertEquals(0, process.exitValue(), directory.resolve("startup-$attempt.log").readText().takeLast(8_000))
            assertTrue("COMPANY_RUNTIME_CANONICAL_BOOTSTRAP=PASSED" in directory.resolve("startup-$attempt.log").readText())
        } finally {
            // The process is still alive only if the 45-second wait timed out, so it is killed and
            // given ten seconds to stop.
            if (process.isAlive) {
                process.destroyForcibly()
                check(process.waitFor(10, TimeUnit.SECONDS)) { "Company runtime startup did not stop" }
            }
        }
    }
}
