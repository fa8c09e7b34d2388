/*
 * Exercises the lifecycle of generated native build outputs under apps/mobile/.cxx in a throwaway
 * git repository, calling DeliveryNativeGeneratedOutputs through capture, prepare, requireCurrent,
 * requireAuthority and finishCheck. Each test builds a repository whose committed source.txt is
 * left modified, writes generated files, and captures a catalogue from porcelain status plus the
 * tracked-file list for the .cxx tree. Successful paths check that the stored receipt, zip archive
 * and ignore marker match the files, and that the raw index and the dirty source are left
 * untouched. Rejected paths expect IllegalArgumentException.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import java.util.Arrays
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryNativeGeneratedOutputsTest {
    @TempDir
    lateinit var temporary: Path
    /**
     * Artifact location passed to prepare and finishCheck; the second prepare attempt in the
     * changed-output test and the finishCheck call use subdirectories of it.
     */
    private val directory = "Artifacts/Coordination/serialized-writers/controlled-native-output/workers/controlled"

    /**
     * Sets a local identity so the commit succeeds without global git config. It then rewrites
     * source.txt after the commit, so every test starts with exactly one dirty tracked path, which
     * later assertions expect as the only dirty path.
     */
    private fun fixture(): DeliveryFixture {
        val fixture = DeliveryFixture(temporary)
        git(fixture.repo, "init", "-b", "delivery/controlled-output")
        git(fixture.repo, "config", "user.name", "Controlled Native Output Fixture")
        git(fixture.repo, "config", "user.email", "fixture@example.invalid")
        fixture.repo.resolve("source.txt").writeText("CONTROLLED_SOURCE\n")
        // Ignores every build directory, so hard links placed under apps/mobile/build stay out of
        // status and count as already allowed output.
        fixture.repo.resolve(".gitignore").writeText("**/build/\n")
        git(fixture.repo, "add", "--", "source.txt", ".gitignore")
        git(fixture.repo, "commit", "--quiet", "-m", "Controlled native-output baseline")
        fixture.repo.resolve("source.txt").writeText("CONTROLLED_REVIEWED_SOURCE\n")
        return fixture
    }

    /**
     * Merges stderr into stdout so a failing command's message becomes the assertion text.
     * --no-optional-locks keeps status from refreshing the index, which tests compare byte for
     * byte.
     */
    private fun git(root: Path, vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "--no-pager", "--no-optional-locks", "-C", root.toString()) + args)
            .redirectErrorStream(true).start()
        // Drains output before waitFor so a full pipe buffer cannot block the child forever.
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)
        return output.trimEnd('\r', '\n')
    }
    /**
     * NUL-separated entries, with untracked-files=all listing each untracked file rather than its
     * directory, so a single new file under .cxx appears on its own.
     */
    private fun status(f: DeliveryFixture) = git(f.repo, "status", "--porcelain=v1", "-z", "--untracked-files=all")
    private fun tracked(f: DeliveryFixture) =
        git(f.repo, "ls-files", "--cached", "-z", "--", "apps/mobile/.cxx")
    private fun capture(f: DeliveryFixture) =
        DeliveryNativeGeneratedOutputs.capture(f.store, f.repo, status(f), tracked(f))

    /**
     * Writes fixed content at a repo-relative path under .cxx, creating parent directories; the
     * path may contain glob metacharacters on purpose.
     */
    private fun output(f: DeliveryFixture, path: String = "Debug/controlled/cache.json"): Path {
        val result = f.repo.resolve("apps/mobile/.cxx/$path")
        result.parent.createDirectories()
        result.writeText("CONTROLLED_NATIVE_OUTPUT\n")
        return result
    }

    /**
     * Captures a fresh catalogue and snapshots the index hash and source text. The first callback
     * given to prepare asserts that neither has changed whenever prepare invokes it, and the
     * second recaptures. The non-null result is the receipt reference.
     */
    private fun prepare(f: DeliveryFixture): String {
        val catalogue = capture(f)
        val index = f.repo.resolve(".git/index")
        val before = GitService.fileSha256(index.toFile())
        val source = f.repo.resolve("source.txt").readText()
        return assertNotNull(DeliveryNativeGeneratedOutputs.prepare(
            f.store, f.repo, directory, catalogue, tracked(f),
            {
                assertEquals(before, GitService.fileSha256(index.toFile()))
                assertEquals(source, f.repo.resolve("source.txt").readText())
            },
            { capture(f) },
        ))
    }

    @Test
    fun `exact output preparation archives original bytes and preserves raw index and unrelated dirty source`() {
        val f = fixture()
        // The name holds [, ], * and ?, which are glob syntax in ignore patterns.
        val generated = output(f, "Debug/cache[1]*?.json")
        val original = generated.readBytes()
        val indexBefore = f.repo.resolve(".git/index").readBytes()
        val sourceBefore = f.repo.resolve("source.txt").readText()
        // Capture separates dirty tracked source from generated output, so only source.txt is
        // listed here.
        assertEquals(setOf("source.txt"), assertNotNull(capture(f)).sourceDirtyPaths)

        val ref = prepare(f)
        val context = DeliveryNativeGeneratedOutputs.requireCurrent(
            f.store, f.repo, status(f), tracked(f))
        assertEquals(ref, context.receiptRef)
        // Archive entries are keyed by repo-relative path and must hold the bytes present before
        // preparation.
        ZipFile(f.store.root.resolve(context.receipt.archiveRef).toFile()).use { archive ->
            val entry = archive.getEntry(f.repo.relativize(generated).toString())
            assertTrue(Arrays.equals(original, archive.getInputStream(entry).readBytes()))
        }
        assertTrue(Arrays.equals(original, generated.readBytes()))
        assertTrue(Arrays.equals(indexBefore, f.repo.resolve(".git/index").readBytes()))
        assertEquals(sourceBefore, f.repo.resolve("source.txt").readText())
        // The generated file no longer shows as dirty, while the unrelated source edit still does.
        assertEquals(setOf("source.txt"), GitService.dirtyPaths(status(f)))
        // The marker escapes the metacharacters so the pattern matches only the literal name.
        assertTrue(context.marker.contains("\\[1\\]\\*\\?"))
        assertTrue(context.marker.lineSequence().none { it == "*" || it.endsWith("/**") })

        // Unescaped, cache[1]*?.json would match cache1-other.json: [1] takes "1", * takes
        // "-othe", ? takes "r". The file stays visible in status, and requireCurrent rejects the
        // state because the file is outside the catalogue.
        output(f, "Debug/cache1-other.json")
        assertTrue(GitService.dirtyPaths(status(f)).any { it.endsWith("cache1-other.json") })
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeGeneratedOutputs.requireCurrent(f.store, f.repo, status(f), tracked(f))
        }
    }

    @Test
    fun `generated output authority pins full file identities instead of accepting a directory name`() {
        val f = fixture()
        val generated = output(f)
        val catalogue = assertNotNull(capture(f))
        // Stores the serialized catalogue so the authority text can name it and give its hash.
        val ref = "Artifacts/Authority/controlled-native-output-catalogue.json"
        val body = deliveryJson.encodeToString(DeliveryNativeOutputCatalogue.serializer(), catalogue)
        f.store.saveArtifact(ref, body)
        val valid = "NATIVE_MOBILE_GENERATED_OUTPUT_PREPARATION=AUTHORISED\n" +
            "NATIVE_MOBILE_GENERATED_OUTPUT_CATALOGUE_REF=$ref\n" +
            "NATIVE_MOBILE_GENERATED_OUTPUT_CATALOGUE_SHA256=${deliveryHash(body)}\n"
        DeliveryNativeGeneratedOutputs.requireAuthority(f.store, valid, catalogue)
        // Rejected variants: empty text, a repeated catalogue-ref key, and a hash that differs
        // from the stored body's.
        listOf(
            "",
            valid + "NATIVE_MOBILE_GENERATED_OUTPUT_CATALOGUE_REF=$ref\n",
            valid.replace(deliveryHash(body), "0".repeat(64)),
        ).forEach {
            assertFailsWith<IllegalArgumentException> {
                DeliveryNativeGeneratedOutputs.requireAuthority(f.store, it, catalogue)
            }
        }

        // Changing file content changes the recaptured catalogue, so the same authority no longer
        // matches; the directory name alone is not enough.
        generated.writeText("CONTROLLED_UNOWNED_CHANGE")
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeGeneratedOutputs.requireAuthority(f.store, valid, assertNotNull(capture(f)))
        }
    }

    @Test
    fun `output preparation refuses symlinks source aliases tracked files and unowned ignore rules`() {
        val f = fixture()
        val generated = output(f)
        // resolveSibling places the alias inside .cxx next to the generated file.
        val symbolicLink = generated.resolveSibling("alias")
        Files.createSymbolicLink(symbolicLink, f.repo.resolve("source.txt"))
        assertFailsWith<IllegalArgumentException> { capture(f) }
        Files.delete(symbolicLink)

        // A hard link sharing the source file's identity is refused just like the symbolic link.
        Files.createLink(symbolicLink, f.repo.resolve("source.txt"))
        assertFailsWith<IllegalArgumentException> { capture(f) }
        Files.delete(symbolicLink)

        git(f.repo, "add", "--", f.repo.relativize(generated).toString())
        assertFailsWith<IllegalArgumentException> { capture(f) }
        git(f.repo, "restore", "--staged", "--", f.repo.relativize(generated).toString())

        // A broad ignore file that prepare did not create is refused.
        f.repo.resolve("apps/mobile/.cxx/.gitignore").writeText("*\n")
        assertFailsWith<IllegalArgumentException> { capture(f) }
    }

    @Test
    fun `native output preserves only complete hard link groups inside already allowed build output`() {
        val f = fixture()
        val generated = output(f)
        // Builds a three-member hard link group: the generated file, another path inside .cxx, and
        // one inside the ignored build tree.
        val internal = generated.resolveSibling("controlled-internal-alias.json")
        val buildOutput = f.repo.resolve("apps/mobile/build/intermediates/controlled/alias.json")
        buildOutput.parent.createDirectories()
        Files.createLink(internal, generated)
        Files.createLink(buildOutput, generated)

        val catalogue = assertNotNull(capture(f))
        // The catalogue entry lists every path of the group, so a partial group would not match.
        assertEquals(3, catalogue.files.getValue(f.repo.relativize(generated).toString()).hardLinkPaths.size)
        prepare(f)
        assertEquals(
            catalogue.files,
            DeliveryNativeGeneratedOutputs.requireCurrent(
                f.store, f.repo, status(f), tracked(f)).catalogue.files,
        )
        // Preparation keeps the links intact rather than copying or splitting them.
        assertTrue(Files.isSameFile(generated, internal))
        assertTrue(Files.isSameFile(generated, buildOutput))
        assertEquals(setOf("source.txt"), GitService.dirtyPaths(status(f)))
    }

    @Test
    fun `changed index or output during preservation never creates an ignore file or resets source`() {
        val f = fixture()
        val generated = output(f)
        val catalogue = assertNotNull(capture(f))
        assertFailsWith<IllegalArgumentException> {
            // A failing index check must abort before any ignore file is written.
            DeliveryNativeGeneratedOutputs.prepare(
                f.store, f.repo, directory, catalogue, tracked(f),
                { throw IllegalArgumentException("CONTROLLED_CHANGED_INDEX") },
                { capture(f) },
            )
        }
        assertFalse(f.repo.resolve("apps/mobile/.cxx/.gitignore").exists())

        // Content now differs from the catalogue captured earlier.
        generated.writeText("CONTROLLED_CHANGED_OUTPUT")
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeGeneratedOutputs.prepare(
                f.store, f.repo, "$directory/changed-output", catalogue, tracked(f),
                {}, { capture(f) },
            )
        }
        assertFalse(f.repo.resolve("apps/mobile/.cxx/.gitignore").exists())
        // A stale catalogue is rejected without restoring or overwriting the changed output.
        assertEquals("CONTROLLED_CHANGED_OUTPUT", generated.readText())
    }

    @Test
    fun `actual controlled native output requires fresh command evidence before extending exact paths`() {
        assumeMacNativeSandbox()
        val f = fixture()
        val generated = output(f)
        prepare(f)
        val before = DeliveryNativeGeneratedOutputs.requireCurrent(
            f.store, f.repo, status(f), tracked(f))
        // Builds a sandbox profile from the repository root and the .cxx directory, stored as an
        // artifact so its hash can be recorded.
        val profile = DeliveryWriterValidation.profile(
            listOf(f.repo), listOf(f.repo.resolve("apps/mobile/.cxx")))
        val profileRef = "Artifacts/Coordination/serialized-writers/controlled-native-output/controlled-confinement.sb"
        val profilePath = f.store.saveArtifact(profileRef, profile)
        // Rewrites the catalogued file, creates a new one under .cxx, and prints a line proving
        // the shell ran.
        val command = listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString(), "/bin/sh", "-c",
            "printf 'CONTROLLED_REBUILT_OUTPUT\\n' > " +
                "'${f.repo.relativize(generated)}' && printf 'CONTROLLED_NEW_OUTPUT\\n' > " +
                "'apps/mobile/.cxx/Debug/new-output.json' && " +
                "printf 'CONTROLLED_EXECUTED_OUTPUT\\n'")
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())
        // Minimal environment with HOME and TMPDIR redirected into the fixture's operational
        // directory.
        val environment = mapOf(
            "PATH" to "/usr/bin:/bin",
            "HOME" to f.operational.toString(),
            "TMPDIR" to f.operational.toString(),
        )
        val result = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
            shell.runControlledWriterCheck(
                f.repo.toFile(), command, environment, 10_000)).value
        assertEquals(0, result.exitCode, result.stderrRedacted.orEmpty())
        assertTrue(result.stdoutRedacted.orEmpty().contains("CONTROLLED_EXECUTED_OUTPUT"))
        val denied = assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(
            shell.runControlledWriterCheck(
                f.repo.toFile(),
                listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString(), "/usr/bin/touch", "source.txt"),
                environment,
                10_000,
            )).value
        // Under the same profile, touching source.txt must fail; a missing exit code also counts
        // as refusal.
        assertTrue(denied.exitCode == null || denied.exitCode != 0)

        val validation = DeliveryWriterValidationResult(
            result, command, profileRef, deliveryHash(profile), emptyMap())
        // Records the check and extends the exact paths to cover what the command produced.
        val completed = DeliveryNativeGeneratedOutputs.finishCheck(
            f.store, f.repo, "$directory/check-1", before, validation,
            {}, { status(f) }, { tracked(f) },
        )
        val after = DeliveryNativeGeneratedOutputs.requireCurrent(
            f.store, f.repo, status(f), tracked(f))
        // The archive of the original bytes is carried forward unchanged, and the new receipt
        // points back to the previous one.
        assertEquals(before.receipt.archiveSha256, after.receipt.archiveSha256)
        assertEquals(before.receiptRef, after.receipt.predecessorRef)
        val stored = deliveryJson.decodeFromString<DeliveryWriterValidationResult>(
            f.store.readArtifact(assertNotNull(after.receipt.validationRef)))
        assertEquals(completed, stored)
        // The newly written output is hidden too, leaving only the source edit dirty.
        assertEquals(setOf("source.txt"), GitService.dirtyPaths(status(f)))
        // Overwriting the stored validation must make the current receipt fail verification.
        f.store.saveArtifact(assertNotNull(after.receipt.validationRef), "CONTROLLED_TAMPERED_COMMAND")
        assertFailsWith<IllegalArgumentException> {
            DeliveryNativeGeneratedOutputs.requireCurrent(f.store, f.repo, status(f), tracked(f))
        }
    }
}
