package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

/** The SHA-256 of these bytes, as delivery records every artifact. */
fun ByteArray.deliveryHash(): String = deliveryHash(this)

/**
 * The platform a run's tests are compiled and executed with, frozen once per run under
 * [platformRelative]: the running JDK and the host's own jars with their hashes. A frozen platform
 * is never rebuilt or replaced; a replay that would record anything else, or a JDK other than the
 * one running now, is refused.
 */
class DeliveryTestSandbox(
    private val configuration: DeliveryConfiguration,
    private val store: DeliveryStore,
    /** The owned root the run's checkout and artifacts lie in. */
    boundary: ColterPathBoundary = ColterPathBoundary(store.root),
) {
    /** Where the run's frozen platform is stored, relative to the operational root. */
    fun platformRelative(run: DeliveryRun): String = "Artifacts/${run.id}/test-platform.json"

    /**
     * Freezes the platform an installed host ships beside its JAR: the bundle's manifest names jars
     * stored under their content hash; each must still have that hash, the main artifact must be the
     * [runningJar] itself, and the JDK recorded is the one running now, whatever the manifest's
     * producer used. The manifest is only read.
     */
    fun freezeBundledPlatform(run: DeliveryRun, bundle: Path, runningJar: Path) {
        val manifest = deliveryJson.decodeFromString(DeliveryTestPlatform.serializer(), Files.readString(bundle.resolve("manifest.json")))
        // A manifest without its main artifact in artifacts yields null here, so it is refused
        // like a hash mismatch.
        require(manifest.artifacts[manifest.mainArtifact] == Files.readAllBytes(runningJar).deliveryHash()) {
            "The bundled platform was not produced with the running host"
        }
        val home = bundle.toRealPath()
        val located = manifest.artifacts.entries.associate { (relative, hash) ->
            val file = home.resolve(relative).normalize()
            require(file.startsWith(home) && Files.isRegularFile(file)) { "Bundled platform artifact is missing: $relative" }
            require(Files.readAllBytes(file).deliveryHash() == hash) { "Bundled platform artifact changed: $relative" }
            // Real absolute paths are frozen, so platform() can re-hash each entry without knowing
            // the bundle.
            relative to file.toRealPath().toString()
        }
        fun locate(relative: String): String =
            if (relative.isEmpty()) relative else requireNotNull(located[relative]) { "Bundled platform names an unlisted jar: $relative" }
        freeze(run, manifest.copy(
            javaHome = runningJavaHome(),
            definitionAndGeneratorJars = manifest.definitionAndGeneratorJars.map(::locate),
            annotationJars = manifest.annotationJars.map(::locate),
            runtimeJars = manifest.runtimeJars.map(::locate),
            agentJar = locate(manifest.agentJar),
            mainArtifact = locate(manifest.mainArtifact),
            artifacts = manifest.artifacts.mapKeys { (relative, _) -> locate(relative) },
        ))
    }

    /**
     * The run's frozen platform. A run with none yet imports the running host's own: the bundle
     * installed beside its JAR, or else that JAR alone. A host not running from a JAR has no
     * immutable platform to give.
     */
    fun platform(run: DeliveryRun): DeliveryTestPlatform {
        if (!store.artifactExists(platformRelative(run))) importRunningHost(run)
        val frozen = deliveryJson.decodeFromString(DeliveryTestPlatform.serializer(), store.readArtifact(platformRelative(run)))
        // Frozen paths are absolute, so the JDK is compared as a real path and every artifact is
        // re-hashed on each read.
        require(frozen.javaHome == runningJavaHome()) { "Frozen test JDK changed" }
        frozen.artifacts.forEach { (path, hash) ->
            require(Files.isRegularFile(Path.of(path)) && Files.readAllBytes(Path.of(path)).deliveryHash() == hash) { "Frozen platform artifact changed: $path" }
        }
        return frozen
    }

    /**
     * Generated code runs only inside an isolated container runtime, never in a process that can
     * see the host's other processes (the native sandbox does not hide host-process metadata). The
     * operator names that runtime for this root in [ISOLATION_REF]; its client binary must still be
     * the pinned one. Without it generated execution is refused.
     */
    fun requireIsolatedExecution(run: DeliveryRun): DeliveryIsolationConfiguration {
        if (!store.artifactExists(ISOLATION_REF)) throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL,
            "Generated execution of ${run.id} is refused: no isolated container runtime is configured, and host-process metadata must not be visible to generated code",
        )
        val isolation = deliveryJson.decodeFromString(DeliveryIsolationConfiguration.serializer(), store.readArtifact(ISOLATION_REF))
        val client = Path.of(isolation.runtimeExecutablePath)
        // The client is re-hashed on every execution, not only when the configuration was stored.
        require(Files.isRegularFile(client) && Files.readAllBytes(client).deliveryHash() == isolation.runtimeExecutableHash) {
            "The container runtime ${isolation.runtimeExecutablePath} is not the pinned binary"
        }
        return isolation
    }

    /**
     * Runs the frozen Gradle wrapper [command] of [run] in the isolated container: [source] (its
     * checkout, without git metadata) becomes the execution's read-only inputs, the java command
     * the wrapper script stands for runs on them, and the JUnit reports left there make the
     * executed-test summary, since an exit code alone proves nothing.
     */
    fun runConfined(run: DeliveryRun, source: Path, command: List<String>, key: String): DeliveryConfinedTestResult {
        val isolation = requireIsolatedExecution(run)
        val execution = store.root.resolve("Isolation/${run.id}/$key")
        val inputs = execution.resolve("inputs")
        // Clears anything an earlier attempt with the same key left, so old TEST-*.xml reports
        // cannot enter this attempt's summary.
        if (Files.exists(execution)) execution.toFile().deleteRecursively()
        // The walk starts at source itself, whose relative path is empty; it resolves to inputs,
        // so that first step creates inputs and the execution directory that stdout.txt and
        // stderr.txt are later written into.
        Files.walk(source).use { files ->
            files.filter { source.relativize(it).firstOrNull()?.toString() != ".git" }.forEach { from ->
                val to = inputs.resolve(source.relativize(from).toString())
                // NOFOLLOW_LINKS copies a symbolic link as a link, not the file it points to.
                // Files.walk lists a directory before its entries, so the parent always exists.
                if (Files.isDirectory(from)) Files.createDirectories(to) else Files.copy(from, to, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES, java.nio.file.LinkOption.NOFOLLOW_LINKS)
            }
        }
        // The first command element, the wrapper script, is replaced by the java call it stands
        // for. The remaining elements pass through as Gradle arguments.
        val wrapper = listOf(
            "/opt/java/openjdk/bin/java", "-Xmx1024m", "-XX:ActiveProcessorCount=2", "-Djava.io.tmpdir=/work/temporary", "-Duser.home=/work/temporary",
            "-cp", "/inputs/gradle/wrapper/gradle-wrapper.jar", "org.gradle.wrapper.GradleWrapperMain", "-p", "/inputs",
        ) + command.drop(1)
        val container = DeliveryIsolatedExecutor.containerCommand(store.root, isolation, run.id, key, wrapper, TEST_TIMEOUT_MILLISECONDS)
        val stdout = execution.resolve("stdout.txt")
        val stderr = execution.resolve("stderr.txt")
        val process = ProcessBuilder(container).redirectOutput(stdout.toFile()).redirectError(stderr.toFile()).start()
        // The host waits the test timeout plus 30 s. If the wait runs out, the process is killed
        // and 124 is reported, the status the timeout command uses.
        val exit = if (process.waitFor(TEST_TIMEOUT_MILLISECONDS + 30_000, java.util.concurrent.TimeUnit.MILLISECONDS)) process.exitValue()
            else { process.destroyForcibly(); 124 }
        // Only the last 20,000 characters of each stream are kept.
        val output = ToolOutputDto(exit, Files.readString(stdout).takeLast(OUTPUT_CHARS), Files.readString(stderr).takeLast(OUTPUT_CHARS))
        return DeliveryConfinedTestResult(command, listOf(container), listOf(output), junitSummary(inputs), exit)
    }

    /** What the JUnit XML reports (`TEST-*.xml`) under [directory] say ran, passed, failed and was skipped. */
    private fun junitSummary(directory: Path): DeliveryExecutedTestSummary {
        // A report that declares a DOCTYPE fails to parse, and the whole summary throws.
        val factory = javax.xml.parsers.DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        val cases = Files.walk(directory).use { files ->
            files.filter { it.fileName.toString().let { name -> name.startsWith("TEST-") && name.endsWith(".xml") } }.toList()
        }.flatMap { report ->
            val nodes = factory.newDocumentBuilder().parse(report.toFile()).getElementsByTagName("testcase")
            (0 until nodes.length).map { nodes.item(it) as org.w3c.dom.Element }
        }
        fun Collection<org.w3c.dom.Element>.having(tag: String) = filter { it.getElementsByTagName(tag).length > 0 }
        // E.g. classname "a.BTest" and name "works()" give "a.BTest#works".
        fun Collection<org.w3c.dom.Element>.names() = map { it.getAttribute("classname") + "#" + it.getAttribute("name").removeSuffix("()") }
        val failed = cases.having("failure")
        val errors = cases.having("error")
        val skipped = cases.having("skipped")
        // Passed is every case with no failure, error or skipped marker. E.g. 10 cases with 1
        // failure, 1 error and 2 skipped give 10 total, 8 executed and 6 passed.
        val passed = cases - (failed + errors + skipped).toSet()
        return DeliveryExecutedTestSummary(
            cases.size.toLong(), (cases.size - skipped.size).toLong(), passed.size.toLong(), failed.size.toLong(), skipped.size.toLong(), 0,
            errors.size.toLong(), passed.names(), (failed + errors).names(),
        )
    }

    private fun importRunningHost(run: DeliveryRun) {
        // When running from a class directory this is not a regular .jar file, and the gate below
        // refuses it.
        val jar = Path.of(DeliveryTestSandbox::class.java.protectionDomain.codeSource.location.toURI())
        if (!Files.isRegularFile(jar) || !jar.fileName.toString().endsWith(".jar")) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "The delivery test platform is imported only from a packaged host JAR; this host runs from $jar")
        }
        // A sibling of the JAR's directory, e.g. /opt/host/lib/host.jar gives
        // /opt/host/delivery-platform.
        val bundle = jar.toAbsolutePath().parent.resolveSibling("delivery-platform")
        if (Files.isRegularFile(bundle.resolve("manifest.json"))) return freezeBundledPlatform(run, bundle, jar)
        val path = jar.toRealPath().toString()
        freeze(run, DeliveryTestPlatform(
            schemaVersion = 2, javaHome = runningJavaHome(), definitionAndGeneratorJars = emptyList(),
            annotationJars = emptyList(), runtimeJars = listOf(path), agentJar = "", mainArtifact = path,
            artifacts = mapOf(path to Files.readAllBytes(jar).deliveryHash()),
            sourceRoots = listOfNotNull(configuration.platformRepositoryPath),
        ))
    }

    /** Stores [platform] once; a replay must record exactly the same identity. */
    private fun freeze(run: DeliveryRun, platform: DeliveryTestPlatform) {
        val text = deliveryJson.encodeToString(DeliveryTestPlatform.serializer(), platform)
        val ref = platformRelative(run)
        if (store.artifactExists(ref)) {
            // The serialized text is compared, so any difference in the encoded platform counts as
            // a change. An identical replay stores nothing.
            require(store.readArtifact(ref) == text) { "Immutable platform identity changed on replay" }
            return
        }
        store.saveArtifact(ref, text)
    }

    // The real path, so a symlinked JDK location compares equal to its target.
    private fun runningJavaHome(): String = Path.of(System.getProperty("java.home")).toRealPath().toString()

    companion object {
        /** Where the operator stores this root's [DeliveryIsolationConfiguration]. */
        const val ISOLATION_REF = "Artifacts/Isolation/runtime.json"
        // 15 minutes.
        const val TEST_TIMEOUT_MILLISECONDS = 900_000L
        private const val OUTPUT_CHARS = 20_000
    }
}

/**
 * The isolated container runtime generated code runs in: the exact client binary (by hash), its
 * socket, and an image pinned by digest, so nothing about the runtime can change under a run.
 */
@Serializable
data class DeliveryIsolationConfiguration(
    val schemaVersion: Int,
    val runtimeExecutablePath: String,
    val runtimeExecutableHash: String,
    val socketPath: String,
    val image: String,
    val containerApiVersion: Int,
) {
    init {
        // These checks also run when a stored configuration is decoded, so an invalid file fails
        // on read.
        require(schemaVersion == 1) { "Unknown isolation configuration version $schemaVersion" }
        require(runtimeExecutablePath.startsWith("/") && socketPath.startsWith("/")) { "The container runtime and its socket must be absolute paths" }
        require(SHA256.matches(runtimeExecutableHash)) { "The container runtime must be pinned by its SHA-256" }
        require(PINNED_IMAGE.matches(image)) { "The container image must be pinned by digest: $image" }
        require(containerApiVersion > 0) { "The container API version must be positive" }
    }

    companion object {
        /**
         * Lowercase name plus a 64-hex digest, e.g. "repo/jdk@sha256:<64 hex>". A tag alone is
         * rejected.
         */
        private val PINNED_IMAGE = Regex("[a-z0-9][a-z0-9._/-]*@sha256:[0-9a-f]{64}")
    }
}

/**
 * How generated code is run in the isolated container runtime, and how a retained history of
 * those executions is checked. Each execution has a key; its records are, in order, the ownership
 * of the container, the start, the receipt, the host's end, the reclaim of its inputs and the
 * cleanup observation that the container is gone.
 */
object DeliveryIsolatedExecutor {
    /** The class the admission probe runs: it proves it cannot see the host's processes. */
    const val PROBE_MAIN = "app.host.delivery.DeliveryProcessIsolationProbe"
    const val PROBE_OUTPUT = "OWNED_PROCESS_CANARY_ISOLATED"
    const val PROBE_TIMEOUT_MILLISECONDS = 15_000L
    private val PHASES = listOf("ownership", "execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation")
    /**
     * The phase is whatever lies between "container-" and the final 32 hex characters, e.g.
     * "container-execution-start-<key>.json" gives phase "execution-start".
     */
    private val RECORD = Regex("container-(.+)-([0-9a-f]{32})\\.json")

    @Serializable
    data class DeliveryIsolatedOwnership(
        val schemaVersion: Int,
        val configuration: DeliveryIsolationConfiguration,
        val runIdentity: String,
        val executionKey: String,
        val processHandle: Long,
        val observedAt: String,
    )

    @Serializable
    data class DeliveryIsolatedExecutionStart(val configuration: DeliveryIsolationConfiguration, val command: List<String>, val observedAt: String)

    @Serializable
    data class DeliveryIsolatedExecutionReceipt(
        val configuration: DeliveryIsolationConfiguration,
        val command: List<String>,
        val output: ToolOutputDto,
        val observedAt: String,
    )

    /**
     * The container command of one execution: no network, read-only root, no capabilities, an
     * unprivileged user, bounded memory, processes and temporary space, the execution's inputs
     * mounted read-only, and labels binding it to the run and the key.
     */
    fun containerCommand(
        root: Path,
        configuration: DeliveryIsolationConfiguration,
        runIdentity: String,
        executionKey: String,
        javaArguments: List<String>,
        timeoutMilliseconds: Long,
    ): List<String> {
        // 32 lowercase hex characters, so the key cannot add path separators to the mount path or
        // the container name.
        require(KEY.matches(executionKey)) { "An execution key is 32 hexadecimal characters" }
        // Must match the Isolation/<run>/<key>/inputs layout runConfined copies into; if either
        // changes, the container mounts a different directory.
        val inputs = root.toAbsolutePath().normalize().resolve("Isolation/$runIdentity/$executionKey/inputs")
        return listOf(
            configuration.runtimeExecutablePath, "--host", "unix://${configuration.socketPath}", "run",
            "--name", "colter-delivery-$executionKey", "--label", "colter.delivery.run=$runIdentity",
            "--label", "colter.delivery.key=$executionKey", "--network=none", "--read-only", "--cap-drop=ALL",
            "--security-opt=no-new-privileges", "--user=65534:65534", "--pids-limit=128", "--memory=1536m", "--cpus=2",
            "--tmpfs=/work/temporary:rw,size=64m", "--mount", "type=bind,source=$inputs,target=/inputs,readonly",
            "--stop-timeout=${(timeoutMilliseconds + 999) / 1000}", configuration.image,
        ) + javaArguments
    }

    /**
     * Accepts a retained history only when every execution in it is a complete, successful
     * admission probe of this run, on this configuration and with this platform's driver, whose
     * whole lifecycle ended before generation started at [generationStartedAt]: no other kind of
     * execution (a compiler, generated tests) and no interrupted one. Nothing is written.
     */
    fun requirePreGenerationOnly(
        root: Path,
        run: DeliveryRun,
        platform: DeliveryTestPlatform,
        configuration: DeliveryIsolationConfiguration,
        generationStartedAt: Instant,
        artifacts: Map<String, String>,
    ) {
        // Only names starting "container-" are checked. With none, the loop below has nothing to
        // reject and the history is accepted.
        val records = artifacts.keys.filter { it.startsWith("container-") }.map { name ->
            val match = requireNotNull(RECORD.matchEntire(name)) { "Unknown isolation record $name" }
            require(match.groupValues[1] in PHASES) { "Isolation record $name is not part of a completed probe" }
            match.groupValues[2] to match.groupValues[1]
        }
        records.groupBy({ it.first }, { it.second }).forEach { (key, phases) ->
            require(phases.toSet() == PHASES.toSet()) { "Isolation history of $key is incomplete: ${PHASES - phases.toSet()}" }
            fun text(phase: String) = artifacts.getValue("container-$phase-$key.json")
            val ownership = deliveryJson.decodeFromString(DeliveryIsolatedOwnership.serializer(), text("ownership"))
            val start = deliveryJson.decodeFromString(DeliveryIsolatedExecutionStart.serializer(), text("execution-start"))
            val receipt = deliveryJson.decodeFromString(DeliveryIsolatedExecutionReceipt.serializer(), text("execution"))
            val ended = deliveryJson.decodeFromString<Map<String, String>>(text("host-execution-ended"))
            val reclaimed = deliveryJson.decodeFromString<Map<String, String>>(text("job-reclaimed"))
            val cleanup = deliveryJson.decodeFromString(ToolOutputDto.serializer(), text("cleanup-observation"))
            require(ownership.schemaVersion == 1 && ownership.runIdentity == run.id && ownership.executionKey == key) { "Probe ownership of $key names another execution" }
            require(listOf(ownership.configuration, start.configuration, receipt.configuration).all { it == configuration }) { "Probe $key ran on another isolation configuration" }
            // The expected probe is rebuilt from the receipt's own last argument, so only the
            // parent process id may vary; every other argument must match exactly.
            require(start.command == receipt.command && receipt.command == probeCommand(root, run, platform, configuration, key, receipt.command)) {
                "Execution $key is not the admission probe of this run and platform"
            }
            require(receipt.output.exitCode == 0 && receipt.output.stdout?.trim() == PROBE_OUTPUT && receipt.output.stderr.isNullOrEmpty()) { "Probe $key did not prove isolation" }
            require(ended["disposition"] == "HOST_EXECUTION_ENDED" && reclaimed["disposition"] == "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED") { "Probe $key was not ended and reclaimed" }
            // A successful cleanup is a failing lookup: a nonzero exit, no stdout, and exactly the
            // runtime's "No such container" message.
            require(cleanup.exitCode != 0 && cleanup.stdout.isNullOrEmpty() && cleanup.stderr?.trim() == "No such container: colter-delivery-$key") { "Probe container $key was not observed gone" }
            // Ownership is bound to the physical execution it claims, not to when the mission started.
            val times = listOf(ownership.observedAt, start.observedAt, receipt.observedAt, ended.getValue("observedAt"), reclaimed.getValue("observedAt")).map(Instant::parse)
            require(times.zipWithNext().all { (before, after) -> !after.isBefore(before) }) { "Probe $key lifecycle is out of order" }
            // The last instant is the reclaim, and it must be strictly earlier than the generation
            // start.
            require(times.last().isBefore(generationStartedAt)) { "Probe $key did not finish before generation started" }
        }
    }

    /** The exact probe command [command] must be: this platform's driver, one parent process id. */
    private fun probeCommand(root: Path, run: DeliveryRun, platform: DeliveryTestPlatform, configuration: DeliveryIsolationConfiguration, key: String, command: List<String>): List<String> {
        // The driver jar is addressed by the main artifact's hash, e.g. /inputs/<hash>-driver.jar.
        val driver = requireNotNull(platform.artifacts[platform.mainArtifact]) { "The platform does not record its driver" }
        // The parent id is 1 to 10 digits with no leading zero. Anything else becomes "0", so the
        // receipt then matches only if it ends in "0".
        val parent = command.lastOrNull()?.takeIf { it.matches(Regex("[1-9][0-9]{0,9}")) } ?: "0"
        return containerCommand(root, configuration, run.id, key, listOf(
            "/opt/java/openjdk/bin/java", "-Xmx1024m", "-XX:ActiveProcessorCount=2", "-Djava.io.tmpdir=/work/temporary",
            "-Duser.home=/work/temporary", "-cp", "/inputs/$driver-driver.jar", PROBE_MAIN, parent,
        ), PROBE_TIMEOUT_MILLISECONDS)
    }

    private val KEY = Regex("[0-9a-f]{32}")
}
