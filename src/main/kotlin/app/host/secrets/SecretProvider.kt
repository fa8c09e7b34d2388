package app.host.secrets

import java.io.File

/**
 * A source of one secret, named by [secretRef]. Absent means absent: [readSecret] gives null,
 * never empty bytes, so callers fail closed.
 */
interface SecretProvider {
    val secretRef: String
    fun isPresent(): Boolean
    fun readSecret(): ByteArray?
    /** Where the secret would come from, safe to log: never the value itself. */
    fun redactedLocation(): String
}

/** Reads a secret from the environment variable [envVarName], else from [fileName] in [secretsDir]. */
class EnvOrFileSecretProvider(
    private val secretsDir: File,
    override val secretRef: String,
    private val envVarName: String,
    private val fileName: String,
) : SecretProvider {
    private val file get() = File(secretsDir, fileName)

    /**
     * Presence reads the secret itself, so it uses the same empty-means-absent rule as reading.
     */
    override fun isPresent(): Boolean = readSecret() != null

    /**
     * The environment variable wins. An empty variable falls through to the file, and a missing or
     * empty file gives null.
     */
    override fun readSecret(): ByteArray? =
        System.getenv(envVarName)?.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
            ?: file.takeIf { it.isFile }?.readBytes()?.takeIf { it.isNotEmpty() }

    /**
     * Names the variable and path only; the content is never read here.
     */
    override fun redactedLocation(): String = "env:$envVarName or file:${file.absolutePath}"
}

/** A fixed secret held in memory, for tests and wiring without a secret store. */
class InMemorySecretProvider(
    override val secretRef: String,
    private val secretBytes: ByteArray?,
) : SecretProvider {
    override fun isPresent(): Boolean = secretBytes != null
    /**
     * A copy is returned, so a caller wiping or changing the array leaves the held secret intact.
     */
    override fun readSecret(): ByteArray? = secretBytes?.copyOf()
    override fun redactedLocation(): String = "memory:$secretRef"
}
