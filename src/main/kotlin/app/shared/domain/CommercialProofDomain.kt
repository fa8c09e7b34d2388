package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Where a commercial proof gate stands. PROVEN and REVOKED are decisions (a proof, or its explicit
 * withdrawal); the others are working states that record progress and prove nothing.
 */
@Serializable
enum class CommercialProofStatus { NOT_STARTED, IN_PROGRESS, BLOCKED, PARTIAL, PROVEN, REVOKED }

/** What one gate claims, which gates must be proven first, and the evidence it asks for. */
@Serializable
data class CommercialProofDefinition(
    val gateId: String,
    val description: String,
    val prerequisites: List<String>,
    val requiredEvidence: List<String>,
)

/**
 * The fourteen commercial proof gates, CP00 to CP13, in definition order: every prerequisite comes
 * before the gates that name it, so proving in this order never meets an unproven prerequisite.
 */
object CommercialProofDefinitions {
    /**
     * Order matters here. build walks this list and reads prerequisites from entries it has
     * already computed. A gate listed before its own prerequisite would always report that
     * prerequisite as unmet.
     */
    val ALL: List<CommercialProofDefinition> = listOf(
        CommercialProofDefinition(
            "CP00", "A customer Executive is provisioned, activated and fails closed on a real runtime",
            emptyList(), listOf("runtime provisioning trace", "activation evidence", "fail-closed denial evidence"),
        ),
        CommercialProofDefinition(
            "CP01", "An external design partner runs the product under a signed agreement",
            listOf("CP00"), listOf("external customer identity", "design partner agreement"),
        ),
        CommercialProofDefinition(
            "CP02", "An external customer has paid real money",
            listOf("CP01"), listOf("bank or payment provider receipt"),
        ),
        CommercialProofDefinition(
            "CP03", "A measured customer outcome against the recorded baseline",
            listOf("CP01"), listOf("baseline", "outcome measurement"),
        ),
        CommercialProofDefinition(
            "CP04", "A paying customer is retained past its first renewal window",
            listOf("CP02", "CP03"), listOf("renewal or continued payment after the window"),
        ),
        CommercialProofDefinition(
            "CP05", "Five external customers pay",
            listOf("CP02"), listOf("five payment receipts from distinct customers"),
        ),
        CommercialProofDefinition(
            "CP06", "The Executive beats a named comparator on a held-out benchmark",
            listOf("CP00"), listOf("comparator access", "sealed benchmark report"),
        ),
        CommercialProofDefinition(
            "CP07", "The benchmark result is reproduced on a second run",
            listOf("CP06"), listOf("second sealed benchmark report"),
        ),
        CommercialProofDefinition(
            "CP08", "A paying customer expands to a second Executive",
            listOf("CP02"), listOf("second entitlement paid"),
        ),
        CommercialProofDefinition(
            "CP09", "A prospect originates from a customer's use of the product",
            listOf("CP01"), listOf("prospect origin record"),
        ),
        CommercialProofDefinition(
            "CP10", "An originated prospect becomes a paying win",
            listOf("CP02", "CP09"), listOf("win contribution", "payment receipt"),
        ),
        CommercialProofDefinition(
            "CP11", "A paying customer is provisioned without hidden operator labour",
            listOf("CP02"), listOf("customer provisioning trace"),
        ),
        CommercialProofDefinition(
            "CP12", "Customer economics are positive on measured, not modelled, costs",
            listOf("CP02"), listOf("ROI ledger of measured costs and value"),
        ),
        CommercialProofDefinition(
            "CP13", "An autonomous workflow delivers customer value repeatedly without rescue",
            listOf("CP03"), listOf("workflow runs", "human dependency measurement"),
        ),
    )

    /**
     * Built once from ALL. A repeated gateId would keep only the last definition.
     */
    private val byId = ALL.associateBy { it.gateId }

    fun isDefined(gateId: String): Boolean = gateId in byId

    /**
     * Throws for an unknown id rather than returning null. Use isDefined to test first.
     */
    fun definition(gateId: String): CommercialProofDefinition =
        byId[gateId] ?: throw IllegalArgumentException("Unknown commercial proof gate $gateId")
}

/**
 * One gate's stored row. A PROVEN row without evidence is refused at construction, so storage can
 * never hold that contradiction; whether a PROVEN row actually counts is decided on every read by
 * [CommercialProofSummaryRenderer], which re-classifies the evidence and walks the prerequisites.
 * [scope] names the tenant or product boundary a row was recorded for; [createdAt] is the
 * ISO-8601 text of when the registry first wrote it.
 */
@Serializable
data class CommercialProofGate(
    val gateId: String,
    val description: String = "",
    val prerequisites: List<String> = emptyList(),
    val requiredEvidence: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val status: CommercialProofStatus,
    val confidence: Int = 0,
    val verifiedBy: String? = null,
    val verificationTime: Instant? = null,
    val revocationReason: String? = null,
    val scope: String? = null,
    val traceId: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Also runs when a row is deserialized. A stored row with an unknown gate, out-of-range
     * confidence, or PROVEN without evidence fails to load.
     */
    init {
        require(CommercialProofDefinitions.isDefined(gateId)) { "Unknown commercial proof gate $gateId" }
        require(confidence in 0..100) { "confidence must be within 0..100" }
        // Only the presence of evidence is checked here. Whether that evidence counts is judged by
        // CommercialProofSummaryRenderer.
        require(status != CommercialProofStatus.PROVEN || evidenceRefs.isNotEmpty()) {
            "A PROVEN gate must carry evidence"
        }
    }
}

/** What a reader is told about one gate: proven, or not. */
@Serializable
enum class CommercialProofSummaryStatus { PROVEN, NOT_PROVEN }

/**
 * One gate as the summary reports it. [storedStatus] is the row's own status (null when there is
 * no row) and [reason] says why a gate is not proven.
 */
@Serializable
data class CommercialProofSummaryEntry(
    val gateId: String,
    val status: CommercialProofSummaryStatus,
    val rowPresent: Boolean,
    val storedStatus: CommercialProofStatus?,
    val evidenceClass: EvidenceClass,
    val reason: String?,
)

/** What is commercially proven, gate by gate; the counts always add up to the defined gates. */
@Serializable
data class CommercialProofSummary(
    val scope: String,
    val generatedAt: Instant,
    val gates: List<CommercialProofSummaryEntry>,
    val provenCount: Int,
    val notProvenCount: Int,
    val allDefinedGatesPresent: Boolean,
)

/**
 * Builds and renders the proof summary from stored rows, trusting no stored status on its own: a
 * gate is PROVEN only when its row says PROVEN, is not revoked, carries only external runtime
 * evidence and every prerequisite is itself PROVEN by the same rule. The same [classifyEvidence]
 * serves the registry's prove guard, so the two never disagree.
 */
object CommercialProofSummaryRenderer {
    /**
     * These prefixes include the colon, unlike the isNonExternalEvidenceRef list. A bare
     * "synthetic" or "shadow-run" therefore falls through to NONE here.
     */
    private val synthetic = listOf("synthetic:", "fixture:", "simulated:", "shadow:")
    private val controlled = listOf("controlled-runtime:", "customer-zero:", "self-review:", "self-compile:")

    /** The class of one reference; blank, unprefixed and sentinel references (unverified, stale, ...) are NONE. */
    fun classifyRef(reference: String): EvidenceClass {
        // Case and padding are ignored, as in isNonExternalEvidenceRef.
        val ref = reference.trim().lowercase()
        return when {
            // Checked first, and it needs text after the prefix, so "evidence:" alone classifies
            // as NONE.
            ref.startsWith("evidence:") && ref.length > "evidence:".length -> EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME
            synthetic.any(ref::startsWith) -> EvidenceClass.EVIDENCE_SYNTHETIC
            ref.startsWith("test:") -> EvidenceClass.EVIDENCE_TEST
            controlled.any(ref::startsWith) -> EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME
            else -> EvidenceClass.EVIDENCE_NONE
        }
    }

    /** The weakest class among [references] ([EvidenceClass] is ordered weakest first); an empty list is NONE. */
    fun classifyEvidence(references: List<String>): EvidenceClass =
        references.map(::classifyRef).minOrNull() ?: EvidenceClass.EVIDENCE_NONE

    /**
     * Returns one entry per defined gate, in definition order. Rows are matched by gateId, and if
     * two rows share a gateId the last one wins.
     */
    fun build(rows: List<CommercialProofGate>, scope: String, now: Instant): CommercialProofSummary {
        val byId = rows.associateBy { it.gateId }
        val entries = LinkedHashMap<String, CommercialProofSummaryEntry>()
        for (definition in CommercialProofDefinitions.ALL) {
            val row = byId[definition.gateId]
            // A missing row classifies as NONE through the empty list.
            val evidenceClass = classifyEvidence(row?.evidenceRefs.orEmpty())
            // entries only holds gates earlier in ALL. This check relies on every prerequisite
            // being listed before the gates that name it.
            val unmet = definition.prerequisites.filter { entries[it]?.status != CommercialProofSummaryStatus.PROVEN }
            // The first failing check gives the reason. A revoked PROVEN row reports the
            // revocation even if its evidence is also weak.
            val reason = when {
                row == null -> "no registry row"
                row.status != CommercialProofStatus.PROVEN -> "stored status ${row.status}"
                row.revocationReason != null -> "revoked: ${row.revocationReason}"
                // One weak reference sinks the gate, because the weakest class wins.
                // ["evidence:a", "test:b"] is not external runtime.
                evidenceClass != EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME -> "evidence is $evidenceClass"
                unmet.isNotEmpty() -> "prerequisites not proven: ${unmet.joinToString(",")}"
                else -> null
            }
            entries[definition.gateId] = CommercialProofSummaryEntry(
                gateId = definition.gateId,
                status = if (reason == null) CommercialProofSummaryStatus.PROVEN else CommercialProofSummaryStatus.NOT_PROVEN,
                rowPresent = row != null,
                storedStatus = row?.status,
                evidenceClass = evidenceClass,
                reason = reason,
            )
        }
        // provenCount + notProvenCount always equals the 14 defined gates, whatever rows were
        // passed in.
        val gates = entries.values.toList()
        val proven = gates.count { it.status == CommercialProofSummaryStatus.PROVEN }
        return CommercialProofSummary(
            scope = scope, generatedAt = now, gates = gates, provenCount = proven,
            notProvenCount = gates.size - proven, allDefinedGatesPresent = gates.all { it.rowPresent },
        )
    }

    /** One line per gate, `<gateId>: commercialFlag=...`, so no grouped line can hide a NOT_PROVEN gate. */
    fun render(summary: CommercialProofSummary): String = buildString {
        appendLine("Commercial proof summary (${summary.scope}) at ${summary.generatedAt}")
        appendLine("proven=${summary.provenCount} notProven=${summary.notProvenCount}")
        for (entry in summary.gates) {
            // Every gate gets its own line with its flag, so a NOT_PROVEN gate is never folded
            // into a total.
            append("${entry.gateId}: commercialFlag=${entry.status.name}")
            // A gate without a row prints stored=MISSING rather than a status.
            append(" stored=${entry.storedStatus ?: "MISSING"} evidence=${entry.evidenceClass.name}")
            entry.reason?.let { append(" reason=$it") }
            appendLine()
        }
    }
}
