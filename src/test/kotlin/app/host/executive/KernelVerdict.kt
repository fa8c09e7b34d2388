/*
 * Carries the probe outcome: acceptance flag, computed result and calculation issue codes.
 */
package app.host.executive

data class KernelVerdict(
    val accepted: Boolean,
    val result: String?,
    val codes: List<String>,
)
