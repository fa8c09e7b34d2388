package app.host.delivery

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * A baseline JAR without the classes compiled from the run's scoped sources, so a compiler given
 * the baseline can never pick up a stale copy of what it is recompiling. A class belongs to the
 * source `<package path>/<Name>.kt` when its top-level name is `Name` or the file facade `NameKt`.
 * The pruned JAR is immutable: it is written once, with the original entries' bytes and times, and
 * is verified afterwards only by reading.
 */
object DeliveryBaselinePruner {
    /** Writes the pruned form of [original] to [pruned]; an existing [pruned] must already be exactly that. */
    fun prune(original: Path, pruned: Path, scopedSources: Set<String>, boundary: ColterPathBoundary): Path {
        val target = boundary.requireOwned(pruned)
        // An existing pruned JAR is only compared, never rewritten. A mismatch throws.
        if (Files.exists(target)) return verify(original, target, scopedSources, boundary)
        Files.write(target, pruned(boundary.requireOwned(original), scopedSources))
        return target
    }

    /** Returns [pruned] when it is exactly the pruned form of [original]; nothing is written. */
    fun verify(original: Path, pruned: Path, scopedSources: Set<String>, boundary: ColterPathBoundary): Path {
        val target = boundary.requireOwned(pruned)
        require(Files.isRegularFile(target)) { "The pruned baseline is missing: $target" }
        // This relies on pruning the same original giving identical bytes. Only entry names,
        // order, contents and times are carried over.
        require(Files.readAllBytes(target).contentEquals(pruned(boundary.requireOwned(original), scopedSources))) {
            "The pruned baseline is not the exact pruned form of its original: $target"
        }
        return pruned
    }

    private fun pruned(original: Path, scopedSources: Set<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipInputStream(Files.newInputStream(original)).use { input ->
            ZipOutputStream(bytes).use { output ->
                generateSequence { input.nextEntry }.filterNot { compiledFrom(it.name, scopedSources) }.forEach { entry ->
                    output.putNextEntry(ZipEntry(entry.name).apply { time = entry.time })
                    // Reads the current entry to its end.
                    input.copyTo(output)
                    output.closeEntry()
                }
            }
        }
        return bytes.toByteArray()
    }

    private fun compiledFrom(entry: String, scopedSources: Set<String>): Boolean {
        // Resources and directory entries are always kept.
        if (!entry.endsWith(".class")) return false
        // Nested and synthetic classes share their top-level owner. For example,
        // `a/b/FooKt$bar$1.class` becomes `a/b/FooKt`, which matches `a/b/Foo.kt`.
        val owner = entry.removeSuffix(".class").substringBefore('$')
        return "$owner.kt" in scopedSources || "${owner.removeSuffix("Kt")}.kt" in scopedSources
    }
}
