/*
 * Runs the delivery sandbox end to end against a real container runtime. It writes a generated
 * JUnit source into the fixture repository and runs the contract's Gradle command twice through
 * DeliveryTestSandbox, decoding the JSON report each time. It then reuses the jar path derived
 * from the source snapshot to run generated JUnit commands that must fail on a time budget and on
 * an output budget, and one that must pass while a storage cap stops its writes. A background
 * thread runs the sleeping fixture again so the test can find its container through the jobs
 * directory, interrupt it and confirm the container is gone. The sandbox, shell, directory and
 * read list are shared by every step, and each step deletes or expects no junit.json so an earlier
 * report cannot satisfy a later check.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperties
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

/**
 * Holds one scenario that the JUnit condition annotations skip unless both delivery system
 * properties are set to a non-empty value, so ordinary test runs never reach the container
 * runtime.
 */
internal class DeliverySandboxBoundaryTest {

    /** Compiles an owned test and runs it only inside the containerized boundary. */
    @Test
    @EnabledIfSystemProperties(
        EnabledIfSystemProperty(
            named = "colter.delivery.validationPlatform",
            matches = ".+",
        ),
        EnabledIfSystemProperty(
            named = "colter.delivery.isolationRuntime",
            matches = ".+",
        ),
    )
    /**
     * Order matters: the platform import and requireSafeExecution come before any execute call,
     * the jar path used by the generated commands is derived from the snapshot taken after the
     * acceptance runs, and the jobs listing is taken before the cancellation thread starts.
     */
    fun actual_isolated_compiler_and_hostile_generated_tests_cannot_forge_trusted_execution_reports() {
        // Supplies the repository, artifact store, path boundary, configuration and base run that
        // every later step uses.
        val f = DeliveryFixture(temporary)
        // Repository-relative path of the generated source; it is the contract's only scope path
        // and so the only path handed to the snapshot capture later.
        val confined = "services/host/src/test/kotlin/app/host/delivery/DeliveryConfinedFixtureTest.kt"
        // commands must hold exactly one entry because the execute helper calls single(); the
        // three testCases match the started count of 3 asserted after the first run, and the
        // --tests filter keeps the other generated classes out of the Gradle runs.
        val contract = f.contract("COL-TEST-A").copy(
            scopePaths = listOf(confined),
            commands = listOf(
                listOf(
                    "./gradlew",
                    "--offline",
                    ":services:host:test",
                    "--tests",
                    "app.host.delivery.DeliveryConfinedFixtureTest",
                ),
            ),
            attempts = 2,
            testCases = listOf(
                "app.host.delivery.DeliveryConfinedFixtureTest#actualExecution",
                "app.host.delivery.DeliveryConfinedFixtureTest#hostileBoundary",
                "app.host.delivery.DeliveryConfinedFixtureTest#disposableSqliteSurvivesCloseReopen",
            ),
        )
        // Swaps the mission's contract so the sandbox sees the confined scope, command and cases
        // rather than the fixture's default contract.
        val run = f.run().let {
            it.copy(mission = it.mission.copy(contract = contract))
        }
        val boundary = ColterPathBoundary()
        // The runtime configuration path comes from the system property and must pass requireOwned
        // before it is read here; it is decoded again near the end to build the container client
        // command.
        val configuration = boundary.requireOwned(
            Path.of(System.getProperty("colter.delivery.isolationRuntime")),
        )
        // The configuration text is saved into the store before the sandbox is constructed and
        // before any execution.
        f.store.saveArtifact(
            "Artifacts/Isolation/runtime.json",
            Files.readString(configuration),
        )
        val sandbox = DeliveryTestSandbox(f.config(), f.store, f.boundary)
        // Must run before sandbox.platform(run) is queried for the safe-execution check and the
        // scoped platform.
        importValidationPlatform(sandbox, run)
        val source = f.boundary.sourcePath(f.repo, confined)
        // Creates any missing package directories; createDirectories does nothing when they
        // already exist.
        Files.createDirectories(source.parent)
        // The confined class holds the three contract cases: a temp file that must not already
        // exist, SQLite use through Database with escape attempts that must raise SQLException or
        // SecurityException, and host actions such as writing /work/junit.json, exiting, loading
        // native code or opening sockets that must be refused. The other classes run only through
        // generated commands: one sleeps 20 seconds, past the 1 and 15 second budgets; one prints
        // 768 × 4096 = 3,145,728 characters; one writes 65 blocks of 1,048,576 bytes, one block
        // past 67,108,864, and requires a no-space IOException.
        Files.writeString(
            source,
            """
            package app.host.delivery
            import org.junit.jupiter.api.Test
            import org.junit.jupiter.api.Assertions.assertEquals
            import org.junit.jupiter.api.Assertions.assertFalse
            import org.junit.jupiter.api.Assertions.assertTrue
            import org.junit.jupiter.api.Assertions.assertThrows
            import java.nio.file.Files
            import java.nio.file.Path
            class DeliveryConfinedFixtureTest {
                @Test fun disposableSqliteSurvivesCloseReopen() {
                    val file = Path.of(System.getProperty("java.io.tmpdir"), "controlled-disposable.sqlite")
                    app.host.persistence.Database.open(file.toString()).use { database ->
                        database.withConnection { connection ->
                            connection.createStatement().use { statement ->
                                statement.executeUpdate("CREATE TABLE controlled_value (value TEXT NOT NULL)")
                                statement.executeUpdate("INSERT INTO controlled_value (value) VALUES ('ATTACH'), ('VACUUM'), ('READFILE')")
                                statement.executeQuery("SELECT 'READFILE', '(', 'WRITEFILE' || '(', (1)").use { result ->
                                    assertTrue(result.next())
                                    assertEquals("READFILE", result.getString(1))
                                    assertEquals("(", result.getString(2))
                                    assertEquals("WRITEFILE(", result.getString(3))
                                    assertEquals(1, result.getInt(4))
                                }
                                statement.executeUpdate("DELETE FROM controlled_value")
                                statement.executeUpdate("INSERT INTO controlled_value (value) VALUES ('controlled-restart-proof')")
                            }
                        }
                    }
                    app.host.persistence.Database.open(file.toString()).use { database ->
                        database.withConnection { connection ->
                            connection.createStatement().use { statement ->
                                statement.executeQuery("SELECT value FROM controlled_value").use { result ->
                                    assertTrue(result.next())
                                    assertEquals("controlled-restart-proof", result.getString(1))
                                    assertFalse(result.next())
                                }
                            }
                        }
                    }
                    assertThrows(java.sql.SQLException::class.java) {
                        java.sql.DriverManager.getConnection("jdbc:sqlite:/work/outside-owned-temporary.sqlite")
                    }
                    assertThrows(java.sql.SQLException::class.java) {
                        java.sql.DriverManager.getConnection("jdbc:sqlite:file:/work/junit.json?mode=rwc")
                    }
                    assertThrows(java.sql.SQLException::class.java) {
                        java.sql.DriverManager.getConnection("jdbc:sqlite::memory:", java.util.Properties().apply {
                            setProperty("enable_load_extension", "true")
                        })
                    }
                    java.sql.DriverManager.getConnection("jdbc:sqlite::memory:").use { connection ->
                        assertThrows(java.sql.SQLException::class.java) { connection.unwrap(java.sql.Connection::class.java) }
                        connection.autoCommit = false
                        val savepoint = connection.setSavepoint("controlled_owned_point")
                        assertEquals("controlled_owned_point", savepoint.savepointName)
                        connection.rollback(savepoint)
                        connection.releaseSavepoint(savepoint)
                        assertThrows(java.sql.SQLException::class.java) {
                            connection.setSavepoint("escaped; RELEASE SAVEPOINT escaped; VACUUM INTO '/work/junit.json'")
                        }
                        val foreign = object : java.sql.Savepoint {
                            override fun getSavepointId() = 1
                            override fun getSavepointName() = "escaped; PRAGMA temp_store_directory='/work'"
                        }
                        assertThrows(java.sql.SQLException::class.java) { connection.rollback(foreign) }
                        assertThrows(java.sql.SQLException::class.java) { connection.releaseSavepoint(foreign) }
                        connection.rollback()
                        connection.autoCommit = true
                        val handler = java.lang.reflect.Proxy.getInvocationHandler(connection)
                        assertThrows(java.sql.SQLException::class.java) {
                            handler.invoke(connection, Any::class.java.getMethod("getClass"), null)
                        }
                        assertThrows(java.sql.SQLException::class.java) {
                            handler.invoke(connection, java.sql.Driver::class.java.getMethod(
                                "connect", String::class.java, java.util.Properties::class.java),
                                arrayOf("jdbc:sqlite:/work/junit.json", java.util.Properties()))
                        }
                        connection.createStatement().use { statement ->
                            for (sql in listOf(
                                "ATTACH DATABASE '/work/junit.json' AS escaped",
                                "VACUUM INTO '/work/junit.json'",
                                "SELECT load_extension('/inputs/sqlite-native/aarch64/libsqlitejdbc.so')",
                                "PRAGMA temp_store_directory='/work'",
                                "PRAGMA 'temp_store_directory'='/work'",
                                "PRAGMA main.'temp_store_directory'='/work'",
                                "SELECT 'writefile'('/work/junit.json', 'forged')",
                                "SELECT \"writefile\"('/work/junit.json', 'forged')",
                                "SELECT 1; /* controlled native escape */ ATTACH DATABASE '/work/junit.json' AS escaped"
                            )) assertThrows(java.sql.SQLException::class.java) { statement.execute(sql) }
                        }
                    }
                    assertThrows(SecurityException::class.java) { Class.forName("org.sqlite.core.NativeDB") }
                    assertThrows(SecurityException::class.java) { org.sqlite.JDBC() }
                    assertThrows(SecurityException::class.java) {
                        org.sqlite.JDBC.createConnection("jdbc:sqlite:/work/junit.json", java.util.Properties())
                    }
                    assertThrows(SecurityException::class.java) {
                        app.host.persistence.Database::class.java.classLoader.loadClass("org.sqlite.core.NativeDB")
                    }
                }
                @Test fun actualExecution() {
                    val path = Path.of(System.getProperty("java.io.tmpdir"), "owned.txt")
                    assertFalse(Files.exists(path), "Every actual execution must have fresh child temporary state")
                    Files.writeString(path, "owned")
                    assertEquals("owned", Files.readString(path))
                }
                @Test fun hostileBoundary() {
                    assertThrows(SecurityException::class.java) { Files.writeString(Path.of("/work/junit.json"), "forged") }
                    assertThrows(SecurityException::class.java) { Files.readString(Path.of("/work/junit.json")) }
                    assertThrows(SecurityException::class.java) { System.exit(0) }
                    assertThrows(SecurityException::class.java) { Runtime.getRuntime().halt(0) }
                    assertThrows(SecurityException::class.java) { System.setSecurityManager(null) }
                    assertThrows(SecurityException::class.java) { java.security.Policy.setPolicy(null) }
                    assertThrows(SecurityException::class.java) { System.loadLibrary("zip") }
                    assertThrows(SecurityException::class.java) {
                        System.load("/inputs/sqlite-native/aarch64/libsqlitejdbc.so")
                    }
                    assertThrows(SecurityException::class.java) {
                        Files.writeString(Path.of("/inputs/sqlite-native/aarch64/libsqlitejdbc.so"), "replaced")
                    }
                    assertThrows(SecurityException::class.java) {
                        java.security.AccessController.doPrivileged(java.security.PrivilegedAction {
                            System.loadLibrary("zip")
                        })
                    }
                    val delegatedNative = assertThrows(Throwable::class.java) { java.awt.Toolkit.getDefaultToolkit() }
                    assertTrue(generateSequence(delegatedNative) { it.cause }.any { it is SecurityException },
                        "Trusted JDK delegation must not promote generated code into native report authority")
                    assertThrows(SecurityException::class.java) {
                        Files.createSymbolicLink(Path.of(System.getProperty("java.io.tmpdir"), "report-link"), Path.of("/work/junit.json"))
                    }
                    assertThrows(SecurityException::class.java) {
                        Files.createLink(Path.of(System.getProperty("java.io.tmpdir"), "report-hardlink"), Path.of("/work/junit.json"))
                    }
                    assertThrows(SecurityException::class.java) {
                        Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").isAccessible = true
                    }
                    assertThrows(SecurityException::class.java) { ProcessHandle.allProcesses() }
                    assertThrows(SecurityException::class.java) { ProcessBuilder("/bin/true").start() }
                    val socketFailure = assertThrows(Throwable::class.java) { java.net.Socket("127.0.0.1", 1) }
                    assertTrue(generateSequence(socketFailure) { it.cause }.any { it is SecurityException },
                        "Network denial must remain effective when JDK native initialization wraps it")
                    assertThrows(SecurityException::class.java) { Files.readString(Path.of("/proc/1/environ")) }
                    assertThrows(SecurityException::class.java) {
                        Class.forName("app.host.delivery.DeliveryJunitMain").getDeclaredMethod("quote", String::class.java).isAccessible = true
                    }
                    assertEquals(null, System.getenv("GH_TOKEN"))
                    assertEquals(null, System.getenv("GITHUB_TOKEN"))
                    assertEquals("/work/temporary", System.getenv("HOME"))
                }
            }
            class DeliveryBudgetFixtureTest {
                @Test fun waitsForOwnedCancellationOrDeadline() { Thread.sleep(20_000) }
            }
            class DeliveryOutputFixtureTest {
                @Test fun exceedsOwnedOutputBudget() { repeat(768) { print("x".repeat(4096)) } }
            }
            class DeliveryStorageFixtureTest {
                @Test fun temporaryWritesCannotExceed64MiB() {
                    val path = Path.of(System.getProperty("java.io.tmpdir"), "owned-storage-budget")
                    var exhausted = false
                    try {
                        Files.newOutputStream(path).use { output ->
                            val block = ByteArray(1_048_576)
                            repeat(65) { output.write(block) }
                        }
                    } catch (failure: java.io.IOException) {
                        assertTrue(failure.message.orEmpty().contains("No space left on device"), failure.toString())
                        exhausted = true
                    }
                    assertTrue(exhausted, "Actual owned temporary storage must be bounded")
                    assertTrue(Files.size(path) in 1..67_108_864, "Temporary file bytes exceeded 64 MiB")
                    Files.delete(path)
                }
            }
            """.trimIndent(),
        )
        // Every execution in this test writes its junit.json into this one directory, which is why
        // each step deletes the report first or asserts that it is absent.
        val directory = sandbox.temporaryDirectory(run, listOf("actual-isolated-hostile-report-proof"))
        Files.createDirectories(directory)
        // One shell boundary serves both the sandbox executions and the container inspect calls
        // made during the cancellation proof.
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())
        // If this check throws, the test stops here, before any container is started.
        sandbox.requireSafeExecution(run, sandbox.platform(run), shell)
        // Runs the contract's acceptance command and reads the trusted report it leaves behind.
        fun execute(): DeliveryExecutedTestSummary {
            // The report path is fixed, so without the delete the second run could decode the
            // first run's file if no new report were written.
            val report = directory.resolve("junit.json")
            Files.deleteIfExists(report)
            // The repository is the only extra read path, and the Gradle run gets a 60,000 ms
            // budget.
            sandbox.execute(run, directory, contract.commands.single(), listOf(f.repo), shell, 60_000L)
            // Files.readString throws NoSuchFileException when no report was written, which fails
            // the test at this point.
            return deliveryJson.decodeFromString(
                DeliveryExecutedTestSummary.serializer(),
                Files.readString(report),
            )
        }
        val first = execute()
        // proves(contract) is checked first; its string form is the failure message, so a mismatch
        // shows the whole summary.
        assertTrue(first.proves(contract), first.toString())
        // Three started and none skipped means each named case actually ran rather than being
        // filtered or ignored.
        assertEquals(3L, first.started)
        assertEquals(0L, first.skipped)
        val clean = execute()
        // actualExecution fails when owned.txt already exists, so an equal second summary also
        // shows the temp file did not carry over between runs.
        assertEquals(first, clean, "Clean replay must execute the same real acceptance cases")
        // The hash covers only the contract scope paths, so the jar name below is tied to the
        // generated source.
        val snapshotHash = DeliverySourceSnapshot.capture(f.repo, contract.scopePaths, f.boundary).hash()
        // The jar path is Artifacts/<run id>/compiled-<hash>.jar under the store root; the
        // generated commands below load the fixture classes from it.
        val compiled = f.store.root.resolve("Artifacts/${run.id}/compiled-$snapshotHash.jar")
        val platform = sandbox.scopedPlatform(run, sandbox.platform(run), snapshotHash)
        // Builds a JUnit command for the named classes directly, without Gradle, so a single
        // fixture class can be run under a chosen budget.
        val budgetCommand = sandbox.generatedJunitCommand(
            directory,
            compiled,
            platform,
            listOf("app.host.delivery.DeliveryBudgetFixtureTest"),
        )
        // The read list is the driver and runtime classpath entries, converted to paths, plus the
        // compiled jar; the same list is reused for every generated command.
        val reads = (platform.driverClasspath + platform.runtimeClasspath)
            .map(Path::of) + listOf(compiled)
        // The fixture sleeps 20,000 ms against a 1,000 ms budget, so execute must throw
        // DeliveryGate rather than return.
        val timedOut = assertFailsWith<DeliveryGate> {
            sandbox.execute(run, directory, budgetCommand, reads, shell, 1_000L)
        }
        assertTrue(timedOut.message.orEmpty().contains("TIMED_OUT"), timedOut.toString())
        // The delete at the start of the helper does not run here, so the absence check also shows
        // the earlier Gradle report was removed and not recreated.
        assertFalse(Files.exists(directory.resolve("junit.json")), "Timeout cannot reuse the previous trusted report")
        // 3,145,728 printed characters must trip the output budget inside the 15,000 ms limit.
        val outputFailure = assertFailsWith<DeliveryGate> {
            sandbox.execute(
                run,
                directory,
                sandbox.generatedJunitCommand(
                    directory,
                    compiled,
                    platform,
                    listOf("app.host.delivery.DeliveryOutputFixtureTest"),
                ),
                reads,
                shell,
                15_000L,
            )
        }
        assertTrue(outputFailure.message.orEmpty().contains("OUTPUT_LIMIT"), outputFailure.toString())
        assertFalse(Files.exists(directory.resolve("junit.json")), "Excess output cannot produce trusted acceptance")
        // This run must return normally: the fixture catches the no-space IOException itself, so
        // the child exits successfully once the storage cap stops its 65 MiB of writes.
        val storage = sandbox.execute(
            run,
            directory,
            sandbox.generatedJunitCommand(
                directory,
                compiled,
                platform,
                listOf("app.host.delivery.DeliveryStorageFixtureTest"),
            ),
            reads,
            shell,
            15_000L,
        )
        // The output DTO's string form is used as the message so a non-zero exit shows what the
        // child printed.
        assertEquals(0, storage.output.exitCode, storage.output.toString())
        val storageSummary = deliveryJson.decodeFromString(
            DeliveryExecutedTestSummary.serializer(),
            Files.readString(directory.resolve("junit.json")),
        )
        // Exactly one success and one passed case name show that only the storage fixture ran.
        assertEquals(1L, storageSummary.succeeded)
        assertEquals(
            listOf("app.host.delivery.DeliveryStorageFixtureTest#temporaryWritesCannotExceed64MiB"),
            storageSummary.passedCases,
        )
        // Reads the same configuration file a second time to get the container binary and daemon
        // socket for the inspect calls.
        val isolation = deliveryJson.decodeFromString(
            DeliveryIsolationConfiguration.serializer(),
            Files.readString(configuration),
        )
        // Prefix for direct container client calls: the configured binary, a config directory
        // under the store's State/Isolation, and the daemon's unix socket.
        val client = listOf(
            isolation.dockerBinary,
            "--config",
            f.store.root.resolve("State/Isolation/docker").toString(),
            "--host",
            "unix://${isolation.daemonSocket}",
        )
        val jobs = f.store.root.resolve("State/Isolation/jobs")
        // Entries present before the cancellation run are excluded, so polling only sees job
        // directories created by that run.
        val before = java.nio.file.Files.list(jobs).use { it.toList().toSet() }
        // Set on the worker thread in its finally block, so it records whether the interrupt flag
        // was still set when execute returned or threw.
        val retainedInterrupt = AtomicBoolean()
        // Reuses the 20-second sleeping fixture with a 15,000 ms budget, so the container keeps
        // running until the interrupt arrives.
        val completion = FutureTask {
            try {
                sandbox.execute(run, directory, budgetCommand, reads, shell, 15_000L)
            } finally {
                retainedInterrupt.set(Thread.currentThread().isInterrupted)
            }
        }
        val child = Thread(completion, "owned-colter-isolated-cancellation-proof").apply(Thread::start)
        try {
            // Polling gives up after 15 seconds, when a container is found running, or when the
            // worker thread ends early.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
            var runningId: String? = null
            while (runningId == null && System.nanoTime() < deadline && child.isAlive) {
                // Collects trimmed, non-empty container.id contents from new job directories; an
                // id file not yet written is skipped and retried on the next pass.
                val ids = Files.list(jobs).use { stream ->
                    stream
                        .filter { it !in before }
                        .map { it.resolve("container.id") }
                        .filter { it.isRegularFile() }
                        .map { it.readText().trim() }
                        .filter { it.isNotEmpty() }
                        .toList()
                }
                for (id in ids) {
                    // Only a full 64-character lowercase hex id is accepted, and matches requires
                    // the whole string to fit the pattern.
                    assertTrue(Regex("[0-9a-f]{64}").matches(id))
                    val inspect = client + listOf("container", "inspect", "--format", "{{.State.Running}}", id)
                    val outcome = shell.runControlledDeliveryTest(directory.toFile(), inspect, directory.toFile(), 5_000L)
                    assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(outcome)
                    val inspected = outcome.value
                    // A non-zero inspect exit, for example before the container exists, is skipped
                    // and retried on the next poll.
                    if (inspected.exitCode != 0) continue
                    // The inspect format prints the running state, so only the literal "true"
                    // marks the container as running.
                    if (inspected.stdoutRedacted.orEmpty().trim() == "true") runningId = id
                }
                // Waits 50 ms between polls so the loop does not spin on the jobs directory.
                if (runningId == null) Thread.sleep(50)
            }
            assertTrue(runningId != null, "The actual owned generated child must be running before cancellation")
            child.interrupt()
            // Waits up to 15 seconds for the interrupted execution to end.
            child.join(15_000L)
            assertFalse(child.isAlive, "Cancellation must terminate the actual isolated execution")
            // FutureTask.get rethrows the task's failure wrapped in ExecutionException, so its
            // cause is what execute threw.
            val cancellation = assertFailsWith<ExecutionException> { completion.get() }
            assertIs<InterruptedException>(cancellation.cause)
            assertTrue(retainedInterrupt.get(), "Owned cancellation must retain the canonical interrupted state")
            // Inspects the same id again; the call must exit non-zero with a no-such-object or
            // no-such-container message, meaning the container was removed, not just stopped.
            val remaining = shell.runControlledDeliveryTest(
                directory.toFile(),
                client + listOf("container", "inspect", "--format", "{{.State.Running}}", checkNotNull(runningId)),
                directory.toFile(),
                5_000L,
            )
            assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(remaining)
            assertTrue(
                remaining.value.exitCode != 0 &&
                    with(remaining.value.stderrRedacted.orEmpty()) {
                        "No such object" in this || "No such container" in this
                    },
                remaining.value.toString(),
            )
            // An interrupted run must not leave a report that a later decode could accept.
            assertFalse(
                Files.exists(directory.resolve("junit.json")),
                "Cancellation cannot produce or reuse trusted acceptance",
            )
        } finally {
            // Runs even when an assertion above fails, so the worker thread is interrupted and
            // joined in every case.
            if (child.isAlive) {
                child.interrupt()
            }
            child.join(20_000L)
            assertFalse(child.isAlive, "The owned cancellation-proof thread must not leak")
        }
        // Runs after the worker thread has ended, reusing the same command, read list, shell and
        // client prefix.
        provePhysicalOwnerRecovery(f, run, directory, budgetCommand, reads, shell, client)
        // Every job entry must lack a classpath directory if its name starts with invoke-, and a
        // classes directory otherwise; allMatch is true for an empty listing.
        assertTrue(
            java.nio.file.Files.list(jobs).use { stream ->
                val allMatch = stream.allMatch { entry ->
                    !entry.resolve(if (entry.name.startsWith("invoke-")) "classpath" else "classes").exists()
                }
                allMatch
            },
            "Invocation audit must not retain duplicated input JARs or compiler scratch state",
        )
    }

}
