package app.host.delivery

import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DeliverySandboxBoundaryTest {
    @Test
    fun immutable_pruned_baseline_verification_performs_no_file_writes_and_rejects_replacement_or_missing_artifacts() {
        val f = DeliveryFixture(temporary)
        val original = f.operational.resolve("baseline.jar")
        JarOutputStream(f.operational.resolve("baseline.jar").outputStream()).use { jar ->
            val entry = JarEntry("app/host/delivery/DeliverySandboxBoundaryTest.class")
            // A fixed entry time keeps the archive bytes the same across runs, so later byte
            // comparisons depend only on content.
            entry.time = 0
            jar.putNextEntry(entry)
            // The test's own compiled class is used as real entry content; checkNotNull fails at
            // once if that resource cannot be found on the classpath.
            val bytes = checkNotNull(
                javaClass.getResourceAsStream(
                    "/app/host/delivery/DeliverySandboxBoundaryTest.class",
                ),
            ).use { it.readAllBytes() }
            jar.write(bytes)
            jar.closeEntry()
            // A second, non-class entry sits beside the class entry in the baseline.
            val retained = JarEntry("retained-resource.txt")
            retained.time = 0
            jar.putNextEntry(retained)
            jar.write("CONTROLLED_RETAINED_RESOURCE".toByteArray())
            jar.closeEntry()
        }
        val pruned = f.operational.resolve("pruned.jar")
        DeliveryBaselinePruner.prune(
            original,
            pruned,
            setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
            f.boundary,
        )

        // The bytes, modification time and directory listing are captured here so verification can
        // be shown to create, rename or rewrite nothing.
        val expectedBytes = pruned.readBytes()
        val expectedModified = pruned.getLastModifiedTime()
        val expectedCatalogue = Files.list(f.operational).use { stream ->
            stream.map { it.fileName.toString() }.sorted().toList()
        }

        // On success, verify returns the same pruned path it was given.
        assertEquals(
            pruned,
            DeliveryBaselinePruner.verify(
                original,
                pruned,
                setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
                f.boundary,
            ),
        )
        assertEquals(expectedModified, pruned.getLastModifiedTime())
        assertTrue(expectedBytes.contentEquals(pruned.readBytes()))
        assertEquals(
            expectedCatalogue,
            Files.list(f.operational).use { stream -> stream.map { it.fileName.toString() }.sorted().toList() },
        )

        // A pruned artifact that does not exist must be rejected, not treated as an empty
        // baseline.
        assertFailsWith<IllegalArgumentException> {
            DeliveryBaselinePruner.verify(
                original,
                f.operational.resolve("absent.jar"),
                setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
                f.boundary,
            )
        }
        // Overwriting with non-archive text keeps the same path, so only a content check can
        // reject it.
        pruned.writeText("CONTROLLED_REPLACEMENT")
        assertFailsWith<IllegalArgumentException> {
            DeliveryBaselinePruner.verify(
                original,
                pruned,
                setOf("app/host/delivery/DeliverySandboxBoundaryTest.kt"),
                f.boundary,
            )
        }
    }

}
