/*
 * Exercises DeliverySourceSnapshot, which records a SHA-256, a Git blob id and a Git mode for each
 * requested path and later checks that record against a scope list, raw bytes and NUL-terminated
 * `git ls-tree -z` entries. Each test builds a DeliveryFixture in a fresh JUnit temp directory and
 * captures through its boundary. It then changes files, permissions or a data-class copy of the
 * snapshot. Malformed or mismatching evidence throws IllegalArgumentException, while a record with
 * no mode, or a symlinked path, throws DeliveryGate.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals

class DeliverySourceSnapshotTest {
    @TempDir lateinit var temporary: Path

    @Test
    fun actual_Git_blobs_match_tested_bytes_and_same_path_replacement_is_rejected() {
        // Runs git in the fixture repository and returns its stdout, failing on a non-zero exit code.
        fun git(shell: ShellExecutionBoundary, f: DeliveryFixture, vararg args: String): String {
            val result = shell.runGit(f.repo.toFile(), *args)
            assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
            val output = result.value
            assertEquals(0, output.exitCode, output.stderrRedacted)
            return output.stdoutRedacted ?: ""
        }

        val f = DeliveryFixture(temporary)
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())
        // The branch is named explicitly and a local identity is set so that the commit can run
        // without any global Git configuration.
        git(shell, f, "init", "-b", "delivery/controlled-snapshot")
        git(shell, f, "config", "user.name", "Snapshot Fixture Author")
        git(shell, f, "config", "user.email", "fixture@example.invalid")
        Files.createDirectories(f.repo.resolve("src"))
        // Files.writeString encodes as UTF-8, so the non-ASCII character makes the blob id cover
        // multibyte content, not only ASCII.
        Files.writeString(f.repo.resolve("src/Feature.kt"), "package fixture\nval value = \"évidence\"\n")
        // src/Missing.kt is never created, so the snapshot records it as absent and the committed
        // tree must also lack it.
        val paths = listOf("src/Feature.kt", "src/Missing.kt")
        // Capture happens before `git add`, so the snapshot reflects working-tree bytes on disk,
        // not the index.
        val snapshot = DeliverySourceSnapshot.capture(f.repo, paths, f.boundary)
        git(shell, f, "add", "--", "src/Feature.kt")
        git(shell, f, "commit", "-m", "Controlled actual snapshot")
        val first = git(shell, f, "rev-parse", "HEAD").trim()
        snapshot.requireCommittedTree { git(shell, f, "ls-tree", "-z", first, "--", it) }
        val gitBlobId = snapshot.files.getValue("src/Feature.kt").gitBlobId
        // --no-filters makes Git hash the raw file bytes, which is what capture hashed.
        assertEquals(gitBlobId, git(shell, f, "hash-object", "--no-filters", "--", "src/Feature.kt").trim())

        Files.writeString(f.repo.resolve("src/Feature.kt"), "package fixture\nval value = \"different bytes\"\n")
        git(shell, f, "add", "--", "src/Feature.kt")
        git(shell, f, "commit", "-m", "Controlled different bytes on the same path")
        val second = git(shell, f, "rev-parse", "HEAD").trim()
        // The path is the same but the blob differs, so the earlier snapshot cannot prove the
        // second commit.
        assertFailsWith<IllegalArgumentException> { snapshot.requireCommittedTree { git(shell, f, "ls-tree", "-z", second, "--", it) } }

        // Re-capturing picks up the new bytes and changes the hash, yet the first snapshot still
        // proves the first commit, so it is unaffected by later disk changes.
        assertNotEquals(snapshot.hash(), DeliverySourceSnapshot.capture(f.repo, paths, f.boundary).hash())
        snapshot.requireCommittedTree { git(shell, f, "ls-tree", "-z", first, "--", it) }
    }

    @Test
    fun missing_files_scope_expansion_invalid_identities_and_symlink_tree_entries_cannot_prove_a_snapshot() {
        val f = DeliveryFixture(temporary)
        Files.writeString(f.repo.resolve("owned.kt"), "owned")
        val snapshot = DeliverySourceSnapshot.capture(f.repo, listOf("owned.kt", "missing.kt"), f.boundary)
        // Scope must match the snapshot's paths exactly, and recorded missing paths count toward
        // that.
        assertFailsWith<IllegalArgumentException> { snapshot.requireScope(listOf("owned.kt")) }
        assertFailsWith<IllegalArgumentException> {
            // An extra path not in the scope list fails the same way.
            snapshot.copy(files = snapshot.files + ("extra.kt" to DeliverySourceFileHash("MISSING", null)))
                .requireScope(listOf("owned.kt", "missing.kt"))
        }
        assertFailsWith<IllegalArgumentException> {
            // 120000 is Git's symlink mode; the entry is rejected even though its blob id matches.
            snapshot.requireCommittedTree {
                "120000 blob ${snapshot.files.getValue("owned.kt").gitBlobId}\t$it\u0000"
            }
        }
        assertFailsWith<IllegalArgumentException> {
            // Identities that are not well-formed hashes are rejected at the scope check.
            DeliverySourceSnapshot(mapOf("owned.kt" to DeliverySourceFileHash("invalid", "invalid")))
                .requireScope(listOf("owned.kt"))
        }
    }

    @Test
    fun retained_compiler_bytes_require_both_frozen_sha256_and_genuine_git_blob_identity() {
        val f = DeliveryFixture(temporary)
        val bytes = "package fixture\nval value = 42\n".toByteArray()
        Files.write(f.repo.resolve("owned.kt"), bytes)
        val snapshot = DeliverySourceSnapshot.capture(f.repo, listOf("owned.kt"), f.boundary)

        snapshot.requireBytes("owned.kt", bytes)
        // One appended byte changes both the content hash and the blob id.
        assertFailsWith<IllegalArgumentException> { snapshot.requireBytes("owned.kt", bytes + byteArrayOf(1)) }

        val file = snapshot.files.getValue("owned.kt")
        assertFailsWith<IllegalArgumentException> {
            // Forty hex characters are well formed, so this fails only because the blob id is
            // compared with one derived from the supplied bytes.
            snapshot.copy(files = mapOf("owned.kt" to file.copy(gitBlobId = "a".repeat(40)))).requireBytes("owned.kt", bytes)
        }
    }

    @Test
    fun mode_only_drift_changes_the_snapshot_hash_and_rejects_an_otherwise_identical_committed_blob() {
        val f = DeliveryFixture(temporary)
        val path = Files.writeString(f.repo.resolve("owned.kt"), "same tested bytes")
        // Explicit 0600 permissions pin the mode to 100644 whatever the umask.
        Files.setPosixFilePermissions(path, setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
        val normal = DeliverySourceSnapshot.capture(f.repo, listOf("owned.kt"), f.boundary)

        // Only the owner execute bit changes; the content stays identical, so the mode becomes
        // 100755.
        Files.setPosixFilePermissions(path, Files.getPosixFilePermissions(path) + PosixFilePermission.OWNER_EXECUTE)
        val executable = DeliverySourceSnapshot.capture(f.repo, listOf("owned.kt"), f.boundary)

        assertEquals(normal.files.getValue("owned.kt").sha256, executable.files.getValue("owned.kt").sha256)
        assertEquals(normal.files.getValue("owned.kt").gitBlobId, executable.files.getValue("owned.kt").gitBlobId)
        assertEquals("100644", normal.files.getValue("owned.kt").gitMode)
        assertEquals("100755", executable.files.getValue("owned.kt").gitMode)
        // The snapshot hash covers the mode as well as the content.
        assertNotEquals(normal.hash(), executable.hash())

        val blob = normal.files.getValue("owned.kt").gitBlobId
        normal.requireCommittedTree { "100644 blob $blob\t$it\u0000" }
        executable.requireCommittedTree { "100755 blob $blob\t$it\u0000" }
        // An ls-tree entry must carry exactly the captured mode, even when the blob matches.
        assertFailsWith<IllegalArgumentException> { normal.requireCommittedTree { "100755 blob $blob\t$it\u0000" } }
        assertFailsWith<IllegalArgumentException> { executable.requireCommittedTree { "100644 blob $blob\t$it\u0000" } }

        // The JSON round trip must keep gitMode, or the decoded snapshot would differ.
        val encoded = deliveryJson.encodeToString(executable)
        assertEquals(executable, deliveryJson.decodeFromString<DeliverySourceSnapshot>(encoded))
    }

    @Test
    fun legacy_mode_less_evidence_requires_retesting_and_invalid_or_missing_file_modes_cannot_be_admitted() {
        val f = DeliveryFixture(temporary)
        Files.writeString(f.repo.resolve("owned.kt"), "tested")
        val snapshot = DeliverySourceSnapshot.capture(f.repo, listOf("owned.kt"), f.boundary)
        val file = snapshot.files.getValue("owned.kt")
        // Dropping the mode produces a record that predates mode capture.
        val legacy = snapshot.copy(files = mapOf("owned.kt" to file.copy(gitMode = null)))

        // Such a record raises a DeliveryGate in BLOCKED_INTERNAL state instead of an argument
        // error, and hash() and the tree check do the same.
        val gate = assertFailsWith<DeliveryGate> { legacy.requireScope(listOf("owned.kt")) }
        assertEquals(DeliveryState.BLOCKED_INTERNAL, gate.state)
        assertFailsWith<DeliveryGate> { legacy.hash() }
        assertFailsWith<DeliveryGate> {
            legacy.requireCommittedTree { "100644 blob ${file.gitBlobId}\t$it\u0000" }
        }
        assertFailsWith<IllegalArgumentException> {
            // A symlink mode in a file record is rejected at the scope check.
            snapshot.copy(files = mapOf("owned.kt" to file.copy(gitMode = "120000")))
                .requireScope(listOf("owned.kt"))
        }
        assertFailsWith<IllegalArgumentException> {
            // A MISSING record that carries a mode is rejected.
            DeliverySourceSnapshot(mapOf("missing.kt" to DeliverySourceFileHash("MISSING", null, "100644")))
                .requireScope(listOf("missing.kt"))
        }
    }

    @Test
    fun bounded_snapshot_hashes_larger_existing_source_without_expanding_worker_write_authority() {
        val f = DeliveryFixture(temporary)
        // The pattern cycles through the values 0 to 126 over 2,000,000 bytes.
        val bytes = ByteArray(2_000_000) { (it % 127).toByte() }
        val path = Files.write(f.repo.resolve("large.kt"), bytes)

        val snapshot = DeliverySourceSnapshot.capture(f.repo, listOf("large.kt"), f.boundary)
        // At this size, capture still hashes the whole file, and its blob id matches Git's.
        assertEquals(deliveryHash(bytes), snapshot.files.getValue("large.kt").sha256)
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())
        val result = shell.runGit(f.repo.toFile(), "hash-object", "--no-filters", "--", "large.kt")
        assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
        val output = result.value
        assertEquals(0, output.exitCode, output.stderrRedacted)
        assertEquals((output.stdoutRedacted ?: "").trim(), snapshot.files.getValue("large.kt").gitBlobId)

        Files.write(path, bytes + byteArrayOf(1))
        // At 2,000,001 bytes, capture throws, so this file size is over its read bound.
        assertFailsWith<IllegalArgumentException> { DeliverySourceSnapshot.capture(f.repo, listOf("large.kt"), f.boundary) }
        Files.createSymbolicLink(f.repo.resolve("linked.kt"), path)
        // A symlinked path is refused with a DeliveryGate even though its target is a regular file
        // inside the repo.
        assertFailsWith<DeliveryGate> { DeliverySourceSnapshot.capture(f.repo, listOf("linked.kt"), f.boundary) }
    }
}
