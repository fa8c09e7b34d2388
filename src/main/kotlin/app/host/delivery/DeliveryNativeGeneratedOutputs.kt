package app.host.delivery

import app.host.session.GitService
import app.shared.contracts.http.ToolOutputDto
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlinx.serialization.Serializable

/** One generated output file: its bytes' hash and size, and every repository path of its hard link group. */
@Serializable
data class DeliveryNativeOutputFile(val sha256: String, val size: Long, val hardLinkPaths: List<String>)

/**
 * The native build's generated outputs under [DeliveryNativeGeneratedOutputs.ROOT], file by file,
 * and the source paths that were dirty beside them (which preparation must leave exactly so).
 */
@Serializable
data class DeliveryNativeOutputCatalogue(val files: Map<String, DeliveryNativeOutputFile>, val sourceDirtyPaths: Set<String>)

/**
 * What one preparation (or finished writer check) made of the outputs: the catalogue it admitted,
 * the archive of their original bytes, the ignore rules that keep exactly those files out of the
 * source, and for a check the command evidence and the receipt it follows.
 */
@Serializable
data class DeliveryNativeOutputReceipt(
    val catalogue: DeliveryNativeOutputCatalogue,
    val archiveRef: String,
    val archiveSha256: String,
    val marker: String,
    val predecessorRef: String? = null,
    val validationRef: String? = null,
    val validationSha256: String? = null,
    val recordedAt: String,
)

/** The current admitted outputs: the receipt (and where it is stored), its ignore rules and the outputs as they are now. */
data class DeliveryNativeOutputContext(
    val receiptRef: String,
    val receipt: DeliveryNativeOutputReceipt,
    val marker: String,
    val catalogue: DeliveryNativeOutputCatalogue,
)

/**
 * The evidence of one confined writer check: what it printed and how it ended, the exact command,
 * the sandbox profile it ran under (stored reference and hash) and the hashes of the inputs it read.
 */
@Serializable
data class DeliveryWriterValidationResult(
    val result: ToolOutputDto,
    val command: List<String>,
    val profileRef: String,
    val profileSha256: String,
    val inputHashes: Map<String, String>,
)

/** The macOS sandbox profile a writer check runs under. */
object DeliveryWriterValidation {
    /**
     * Reads are allowed; writes only below [writable] (and the null device), so a check can rebuild
     * generated output but never touch source. [roots] are the trees the check works in.
     */
    fun profile(roots: List<Path>, writable: List<Path>): String = buildString {
        appendLine("(version 1)")
        appendLine("(allow default)")
        // Later rules take precedence. The blanket write denial therefore follows allow default
        // and precedes the allowances that reopen /dev/null and the writable trees.
        appendLine("(deny file-write*)")
        appendLine("(allow file-write-data (literal \"/dev/null\"))")
        roots.forEach { appendLine("(allow file-read* (subpath ${quote(it)}))") }
        writable.forEach { appendLine("(allow file-write* (subpath ${quote(it)}))") }
    }

    /**
     * Backslashes are escaped before quotes, because the other order would double the backslashes
     * added for quotes. For example, a"b\c becomes "a\"b\\c".
     */
    private fun quote(path: Path): String =
        "\"" + path.toAbsolutePath().normalize().toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

/**
 * Generated native build output (`apps/mobile/.cxx`) that a writer must not mistake for source.
 * Preparation admits exactly the files catalogued: it refuses symbolic links, tracked or staged
 * output, ignore rules it did not write and hard links reaching source; it archives the original
 * bytes, then writes ignore rules naming each file exactly (never a wildcard), without touching the
 * index or any dirty source. Each receipt is stored, and the current one is named by a pointer.
 */
object DeliveryNativeGeneratedOutputs {
    const val ROOT = "apps/mobile/.cxx"
    private const val POINTER = "Artifacts/Coordination/native-generated-outputs/current.txt"
    private const val IGNORE = ".gitignore"

    /**
     * The outputs as they are now (null when there are none), with the dirty source beside them.
     * [status] is `git status --porcelain=v1 -z --untracked-files=all`; [tracked] is
     * `git ls-files --cached -z -- apps/mobile/.cxx`, which must be empty.
     */
    fun capture(store: DeliveryStore, repository: Path, status: String, tracked: String): DeliveryNativeOutputCatalogue? {
        // This check comes first, so no walk happens over output git already tracks.
        require(tracked.isEmpty()) { "Generated output under $ROOT is tracked or staged" }
        // Only ROOT itself and paths below "ROOT/" count as output. A sibling such as
        // apps/mobile/.cxx-old stays source.
        val sourceDirty = GitService.dirtyPaths(status).filterNot { it == ROOT || it.startsWith("$ROOT/") }.toSet()
        val outputs = repository.resolve(ROOT)
        if (!Files.exists(outputs, LinkOption.NOFOLLOW_LINKS)) return null
        require(!outputs.isSymbolicLink() && Files.isDirectory(outputs, LinkOption.NOFOLLOW_LINKS)) { "$ROOT is not a plain directory" }
        val ignore = outputs.resolve(IGNORE)
        if (Files.exists(ignore, LinkOption.NOFOLLOW_LINKS)) {
            // With no pointer, currentMarker is null, and no file content equals null. So any
            // ignore file found before the first preparation is refused. After that, it must match
            // the current receipt's marker byte for byte.
            require(!ignore.isSymbolicLink() && Files.readString(ignore) == currentMarker(store)) { "$ROOT/$IGNORE is an ignore rule preparation did not write" }
        }
        // Files.walk does not follow symbolic links. Directories are still listed here; they pass
        // the link check and are then dropped.
        val paths = Files.walk(outputs).use { walk -> walk.filter { it != outputs && it != ignore }.toList() }
        paths.forEach { require(!it.isSymbolicLink()) { "Generated output ${relative(repository, it)} is a symbolic link" } }
        val files = paths.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }
        // A tree holding only directories counts as no output.
        if (files.isEmpty()) return null
        val groups = linkGroups(repository, files)
        // Keys are sorted, so the same files give the same serialized catalogue, hash and marker.
        return DeliveryNativeOutputCatalogue(
            files.associate { file ->
                val path = relative(repository, file)
                // A file with a single link is its own group.
                path to DeliveryNativeOutputFile(deliveryHash(Files.readAllBytes(file)), Files.size(file), groups[path] ?: listOf(path))
            }.toSortedMap(),
            sourceDirty,
        )
    }

    /**
     * Admits [catalogue] (none is refused): it must still be what [recapture] finds, before and after its original
     * bytes are archived and [check] has confirmed the index and source are untouched; only then
     * are the ignore rules written. Returns the stored receipt's reference.
     */
    fun prepare(
        store: DeliveryStore,
        repository: Path,
        directory: String,
        catalogue: DeliveryNativeOutputCatalogue?,
        tracked: String,
        check: () -> Unit,
        recapture: () -> DeliveryNativeOutputCatalogue?,
    ): String {
        require(tracked.isEmpty()) { "Generated output under $ROOT is tracked or staged" }
        require(catalogue != null && catalogue.files.isNotEmpty()) { "There is no generated output to prepare" }
        require(recapture() == catalogue) { "Generated output changed since it was catalogued" }
        val archive = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                catalogue.files.forEach { (path, file) ->
                    val content = Files.readAllBytes(repository.resolve(path))
                    // Each file is rehashed as it is read, so the archive holds exactly the
                    // catalogued bytes and not a later version.
                    require(deliveryHash(content) == file.sha256) { "Generated output $path changed while it was archived" }
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(content)
                    zip.closeEntry()
                }
            }
        }.toByteArray()
        val archiveRef = "$directory/original-outputs.zip"
        store.saveArtifact(archiveRef, archive)
        // The check runs only after the original bytes are stored. The second recapture catches
        // output changed while the check ran.
        check()
        require(recapture() == catalogue) { "Generated output changed during preparation" }
        val receipt = DeliveryNativeOutputReceipt(catalogue, archiveRef, deliveryHash(archive), marker(catalogue), recordedAt = deliveryNow())
        return admit(store, repository, directory, receipt)
    }

    /**
     * The admitted outputs, only while everything still matches the current receipt: its archive,
     * its ignore rules, its check evidence, no other output showing as dirty and the same files.
     */
    fun requireCurrent(store: DeliveryStore, repository: Path, status: String, tracked: String): DeliveryNativeOutputContext {
        require(store.artifactExists(POINTER)) { "No generated output was prepared" }
        val receiptRef = store.readArtifact(POINTER)
        val receipt = deliveryJson.decodeFromString(DeliveryNativeOutputReceipt.serializer(), store.readArtifact(receiptRef))
        require(deliveryHash(Files.readAllBytes(store.root.resolve(receipt.archiveRef))) == receipt.archiveSha256) { "The archive of original output changed" }
        receipt.validationRef?.let { require(deliveryHash(store.readArtifact(it)) == receipt.validationSha256) { "The writer check evidence changed" } }
        val ignore = repository.resolve(ROOT).resolve(IGNORE)
        require(Files.exists(ignore, LinkOption.NOFOLLOW_LINKS) && Files.readString(ignore) == receipt.marker) { "The generated output ignore rules changed" }
        // The ignore rules hide every catalogued file, so any dirty path under ROOT is output the
        // receipt does not name.
        require(GitService.dirtyPaths(status).none { it.startsWith("$ROOT/") }) { "Generated output that the receipt does not name appeared" }
        // capture repeats the tracked-output, symbolic link and ignore-rule checks.
        val current = requireNotNull(capture(store, repository, status, tracked)) { "The prepared generated output is gone" }
        // Only the files are compared; the dirty source may differ from the receipt's.
        require(current.files == receipt.catalogue.files) { "Generated output differs from its receipt" }
        return DeliveryNativeOutputContext(receiptRef, receipt, receipt.marker, current)
    }

    /**
     * Binds an operator's authority text to [catalogue]: exactly one each of the preparation
     * grant, the stored catalogue's reference and its SHA-256, and that stored catalogue must be
     * the one captured now (a changed file fails even under the same reference).
     */
    fun requireAuthority(store: DeliveryStore, text: String, catalogue: DeliveryNativeOutputCatalogue) {
        // Each line splits at its first '='. A line without '=' gets an empty value, and keys are
        // not trimmed.
        val fields = text.lines().filter { it.isNotBlank() }.map { it.substringBefore('=') to it.substringAfter('=', "") }
        // Zero occurrences fail, and so do repeats, even when they carry the same value.
        fun single(key: String): String = fields.filter { it.first == key }.map { it.second }.singleOrNull()
            ?: throw IllegalArgumentException("$key must appear exactly once")
        require(single("NATIVE_MOBILE_GENERATED_OUTPUT_PREPARATION") == "AUTHORISED") { "Generated output preparation is not authorised" }
        val ref = single("NATIVE_MOBILE_GENERATED_OUTPUT_CATALOGUE_REF")
        val body = store.readArtifact(ref)
        require(deliveryHash(body) == single("NATIVE_MOBILE_GENERATED_OUTPUT_CATALOGUE_SHA256")) { "The authorised catalogue changed" }
        // A matching hash is not enough: the stored catalogue must also equal the one captured
        // now.
        require(deliveryJson.decodeFromString(DeliveryNativeOutputCatalogue.serializer(), body) == catalogue) { "Generated output differs from the authorised catalogue" }
    }

    /**
     * Records a finished confined writer check over the outputs of [before]: the check must have
     * succeeded under its stored profile and left the dirty source exactly as it was; the outputs it
     * rebuilt or added are catalogued anew, chained to [before] and keeping its archive.
     */
    fun finishCheck(
        store: DeliveryStore,
        repository: Path,
        directory: String,
        before: DeliveryNativeOutputContext,
        validation: DeliveryWriterValidationResult,
        check: () -> Unit,
        status: () -> String,
        tracked: () -> String,
    ): DeliveryWriterValidationResult {
        require(validation.result.exitCode == 0) { "The writer check did not succeed" }
        require(deliveryHash(store.readArtifact(validation.profileRef)) == validation.profileSha256) { "The writer check profile changed" }
        check()
        val now = status()
        val catalogue = requireNotNull(capture(store, repository, now, tracked())) { "The writer check removed the generated output" }
        // The check fails if any source path is dirty now that was not before, or the reverse,
        // including a path the check cleaned.
        require(catalogue.sourceDirtyPaths == before.catalogue.sourceDirtyPaths) { "The writer check changed source" }
        val validationRef = "$directory/validation.json"
        // The evidence is hashed as read back from the store, so the receipt binds the stored
        // bytes.
        store.saveArtifact(validationRef, deliveryJson.encodeToString(DeliveryWriterValidationResult.serializer(), validation))
        // The first preparation's archive is kept. The new receipt points back to the receipt it
        // replaces.
        val receipt = before.receipt.copy(
            catalogue = catalogue, marker = marker(catalogue), predecessorRef = before.receiptRef,
            validationRef = validationRef, validationSha256 = deliveryHash(store.readArtifact(validationRef)), recordedAt = deliveryNow(),
        )
        admit(store, repository, directory, receipt)
        return validation
    }

    /** Stores [receipt], makes it current, then writes its ignore rules. */
    private fun admit(store: DeliveryStore, repository: Path, directory: String, receipt: DeliveryNativeOutputReceipt): String {
        val receiptRef = "$directory/receipt.json"
        store.saveArtifact(receiptRef, deliveryJson.encodeToString(DeliveryNativeOutputReceipt.serializer(), receipt))
        store.saveArtifact(POINTER, receiptRef)
        // This is written last. If the receipt is stored and pointed at but this write does not
        // happen, capture compares the old ignore file with the new receipt's marker and refuses
        // while the two differ.
        Files.writeString(repository.resolve(ROOT).resolve(IGNORE), receipt.marker)
        return receiptRef
    }

    private fun currentMarker(store: DeliveryStore): String? =
        if (!store.artifactExists(POINTER)) null
        else deliveryJson.decodeFromString(DeliveryNativeOutputReceipt.serializer(), store.readArtifact(store.readArtifact(POINTER))).marker

    /** Ignore rules naming the ignore file and each catalogued file exactly, glob characters escaped. */
    private fun marker(catalogue: DeliveryNativeOutputCatalogue): String = buildString {
        appendLine("# Generated native output admitted by a delivery receipt; each file is named exactly.")
        appendLine("/$IGNORE")
        // Each path is anchored to the .cxx directory by a leading slash, with every glob or
        // special character escaped. For example, apps/mobile/.cxx/a b/x?.o becomes /a\ b/x\?.o.
        catalogue.files.keys.forEach { path ->
            appendLine("/" + path.removePrefix("$ROOT/").map { if (it in "\\[]*?!# ") "\\$it" else "$it" }.joinToString(""))
        }
    }

    /**
     * Hard link groups of [files]: every member must be in the repository (a complete group) and
     * be generated output or already ignored build output, never source.
     */
    private fun linkGroups(repository: Path, files: List<Path>): Map<String, List<String>> {
        // Reading unix:nlink needs the unix attribute view, and this throws where that view is
        // unavailable.
        val linked = files.filter { (Files.getAttribute(it, "unix:nlink", LinkOption.NOFOLLOW_LINKS) as Int) > 1 }
        if (linked.isEmpty()) return emptyMap()
        val byKey = Files.walk(repository).use { walk ->
            walk.filter { !relative(repository, it).let { p -> p == ".git" || p.startsWith(".git/") } && it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }
                .toList()
        }.groupBy { Files.readAttributes(it, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).fileKey() }
        return linked.associate { file ->
            val key = Files.readAttributes(file, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).fileKey()
            val members = byKey.getValue(key).map { relative(repository, it) }.sorted()
            // A link under .git or outside the repository is not among the walked members. The
            // count then falls short of nlink and the file is refused.
            require(members.size == Files.getAttribute(file, "unix:nlink", LinkOption.NOFOLLOW_LINKS) as Int) {
                "Generated output ${relative(repository, file)} is hard linked outside the repository"
            }
            // A member outside ROOT is admitted only when git already ignores it.
            members.filterNot { it.startsWith("$ROOT/") }.forEach { member ->
                require(ignored(repository, member)) { "Generated output ${relative(repository, file)} is hard linked to source $member" }
            }
            relative(repository, file) to members
        }
    }

    private fun ignored(repository: Path, path: String): Boolean {
        // --no-optional-locks keeps git from taking optional locks such as an index refresh, so
        // the check leaves the index as it was.
        val process = ProcessBuilder("git", "--no-optional-locks", "-C", repository.toString(), "check-ignore", "-q", "--", path)
            .redirectErrorStream(true).start()
        // The output is drained before waiting, so a full pipe cannot stall the process.
        process.inputStream.readBytes()
        check(process.waitFor(30, TimeUnit.SECONDS)) { "git check-ignore did not finish" }
        // check-ignore -q exits 0 only for an ignored path. A "not ignored" exit and an error exit
        // are treated alike, so the link is refused.
        return process.exitValue() == 0
    }

    /**
     * Segments are joined with '/' whatever the platform separator, matching git's paths.
     */
    private fun relative(repository: Path, path: Path): String = repository.relativize(path).joinToString("/")
}
