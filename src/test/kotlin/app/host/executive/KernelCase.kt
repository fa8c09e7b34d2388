/*
 * Test-case record that holds a formula, its stated value and its input items.
 */
package app.host.executive

/**
 * Fields left unset default to an accepted DIFFERENCE case at scale 2, with no rate entries,
 * codes, currency or expected result.
 */
data class KernelCase(
    val formula: String,
    val resultUnit: String,
    val stated: String,
    val inputs: List<KernelItem>,
    val resultCurrency: String? = null,
    val scale: Int = 2,
    val kind: String = "DIFFERENCE",
    val fx: List<KernelFx> = listOf(),
    val id: String = "probe",
    val category: String = "explicit",
    val accept: Boolean = true,
    val result: String? = null,
    val codes: List<String> = listOf(),
)
