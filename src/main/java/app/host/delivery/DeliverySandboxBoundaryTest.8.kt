/*
 * Exercises the delivery sandbox end to end, and runs only when the validation platform system
 * property is set. It writes a two-test JUnit source into the fixture repository, imports the
 * validation platform, and narrows it with scopedPlatform, keyed by the hash of the captured
 * source snapshot. Compiler and JUnit commands are wrapped by sandbox.command with an explicit
 * list of readable paths and run through ShellExecutionBoundary in the output directory. The later
 * steps check deterministic recompilation, the JUnit summary, and rejection of code that relies on
 * a declaration removed from a scoped file.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

class DeliverySandboxBoundaryTest {

    // Drives a confined Kotlin compilation and JUnit run, checks the frozen classes and summary, and
    // verifies that a deleted source declaration is rejected against an obsolete baseline.
    @Test
    @EnabledIfSystemProperty(named = "colter.delivery.validationPlatform", matches = ".+")
    fun actual_confined_Kotlin_compilation_JUnit_execution_and_clean_deterministic_replay() {
        val fixture = DeliveryFixture(temporary)
        val sourcePath = "services/host/src/test/kotlin/app/host/delivery/DeliveryConfinedFixtureTest.kt"
        // Scope is narrowed to the single fixture source, and the two selectors match the two
        // @Test methods written below; summary.proves later checks the run against this contract.
        val contract = fixture.contract("COL-TEST-A").copy(
            scopePaths = listOf(sourcePath),
            validationPlans = listOf(listOf("./gradlew", "--offline", ":services:host:test", "--tests", "app.host.delivery.DeliveryConfinedFixtureTest")),
            expectedTestCount = 2,
            expectedTestSelectors = listOf(
                "app.host.delivery.DeliveryConfinedFixtureTest#actualExecution",
                "app.host.delivery.DeliveryConfinedFixtureTest#ownedIo",
            ),
        )
        // Every later sandbox call receives this run, so all of them see the narrowed contract.
        val run = fixture.run().let { base -> base.copy(mission = base.mission.copy(contract = contract)) }
        val sandbox = DeliveryTestSandbox(fixture.config(), fixture.store, fixture.boundary)
        val source = fixture.boundary.sourcePath(fixture.repo, sourcePath)
        Files.createDirectories(source.parent)
        // ownedIo writes under java.io.tmpdir, and the final read of actual-junit-owned.txt from
        // output expects that directory to resolve inside the output directory during the confined
        // run.
        Files.writeString(source, """
            package app.host.delivery
            import org.junit.jupiter.api.Test
            import org.junit.jupiter.api.Assertions.assertEquals
            import java.nio.file.Files
            import java.nio.file.Path
            class DeliveryConfinedFixtureTest {
                @Test fun actualExecution() { assertEquals(4, 2 + 2) }
                @Test fun ownedIo() {
                    val file = Path.of(System.getProperty("java.io.tmpdir"), "actual-junit-owned.txt")
                    Files.writeString(file, "actual owned IO")
                    assertEquals("actual owned IO", Files.readString(file))
                }
            }
        """.trimIndent())
        // Imported before the first sandbox.platform(run) lookup below.
        importValidationPlatform(sandbox, run)
        val output = sandbox.temporaryDirectory(run, listOf("actual-confined-compiler-junit")).also { Files.createDirectories(it) }
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())

        // Runs a command confined to the output directory and requires it to succeed.
        fun invoke(command: List<String>, readable: List<Path>) {
            // The output directory is both the working directory and the third argument, and
            // 60_000 is the limit given to each run.
            val result = shell.runControlledDeliveryTest(output.toFile(), sandbox.command(run, output, command, readable), output.toFile(), 60_000)
            // Any result other than Ok fails here; the full output becomes the failure message for
            // a nonzero exit.
            val completed = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result).value
            assertEquals(0, completed.exitCode, completed.toString())
        }

        // Captured before any compilation, so scopedPlatform and freezeClasses are keyed to the
        // same source state.
        val sourceSnapshot = DeliverySourceSnapshot.capture(fixture.repo, contract.scopePaths, fixture.boundary)
        val sourceHash = sourceSnapshot.hash()
        val basePlatform = sandbox.platform(run)
        // This contract scopes only DeliveryDomain.kt, which leaves the selected fixture test
        // neither scoped nor part of the baseline.
        val tampered = run.copy(
            mission = run.mission.copy(
                contract = contract.copy(scopePaths = listOf("services/host/src/main/kotlin/app/host/delivery/DeliveryDomain.kt")),
            ),
        )
        val tamperedAbi = assertFailsWith<IllegalArgumentException> {
            sandbox.scopedPlatform(tampered, basePlatform, sourceHash)
        }
        assertTrue(tamperedAbi.message.orEmpty().contains("Every selected test must be scoped for recompilation or retained from the exact verified immutable baseline"), tamperedAbi.message)
        val platform = sandbox.scopedPlatform(run, basePlatform, sourceHash)
        // The scoped platform must expose neither the base main artifact nor any baseline test jar
        // among its artifacts.
        assertFalse(platform.artifacts.containsKey(basePlatform.mainArtifact))
        assertTrue(basePlatform.runtimeClasspath.filter { Path.of(it).fileName.toString().endsWith("-delivery-baseline-tests.jar") }.none(platform.artifacts::containsKey))
        // The platform artifact paths are the only extra readable paths granted to the compiler.
        invoke(sandbox.compilerCommand(run, output, platform, sourceSnapshot), platform.artifacts.keys.map(Path::of))
        val classes = sandbox.freezeClasses(run, output, sourceHash)
        val firstHash = deliveryHash(Files.readAllBytes(classes))
        // Plants a stray class file, which the second compile must remove; the frozen classes must
        // also hash the same as the first time.
        val stale = output.resolve("classes/app/host/Stale.class").apply { Files.createDirectories(parent); Files.writeString(this, "CONTROLLED_STALE_CLASS") }
        invoke(sandbox.compilerCommand(run, output, platform, sourceSnapshot), platform.artifacts.keys.map(Path::of))
        assertFalse(Files.exists(stale))
        assertEquals(firstHash, deliveryHash(Files.readAllBytes(sandbox.freezeClasses(run, output, sourceHash))))
        // JUnit reads the frozen classes plus the driver and runtime classpaths.
        invoke(
            sandbox.junitCommand(output, classes, platform, listOf("app.host.delivery.DeliveryConfinedFixtureTest")),
            (platform.driverClasspath + platform.runtimeClasspath).map(Path::of) + listOf(classes),
        )
        // Started 2, succeeded 2 and skipped 0 match the two fixture tests exactly.
        val summary = deliveryJson.decodeFromString<DeliveryExecutedTestSummary>(Files.readString(output.resolve("junit.json")))
        assertTrue(summary.proves(contract), summary.toString())
        assertEquals(2L, summary.started)
        assertEquals(2L, summary.succeeded)
        assertEquals(0L, summary.skipped)
        assertEquals("actual owned IO", Files.readString(output.resolve("actual-junit-owned.txt")))

        // In the second phase, DeliveryDomain.kt keeps only its package line, and the fixture test
        // is rewritten to construct DeliveryBudget.
        val deletedSource = "services/host/src/main/kotlin/app/host/delivery/DeliveryDomain.kt"
        val deletedPath = fixture.boundary.sourcePath(fixture.repo, deletedSource)
        Files.createDirectories(deletedPath.parent)
        Files.writeString(deletedPath, "package app.host.delivery\n")
        Files.writeString(source, """
            package app.host.delivery
            import org.junit.jupiter.api.Test
            class DeliveryConfinedFixtureTest {
                @Test fun missingDeclarationCannotUseOldBaseline() { DeliveryBudget() }
            }
        """.trimIndent())
        // The contract scopes the emptied file, so the file must be compiled from its current
        // content rather than taken from the baseline.
        val obsoleteBaselineRun = run.copy(
            mission = run.mission.copy(contract = contract.copy(scopePaths = listOf(sourcePath, deletedSource))),
        )
        val obsoleteSource = DeliverySourceSnapshot.capture(
            fixture.repo,
            obsoleteBaselineRun.mission.contract.scopePaths,
            fixture.boundary,
        )
        // The platform is rebuilt from a fresh sandbox.platform(run), keyed by the hash of the
        // changed sources.
        val obsoletePlatform = sandbox.scopedPlatform(obsoleteBaselineRun, sandbox.platform(run), obsoleteSource.hash())
        val compileMissing = sandbox.compilerCommand(
            obsoleteBaselineRun,
            output,
            obsoletePlatform,
            obsoleteSource,
        )
        // This call is made directly rather than through invoke, because failure is the expected
        // outcome.
        val rejected = shell.runControlledDeliveryTest(
            output.toFile(),
            sandbox.command(obsoleteBaselineRun, output, compileMissing, obsoletePlatform.artifacts.keys.map(Path::of)),
            output.toFile(),
            60_000,
        )
        val missingDeclaration = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(rejected).value
        val exitCode = missingDeclaration.exitCode
        // A null exit code also counts as a rejection; only a zero exit would mean DeliveryBudget
        // was resolved from the obsolete baseline.
        assertTrue(exitCode == null || exitCode != 0, "The obsolete baseline must not hide a deleted source declaration")
        // Stderr must name the missing symbol, which shows that the failure came from the removed
        // declaration.
        assertTrue(missingDeclaration.stderrRedacted.orEmpty().contains("DeliveryBudget"), missingDeclaration.toString())
    }

}
