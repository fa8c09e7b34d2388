package app.host.executive.benchmark

/**
 * A structural summary of the held-out corpus. [loaded]=false means the loader did not
 * load the file; the counts are then unknown rather than actually zero.
 */
data class HoldoutStructureReport(
    val fileName: String,
    val executiveId: String?,
    val sha256: String,
    val bytes: Int,
    val commitment: HoldoutCommitmentState,
    val loaded: Boolean,
    val undecodablePath: String?,
    val split: String?,
    val reviewStatus: String?,
    val scenarios: Int,
    val perCategory: Map<String, Int>,
    val gates: Map<String, Int>,
    val difficulties: Map<String, Int>,
    val scenariosWithCalculations: Int,
    val fewestTraps: Int,
    val fewestTrapsOnHard: Int?,
    val loaderFindings: List<String>,
    val overlapFindings: List<String>,
    val neutralTextTrapHits: List<String>,
)
