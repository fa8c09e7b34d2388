package app.host.delivery

import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable

class DeliverySandboxBoundaryTest {


    /**
     * Holds its own platform alongside probe.platform, so the two can differ.
     */
    private data class FailedCompilerHistory(
        val probe: TrustedProbeHistory,
        val platform: DeliveryTestPlatform,
        val directory: Path,
        val compiler: List<String>,
        val result: DeliveryConfinedTestResult,
        val artifacts: Map<String, String>
    )


    /**
     * Each stage wraps the previous one, so an execution history reaches the compiler and probe
     * data through nested fields; artifacts are kept per stage, not merged.
     */
    private data class FailedExecutionHistory(
        val compiler: FailedCompilerHistory,
        val invocations: List<DeliveryRetainedInvocation>,
        val artifacts: Map<String, String>
    )

    /**
     * Serializable, so key and parentPid can be encoded and decoded as one record.
     */
    @Serializable
    private data class RecoveryOwnershipView(val key: String, val parentPid: Long)

}
