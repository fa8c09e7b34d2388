/*
 * Loads benchmark corpora listed in a JSON manifest, reading each named file from the classpath
 * under /executive-benchmark or, failing that, from the repository's benchmarks directory. The
 * manifest is parsed once into entries, and all lazily loads every entry, keyed by executiveId.
 */
package app.host.executive.benchmark

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * 从 classpath 资源（或仓库内文件）加载 dev 基准语料。
 */
object ShippedBenchmarkCorpora {
    @Serializable
    data class Entry(
        val executiveId: String,
        val file: String,
        val scenarioCount: Int,
        val sha256: String,
    )

    @Serializable
    private data class Manifest(
        val schemaVersion: String,
        val note: String = "",
        val corpora: List<Entry>,
    )

    /**
     * Accepts manifest fields that Manifest and Entry do not declare.
     */
    private val manifestJson = Json { ignoreUnknownKeys = true }

    /** 自 user.dir 向上解析含 settings.gradle.kts 的仓库根。 */
    private fun repoRoot(): File {
        var dir = File(System.getProperty("user.dir"))
        // If no ancestor holds settings.gradle.kts, the loop stops at the filesystem root and
        // returns it.
        while (dir.parentFile != null && !File(dir, "settings.gradle.kts").exists()) {
            dir = dir.parentFile
        }
        return dir
    }

    /** 读取 `/executive-benchmark/...`；缺失时回退到仓库根下的 `benchmarks/executive-benchmark/...`。 */
    fun resource(path: String): ByteArray {
        // The return inside use leaves the function at once, so the file fallback runs only when
        // the stream is null.
        ShippedBenchmarkCorpora::class.java
            .getResourceAsStream("/executive-benchmark/$path")
            ?.use { return it.readBytes() }
        val f = File(repoRoot(), "benchmarks/executive-benchmark/$path")
        check(f.isFile) { "missing resource $path" }
        return f.readBytes()
    }

    val entries: List<Entry> by lazy {
        manifestJson.decodeFromString<Manifest>(
            String(resource("dev-corpus-manifest.json"), Charsets.UTF_8)
        ).corpora
    }

    fun load(entry: Entry): LoadedBenchmarkCorpus =
        BenchmarkCorpusLoader.parse(String(resource(entry.file), Charsets.UTF_8))

    val all: Map<String, LoadedBenchmarkCorpus> by lazy {
        // associate keeps the last entry when two share an executiveId.
        entries.associate { e -> e.executiveId to load(e) }
    }
}
