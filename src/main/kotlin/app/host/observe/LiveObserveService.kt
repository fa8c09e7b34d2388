/*
 * Runs Observe cycles: a cycle is reserved under a key, filled with evidence from the source, and
 * then closed as COMPLETED, DEGRADED or FAILED. run() claims a lease through acquire(), and
 * complete() builds the snapshot from the source, production and company metrics. Each lens then
 * sets its executive to advise-only, keeps its objective and writes its output. Every action class
 * is refused, and the whole cycle is stored as one brain note. Reads go through readBack() and
 * refresh(), which recompute freshness against the clock, so stored records only ever lose
 * confidence as they age.
 */
package app.host.observe

import app.host.executive.KnowledgeGovernanceService
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.LiveObserveRepository
import app.shared.domain.BrainAssertion
import app.shared.domain.BrainAssertionKind
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.FreshnessState
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.KnowledgeNote
import app.shared.domain.LiveObserveCycle
import app.shared.domain.LiveObserveSnapshot
import app.shared.domain.ObjectiveStatus
import app.shared.domain.ObserveActionClass
import app.shared.domain.ObserveActionDenial
import app.shared.domain.ObserveCycleStatus
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ObserveExecutiveOutput
import app.shared.domain.ObserveMetric
import app.shared.domain.ObserveMetricStatus
import app.shared.domain.ObserveStatement
import java.security.MessageDigest
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Runs one Observe cycle for the tenant whose Nettstay company [source] reads: collects the
 * allow-listed evidence, turns it into one labelled snapshot, lets the nine executive lenses read
 * it in ADVISE mode, refuses every consequential action before any outward call, and keeps the
 * snapshot as a company brain note. Nothing in a cycle acts on Nettstay.
 *
 * Unknown stays unknown: a failed or unreferenced read gives a null value, never a zero. Freshness
 * and confidence are recalculated whenever a cycle or snapshot is read.
 */
class LiveObserveService(
    private val source: NettstayObserveSource,
    private val observeRepository: LiveObserveRepository,
    private val modeRepository: ExecutiveOperatingModeRepository,
    private val executiveRepository: ExecutiveRepository,
    private val knowledgeGovernanceService: KnowledgeGovernanceService,
    private val productionEvidence: NettstayProductionEvidence = NettstayProductionEvidence(),
    private val clock: () -> Instant = { Clock.System.now() },
    /** The tenant whose company [source] observes; no other tenant's cycle can read it. */
    private val tenantId: String,
) {
    /**
     * Runs a cycle, or returns the finished one stored under [idempotencyKey]. A failed cycle (or
     * one whose lease ran out) is reclaimed under the same key; a running one is refused.
     */
    suspend fun run(tenantId: String, principalId: String, idempotencyKey: String? = null): LiveObserveCycle {
        // The service is built for one tenant, so a caller naming any other tenant fails here
        // before anything is reserved or read.
        require(tenantId == this.tenantId) { "This Nettstay source belongs to another tenant" }
        // Without a key, every call gets a new random key, so it runs a new cycle. With a key,
        // repeated calls map to the same cycle.
        val key = idempotencyKey ?: UUID.randomUUID().toString()
        // The cycle id is the first 24 hex characters of SHA-256 over tenant, newline and key. The
        // same tenant and key therefore always give the same cycle and snapshot ids, which is what
        // makes a repeated run find its earlier cycle.
        val id = digest("$tenantId\n$key").take(24)
        // The correlation id adds the start time in epoch milliseconds, so a reclaimed cycle keeps
        // its id but gets a new correlation id for each attempt.
        val now = clock()
        val lease = acquire(
            LiveObserveCycle(
                cycleId = "observe-cycle-$id",
                tenantId = tenantId,
                snapshotId = "observe-snapshot-$id",
                status = ObserveCycleStatus.RUNNING,
                startedAt = now,
                correlationId = "observe-$id-${now.toEpochMilliseconds()}",
                principalId = principalId,
            ),
        )
        // acquire hands back a non-RUNNING cycle only when it is already COMPLETED or DEGRADED.
        // That finished cycle is returned unchanged, apart from freshness, and no collection
        // happens.
        if (lease.status != ObserveCycleStatus.RUNNING) return readBack(lease)
        // The source is read with the lease's correlation id, so the bundle can be tied to this
        // attempt.
        val completed = try {
            complete(lease, source.collect(lease.correlationId))
        } catch (failure: Throwable) {
            // Before rethrowing, the lease is marked FAILED with a completion time. A later run
            // with the same key can then reclaim it at once, without waiting out the lease.
            observeRepository.claimCycle(lease, lease.copy(status = ObserveCycleStatus.FAILED, completedAt = clock()))
            throw failure
        }
        // A false return from claimCycle means the stored cycle no longer matches this lease, for
        // example because another run reclaimed it after the lease ran out. That is reported as a
        // takeover instead of being overwritten.
        check(observeRepository.claimCycle(lease, completed)) { "The Observe cycle ${lease.cycleId} was taken over" }
        return readBack(completed)
    }

    /** The tenant's newest cycle, with freshness as of now. */
    fun latest(tenantId: String): LiveObserveCycle? = observeRepository.latestCycle(tenantId)?.let(::readBack)

    // The newest snapshot is a history read with a limit of one, so it gets the same freshness
    // refresh as the full history.
    fun latestSnapshot(tenantId: String): LiveObserveSnapshot? = snapshotHistory(tenantId, 1).firstOrNull()

    // Snapshots are loaded by both id and tenant, so a cycle record can only lead to its own
    // tenant's snapshot.
    fun snapshotFor(cycle: LiveObserveCycle): LiveObserveSnapshot? =
        observeRepository.loadSnapshot(cycle.snapshotId, cycle.tenantId)?.let { refresh(it, clock()) }

    /** The tenant's snapshots, newest first, at most [limit]. */
    fun snapshotHistory(tenantId: String, limit: Int = 20): List<LiveObserveSnapshot> {
        // One clock reading serves the whole list, so every snapshot in a history is judged
        // against the same instant.
        val now = clock()
        // The limit is clamped: 0 or a negative number gives 1, and 500 gives 200.
        return observeRepository.snapshotHistory(tenantId, limit.coerceIn(1, MAX_HISTORY)).map { refresh(it, now) }
    }

    /** The reserved cycle (RUNNING) to work on, or a finished one to hand back as it is. */
    private fun acquire(fresh: LiveObserveCycle): LiveObserveCycle {
        // When reserveCycle returns true, the fresh RUNNING record is this run's lease. When it
        // returns false, a cycle with this id already exists and its state decides what happens.
        if (observeRepository.reserveCycle(fresh)) return fresh
        // A false reserve followed by no stored cycle is treated as an inconsistency and fails.
        val existing = checkNotNull(observeRepository.loadCycle(fresh.cycleId, fresh.tenantId)) { "Observe cycle vanished" }
        return when (existing.status) {
            // Finished cycles, whether healthy or degraded, are never rerun under the same key.
            ObserveCycleStatus.COMPLETED, ObserveCycleStatus.DEGRADED -> existing
            ObserveCycleStatus.RUNNING, ObserveCycleStatus.FAILED -> {
                // A RUNNING cycle can be taken over only once its lease has expired. For example,
                // one started at 12:00 is refused at 12:04 but reclaimed at 12:05 or later. A
                // FAILED cycle can always be taken over.
                check(existing.status == ObserveCycleStatus.FAILED || fresh.startedAt - existing.startedAt >= LEASE) {
                    "Observe cycle ${existing.cycleId} is already running"
                }
                // The reclaimed lease keeps the cycle and snapshot ids. It takes the new start
                // time, correlation id and principal, and clears any earlier completion time.
                val claimed = existing.copy(
                    status = ObserveCycleStatus.RUNNING,
                    startedAt = fresh.startedAt,
                    completedAt = null,
                    correlationId = fresh.correlationId,
                    principalId = fresh.principalId,
                )
                // The existing record is passed as the expected state. A false return means
                // another run claimed the cycle first, and this run stops.
                check(observeRepository.claimCycle(existing, claimed)) { "Observe cycle ${existing.cycleId} was claimed by another run" }
                claimed
            }
        }
    }

    // complete() writes the snapshot, the executive modes, the objectives and the brain note. It
    // returns the finished cycle, which run() then claims over the lease.
    private fun complete(lease: LiveObserveCycle, bundle: NettstaySourceBundle): LiveObserveCycle {
        val now = clock()
        // The company observation is used only when its read succeeded. A failed read leaves it
        // null, so the company figures stay absent instead of being zeroed.
        val company = bundle.results[NettstayEndpoint.COMPANY_OBSERVATION]?.takeIf { it.succeeded }?.data
        // A company payload that decodes and validates as the authoritative observation takes
        // precedence over the metrics-envelope reading.
        val authoritative = company?.let(::authoritativeObservation)
        // The envelope is parsed only when the authoritative decode failed. A payload therefore
        // never contributes both company facts and company metrics.
        val companyEnvelope = if (authoritative == null) company?.let { companyMetrics(it, lease.snapshotId) } else null
        // The order of the metrics is source, then production, then company. Lenses and the note
        // read them in this order.
        val metrics = sourceMetrics(bundle, now) + productionMetrics(now) + companyEnvelope?.metrics.orEmpty()
        val snapshot = LiveObserveSnapshot(
            snapshotId = lease.snapshotId,
            tenantId = lease.tenantId,
            cycleId = lease.cycleId,
            evidenceClass = companyEnvelope?.evidenceClass ?: if (authoritative != null) ObserveEvidenceLabel.LIVE else bundle.authenticatedEvidenceLabel,
            syntheticExcluded = companyEnvelope?.syntheticExcluded ?: false,
            observedAt = bundle.observedAt,
            correlationId = bundle.correlationId,
            metrics = metrics,
        )
        // The snapshot is saved before the lenses run, so the references the outputs and the note
        // carry point to a stored record.
        observeRepository.saveSnapshot(snapshot)
        // For each lens, the executive is first held to advise-only and its objective is
        // refreshed, and only then is its output built with the mode that resulted.
        val outputs = ObserveLenses.all.map { lens ->
            val mode = adviseOnly(lens.executiveId, lease, now)
            setObjective(lens, lease.tenantId, now)
            lensOutput(lens, snapshot, authoritative, mode, now)
        }
        // There is one refusal per ObserveActionClass entry, made the same way for every cycle,
        // whatever the evidence says.
        val denials = ObserveActionClass.entries.map { deny(it, lease, now) }
        // The count covers every metric. For example, with 20 figures of which 4 have no value,
        // this reads "4 of 20 figures are still unknown".
        val coordinated = "Coordinated recommendation: build the activation and revenue measurement baseline first; " +
            "${metrics.count { it.value == null }} of ${metrics.size} figures are still unknown and no action is taken in Observe."
        // The note goes to knowledge governance before the cycle is returned or claimed as
        // finished.
        recordNote(snapshot, outputs, coordinated, now)
        // sourceMetrics always emits the health metric, so first() finds it. The cycle is
        // COMPLETED only when health is PROVEN, no endpoint failed and no metric is DEGRADED or
        // STALE. Otherwise it is DEGRADED.
        val healthy = metrics.first { it.metricId == HEALTH }.status == ObserveMetricStatus.PROVEN &&
            bundle.results.values.none { it.failure != null } &&
            metrics.none { it.status == ObserveMetricStatus.DEGRADED || it.status == ObserveMetricStatus.STALE }
        return lease.copy(
            status = if (healthy) ObserveCycleStatus.COMPLETED else ObserveCycleStatus.DEGRADED,
            completedAt = now,
            objective = ObserveLenses.SHARED_OBJECTIVE,
            coordinatedRecommendation = coordinated,
            executiveOutputs = outputs,
            denials = denials,
        )
    }

    // ---- Metrics -------------------------------------------------------------------------------

    private fun sourceMetrics(bundle: NettstaySourceBundle, now: Instant): List<ObserveMetric> {
        // Every source figure takes the label the authenticated read gave the bundle, not a label
        // of its own.
        val label = bundle.authenticatedEvidenceLabel
        val health = bundle.results[NettstayEndpoint.HEALTH]
        // Only a string "status" field in a JSON object counts. A number, a missing field or a
        // non-object body leaves the status null.
        val status = ((health?.data as? JsonObject)?.get("status") as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A missing result, a failed read or a missing status each give DEGRADED without a value.
        // A readable status is PROVEN while current and STALE once older than FRESH_FOR.
        val healthMetric = when {
            health == null || !health.succeeded ->
                metric(HEALTH, "API health", null, ObserveMetricStatus.DEGRADED, label, health?.sourceTime, now, "nettstay:/health")
            status == null ->
                metric(HEALTH, "API health", null, ObserveMetricStatus.DEGRADED, label, health.sourceTime, now, "nettstay:/health")
            else -> {
                // Freshness is judged on the health result's source time. A null source time is
                // UNKNOWN, not CURRENT, so such a status is recorded as STALE.
                val current = freshness(health.sourceTime, now) == FreshnessState.CURRENT
                val state = if (current) ObserveMetricStatus.PROVEN else ObserveMetricStatus.STALE
                metric(HEALTH, "API health", status, state, label, health.sourceTime, now, "nettstay:/health")
            }
        }
        // A successful identity read proves only that the session was authenticated. Its value is
        // the fixed "YES", dated by the retrieval time.
        val me = bundle.results[NettstayEndpoint.AUTH_ME]
        val authenticated = if (me?.succeeded == true) {
            metric(AUTH, "Authenticated read", "YES", ObserveMetricStatus.PROVEN, label, me.retrievedAt, now, "nettstay:/api/auth/me")
        } else {
            // A failed identity read is NOT_AVAILABLE with no date, so its freshness is UNKNOWN
            // and its confidence LOW.
            metric(AUTH, "Authenticated read", null, ObserveMetricStatus.NOT_AVAILABLE, label, null, now, "nettstay:/api/auth/me")
        }
        return listOf(
            healthMetric,
            authenticated,
            arrayMetric(bundle, NettstayEndpoint.PROPERTIES, "nettstay-synthetic-properties", "Synthetic properties", now) { it.size.toString() },
            arrayMetric(bundle, NettstayEndpoint.FINANCE_INCOME, "nettstay-synthetic-income-rows", "Synthetic income rows", now) { it.size.toString() },
            arrayMetric(bundle, NettstayEndpoint.FINANCE_INCOME, "nettstay-synthetic-income-total", "Synthetic income total", now, ::amountTotal),
            arrayMetric(bundle, NettstayEndpoint.FINANCE_EXPENSES, "nettstay-synthetic-expense-rows", "Synthetic expense rows", now) { it.size.toString() },
            arrayMetric(bundle, NettstayEndpoint.FINANCE_EXPENSES, "nettstay-synthetic-expense-total", "Synthetic expense total", now, ::amountTotal),
        )
    }

    /** A figure read from an array endpoint, labelled with what authentication proved about the account. */
    private fun arrayMetric(
        bundle: NettstaySourceBundle,
        endpoint: NettstayEndpoint,
        id: String,
        name: String,
        now: Instant,
        value: (JsonArray) -> String?,
    ): ObserveMetric {
        val result = bundle.results[endpoint]
        // The body must be a JSON array from a successful read. Anything else yields no figure.
        val items = result?.takeIf { it.succeeded }?.data as? JsonArray
        // The value function can itself return null, as amountTotal does for a row without a
        // numeric amount. That also makes the figure unavailable.
        val figure = items?.let(value)
        // A present but failed result and an unusable body both end here as NOT_AVAILABLE, and the
        // figure is never reported as zero.
        return if (result == null || figure == null) {
            // Unavailable figures carry no observed time, so metric() gives them UNKNOWN freshness
            // and LOW confidence.
            metric(id, name, null, ObserveMetricStatus.NOT_AVAILABLE, bundle.authenticatedEvidenceLabel, null, now, "nettstay:${endpoint.path}")
        } else {
            // The date is the time the source gives, falling back to the retrieval time when the
            // source gives none.
            metric(id, name, figure, ObserveMetricStatus.PROVEN, bundle.authenticatedEvidenceLabel, result.sourceTime ?: result.retrievedAt, now, "nettstay:${endpoint.path}")
        }
    }

    /** Sum of the rows' `amount` fields; unknown when any row lacks a numeric amount. */
    private fun amountTotal(rows: JsonArray): String? {
        // One row whose amount is missing, is a string or is not numeric ends the whole total with
        // null. For example, amounts 10 and "5" give no total.
        val amounts = rows.map { ((it as? JsonObject)?.get("amount") as? JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull ?: return null }
        // An empty array sums to 0.0, so an income list with no rows reports a total of "0".
        val total = amounts.sum()
        // Whole totals drop the decimal point and others keep it. For example, 10 plus 5 gives
        // "15", and 10 plus 2.5 gives "12.5".
        return if (total == Math.floor(total)) total.toLong().toString() else total.toString()
    }

    // Production evidence comes from the configured evidence object, not from the source bundle. A
    // figure is only LIVE when a reference backs it.
    private fun productionMetrics(now: Instant): List<ObserveMetric> {
        val evidence = productionEvidence
        // Both the runtime and the cost figure need a non-blank reference. Without one, they are
        // NOT_AVAILABLE even when a commit or a cost is set.
        val referenced = !evidence.gitReference.isNullOrBlank()
        // A referenced runtime figure also needs a non-blank commit. It is dated by the
        // reference's update time.
        val runtime = if (referenced && !evidence.gitCommit.isNullOrBlank()) {
            metric(RUNTIME, "Production runtime commit", evidence.gitCommit, ObserveMetricStatus.PROVEN, ObserveEvidenceLabel.LIVE, evidence.gitUpdatedAt, now, evidence.gitReference!!)
        } else {
            metric(RUNTIME, "Production runtime commit", null, ObserveMetricStatus.NOT_AVAILABLE, ObserveEvidenceLabel.UNPROVEN, null, now, "unreferenced")
        }
        // The cost figure uses the same reference as its source, and it is dated by the cost's
        // as-of time.
        val cost = if (referenced && evidence.azureMonthToDateCost != null) {
            metric(COST, "Azure month-to-date cost", evidence.azureMonthToDateCost, ObserveMetricStatus.PROVEN, ObserveEvidenceLabel.LIVE, evidence.azureCostAsOf, now, evidence.gitReference!!)
        } else {
            metric(COST, "Azure month-to-date cost", null, ObserveMetricStatus.NOT_AVAILABLE, ObserveEvidenceLabel.UNPROVEN, null, now, "unreferenced")
        }
        // The five proof figures all depend on one locks reference. A blank or missing reference
        // makes all of them unknown together.
        val locks = evidence.commercialTruthLocksReference?.takeIf { it.isNotBlank() }
        // With a reference, each flag becomes "YES" or "NO" and is PROVEN and LIVE, dated by the
        // locks observation time. Without one, the answer is unknown, not "NO".
        fun proof(id: String, name: String, proven: Boolean) = if (locks != null) {
            metric(id, name, if (proven) "YES" else "NO", ObserveMetricStatus.PROVEN, ObserveEvidenceLabel.LIVE, evidence.commercialTruthLocksObservedAt, now, locks)
        } else {
            metric(id, name, null, ObserveMetricStatus.NOT_AVAILABLE, ObserveEvidenceLabel.UNPROVEN, null, now, "unreferenced")
        }
        return listOf(
            runtime,
            cost,
            proof("nettstay-real-customer-proof", "Real customer proof", evidence.realCustomerProof),
            proof("nettstay-real-revenue-proof", "Real revenue proof", evidence.realRevenueProof),
            proof("nettstay-stripe-checkout-proof", "Stripe checkout proof", evidence.stripeCheckoutProof),
            proof("nettstay-nz-tax-proof", "NZ tax proof", evidence.nzTaxProof),
            proof("nettstay-paying-customer-db-suitability", "Paying-customer database suitability", evidence.payingCustomerDbSuitable),
        )
    }

    // CompanyMetrics carries the envelope's proven class and exclusion flag together with its
    // parsed metrics, for complete() to pick from.
    private class CompanyMetrics(val evidenceClass: ObserveEvidenceLabel, val syntheticExcluded: Boolean, val metrics: List<ObserveMetric>)

    /**
     * The company's own metrics envelope. The envelope is LIVE_PRODUCTION only when it says so,
     * excludes synthetic records and has no unclassified population; a metric whose value is not a
     * string (or null) is malformed and kept as DEGRADED without a value.
     */
    private fun companyMetrics(data: JsonElement, snapshotId: String): CompanyMetrics? {
        /**
         * A body that is not an object, or that has no "metrics" object, gives no envelope. The
         * snapshot then falls back to the bundle's label.
         */
        val root = data as? JsonObject ?: return null
        val metrics = root["metrics"] as? JsonObject ?: return null
        val now = clock()
        /**
         * A missing or unparseable generatedAt makes this null. Metrics that fall back to it are
         * then undated, with UNKNOWN freshness.
         */
        val generatedAt = instant(root["generatedAt"])
        /**
         * A body whose schemaVersion matches ONPOINT_SCHEMA is read by the "evidenceLabel"
         * convention. Any other body is read by the "evidenceClass" convention.
         */
        val onpoint = root.text("schemaVersion") == ONPOINT_SCHEMA
        /**
         * In the schema form, only the two listed labels are recognised. Every other value is
         * UNKNOWN.
         */
        val claimed = if (onpoint) {
            when (root.text("evidenceLabel")) {
                "live-production" -> ObserveEvidenceLabel.LIVE_PRODUCTION
                "synthetic" -> ObserveEvidenceLabel.SYNTHETIC
                else -> ObserveEvidenceLabel.UNKNOWN
            }
        } else {
            // In the other form, the class must match an ObserveEvidenceLabel name exactly,
            // including case, or it is UNKNOWN.
            label(root.text("evidenceClass"))
        }
        /**
         * In the schema form, synthetic exclusion follows from the live-production label itself.
         * In the other form it must be an explicit JSON true.
         */
        val syntheticExcluded = if (onpoint) claimed == ObserveEvidenceLabel.LIVE_PRODUCTION
        else (root["syntheticExcluded"] as? JsonPrimitive)?.booleanOrNull == true
        val unclassified = ((root["population"] as? JsonObject)?.get("unclassified") as? JsonObject)
        /**
         * Outside the schema form, the unclassified population must state the number 0 with state
         * "known". A missing block or a count of 1 fails the check.
         */
        val noUnclassified = onpoint || ((unclassified?.get("value") as? JsonPrimitive)?.longOrNull == 0L && unclassified.text("state") == "known")
        /**
         * An envelope claiming LIVE_PRODUCTION keeps that class only when synthetic records are
         * excluded and nothing is unclassified. Otherwise it drops to UNPROVEN. Other claims pass
         * through unchanged.
         */
        val envelopeClass = when {
            claimed == ObserveEvidenceLabel.LIVE_PRODUCTION && syntheticExcluded && noUnclassified -> ObserveEvidenceLabel.LIVE_PRODUCTION
            claimed == ObserveEvidenceLabel.LIVE_PRODUCTION -> ObserveEvidenceLabel.UNPROVEN
            else -> claimed
        }
        /**
         * Keys are split at lower-to-upper case changes and at underscores. For example,
         * "activeUsers" gets the id suffix "active-users" and the name "Company active users".
         */
        val list = metrics.entries.map { (key, raw) ->
            val id = "nettstay-company-" + key.replace(Regex("([a-z])([A-Z])"), "$1-$2").replace('_', '-').lowercase()
            val name = "Company " + key.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').lowercase()
            // Company metrics are referenced inside this snapshot instead of at an outside source.
            val ref = "$snapshotId#$id"
            when {
                // A bare JSON number is recorded as PROVEN with its text as the value, under the
                // envelope's class and dated by generatedAt.
                raw is JsonPrimitive && !raw.isString && raw.doubleOrNull != null ->
                    metric(id, name, raw.content, ObserveMetricStatus.PROVEN, envelopeClass, generatedAt, now, ref)
                // An object metric carries its value, status, evidence class and observedAt
                // separately.
                raw is JsonObject -> {
                    val value = raw["value"]
                    // A null or missing value is unknown. A string value is kept. Any other value,
                    // such as a number inside the object, makes the whole metric DEGRADED with an
                    // UNKNOWN label.
                    val text = when {
                        value == null || value is JsonNull -> null
                        value is JsonPrimitive && value.isString -> value.content
                        else -> return@map metric(id, name, null, ObserveMetricStatus.DEGRADED, ObserveEvidenceLabel.UNKNOWN, null, now, ref)
                    }
                    // Statuses that do not exactly match an ObserveMetricStatus name become
                    // UNKNOWN.
                    val status = raw.text("status")?.let { s -> ObserveMetricStatus.entries.firstOrNull { it.name == s } } ?: ObserveMetricStatus.UNKNOWN
                    // A metric's own class is used only under a LIVE_PRODUCTION envelope. A
                    // missing class still gives UNKNOWN. Under any other envelope the metric is
                    // UNPROVEN.
                    val metricClass = label(raw.text("evidenceClass")).takeIf { envelopeClass == ObserveEvidenceLabel.LIVE_PRODUCTION }
                        ?: ObserveEvidenceLabel.UNPROVEN
                    // A value counts as proven only when the status says PROVEN and a value is
                    // present.
                    val proven = status == ObserveMetricStatus.PROVEN && text != null
                    // A value with a status other than PROVEN is downgraded to UNKNOWN. A missing
                    // value keeps its stated status. The date falls back to generatedAt.
                    metric(id, name, text, if (proven || text == null) status else ObserveMetricStatus.UNKNOWN, metricClass, instant(raw["observedAt"]) ?: generatedAt, now, ref)
                }
                else -> metric(id, name, null, ObserveMetricStatus.DEGRADED, ObserveEvidenceLabel.UNKNOWN, null, now, ref)
            }
        }
        /**
         * Synthetic exclusion is reported only for an envelope that proved LIVE_PRODUCTION.
         */
        return CompanyMetrics(envelopeClass, syntheticExcluded && envelopeClass == ObserveEvidenceLabel.LIVE_PRODUCTION, list)
    }

    /** The company's authoritative observation, only when it decodes completely and validates. */
    private fun authoritativeObservation(data: JsonElement): OGAuthoritativeObservation? =
        runCatching { Json.decodeFromJsonElement(OGAuthoritativeObservation.serializer(), data) }.getOrNull()
            ?.takeIf { it.validate().success }

    // metric() is the single place where freshness and confidence are assigned, so every figure
    // follows the same rules.
    private fun metric(
        id: String,
        name: String,
        value: String?,
        status: ObserveMetricStatus,
        label: ObserveEvidenceLabel,
        observedAt: Instant?,
        now: Instant,
        source: String,
    ): ObserveMetric {
        // Availability is decided by the value alone. A status of PROVEN without a value still
        // counts as unavailable.
        val available = value != null
        // Unavailable figures are always UNKNOWN, whatever date was passed in.
        val freshness = if (available) freshness(observedAt, now) else FreshnessState.UNKNOWN
        val confidence = when {
            // Confidence is HIGH only for an available, PROVEN, current figure with a LIVE or
            // LIVE_PRODUCTION label. For example, a current PROVEN SYNTHETIC figure gets MEDIUM.
            !available || status != ObserveMetricStatus.PROVEN || freshness != FreshnessState.CURRENT -> KnowledgeConfidence.LOW
            label == ObserveEvidenceLabel.LIVE || label == ObserveEvidenceLabel.LIVE_PRODUCTION -> KnowledgeConfidence.HIGH
            else -> KnowledgeConfidence.MEDIUM
        }
        // The observed time is dropped when there is no value, so an unknown figure never looks
        // dated.
        return ObserveMetric(id, name, value, status, label, observedAt.takeIf { available }, freshness, confidence, source)
    }

    // ---- Executive lenses ----------------------------------------------------------------------

    private fun lensOutput(
        lens: ObserveLens,
        snapshot: LiveObserveSnapshot,
        company: OGAuthoritativeObservation?,
        mode: ExecutiveOperatingMode,
        now: Instant,
    ): ObserveExecutiveOutput {
        // A lens reads its listed metric ids and, when it reads company metrics, every metric
        // under the company prefix.
        val metrics = snapshot.metrics.filter {
            it.metricId in lens.metricIds || (lens.readsCompanyMetrics && it.metricId.startsWith("nettstay-company-"))
        }
        // References take the form snapshot id, then "#", then metric id. They match the refs
        // given to company metrics.
        val ref = { m: ObserveMetric -> "${snapshot.snapshotId}#${m.metricId}" }
        // Known and unknown are split by the presence of a value, not by status. A STALE figure
        // with a value is therefore still a fact.
        val known = metrics.filter { it.value != null }
        val unknown = metrics.filter { it.value == null }
        // Authoritative company facts come first, and only for the lenses that companyFacts
        // recognises.
        val companyFacts = company?.let { companyFacts(lens.executiveId, it) }.orEmpty()
        val facts = companyFacts + known.map {
            ObserveStatement(
                "${it.name}: ${it.value} (${it.status}, ${it.evidenceLabel}, ${it.observedAt?.let { at -> "observed $at" } ?: "undated"})",
                it.evidenceLabel,
                listOf(ref(it)),
            )
        }
        // Each unknown figure becomes an explicit assumption that it is unknown, not zero.
        val assumptions = unknown.map {
            ObserveStatement("${it.name} is unknown (${it.status}); it is treated as unknown, not as zero.", ObserveEvidenceLabel.UNKNOWN, listOf(ref(it)))
        } + listOfNotNull(
            known.firstOrNull { it.evidenceLabel == ObserveEvidenceLabel.SYNTHETIC }?.let {
                // The synthetic caveat is added at most once per lens and references the first
                // SYNTHETIC figure found.
                ObserveStatement("Figures labelled SYNTHETIC describe the proof account, not real customers.", ObserveEvidenceLabel.SYNTHETIC, listOf(ref(it)))
            },
        ) + company?.unknowns.orEmpty().filter { lens.executiveId == "axiom" }.map {
            ObserveStatement("Unknown at the source: $it.", ObserveEvidenceLabel.UNKNOWN)
        }
        // For example, with five lens figures of which three are PROVEN and current and one has no
        // value, this reads "3 of 5", followed by the unknown figure's name.
        val proven = known.count { it.status == ObserveMetricStatus.PROVEN && it.freshness == FreshnessState.CURRENT }
        // The customer proof is read from the whole snapshot, not only from this lens's metrics. A
        // missing or unknown proof gives the "no real customer" wording labelled UNPROVEN.
        val customerProof = snapshot.metrics.firstOrNull { it.metricId == "nettstay-real-customer-proof" }?.value
        val inferences = listOf(
            ObserveStatement(
                "$proven of ${metrics.size} ${lens.focus} figures are proven and current" +
                    if (unknown.isEmpty()) "." else "; unknown: ${unknown.joinToString { it.name }}.",
                snapshot.evidenceClass,
                metrics.map(ref),
            ),
            ObserveStatement(
                if (customerProof == "YES") "Real customers are proven, so activation can be measured against them."
                else "No real customer is proven, so activation cannot be measured yet.",
                if (customerProof == null) ObserveEvidenceLabel.UNPROVEN else ObserveEvidenceLabel.LIVE,
            ),
        )
        // The gaps suffix lists the unknown figures, so the lens's standing recommendation names
        // what has to be closed first.
        val gaps = if (unknown.isEmpty()) "" else " (close first: ${unknown.joinToString { it.name }})"
        // Company recommendations, which are marketing refusals, come before the lens's own
        // recommendation.
        val recommendations = companyRecommendations(lens.executiveId, company) +
            ObserveStatement("${lens.recommendation}$gaps.", snapshot.evidenceClass, metrics.map(ref))
        // Every lens proposes the same no-action decision, and recordNote stores it as proposed.
        val decisions = listOf(
            ObserveStatement(
                "Proposed: keep ${lens.focus} in observe mode and take no action until the measurement baseline is proven.",
                ObserveEvidenceLabel.UNPROVEN,
            ),
        )
        // The output's confidence is at most MEDIUM, and LOW once the snapshot is older than
        // FRESH_FOR. readBack recomputes it on every read.
        return ObserveExecutiveOutput(
            executiveId = lens.executiveId,
            snapshotId = snapshot.snapshotId,
            sharedObjective = ObserveLenses.SHARED_OBJECTIVE,
            objective = lens.objective,
            whyItMatters = lens.whyItMatters,
            programmeMode = PROGRAMME_MODE,
            operatingMode = mode,
            actionTaken = ACTION_TAKEN,
            facts = facts,
            inferences = inferences,
            assumptions = assumptions,
            recommendations = recommendations,
            decisions = decisions,
            evidenceReferences = (metrics.map(ref) + companyFacts.flatMap { it.evidenceReferences }).distinct(),
            observedAt = snapshot.observedAt,
            freshness = freshness(snapshot.observedAt, now),
            confidence = if (freshness(snapshot.observedAt, now) == FreshnessState.CURRENT) KnowledgeConfidence.MEDIUM else KnowledgeConfidence.LOW,
        )
    }

    /** The facts of the company's authoritative observation that belong to one lens, labelled LIVE. */
    private fun companyFacts(executiveId: String, company: OGAuthoritativeObservation): List<ObserveStatement> {
        // Each company fact references its source, when one is given, and always references the
        // observation id.
        fun live(body: String, source: OGEvidenceSource?) =
            ObserveStatement(body, ObserveEvidenceLabel.LIVE, listOfNotNull(source?.let { "${it.adapter}:${it.sourceId}" }, "observation:${company.id}"))
        // Three executive ids each get their own slice of the observation. Every other executive
        // gets no company facts.
        return when (executiveId) {
            "ezra" -> company.customers.map { live("Customers (${it.result}): ${it.count ?: "unknown"}. ${it.summary}", it.source) } +
                listOfNotNull(company.finance?.let {
                    live("Finance (${it.result}): revenue ${it.revenueMinor ?: "unknown"}, cost ${it.costMinor ?: "unknown"}, payouts ${it.payoutsMinor ?: "unknown"} (minor units). ${it.summary}", it.source)
                }) +
                company.artefactDeliveryStatus.items.map {
                    live("Artefact delivery status (${company.artefactDeliveryStatus.result}): ${it.resourceRef} for ${it.unitRef} is ${it.status}${if (it.lastKnown) " (last known)" else ""}.", it.evidence)
                } +
                company.copyApprovalStatus.items.map {
                    live("Copy approval for ${it.artefactRef} (${it.unitRef}) at ${it.boundaryId}: approved=${it.approved}, read by ${it.evidence.adapter}.", it.evidence)
                }
            "rhys" -> company.activeBundles.map {
                live("Active runtime bundle ${it.name} (${it.bundle}, ${it.bundleId}) since ${it.activatedAt} is the only basis for a cross-portfolio recommendation.", null)
            } + company.properties.map { property ->
                live(
                    "Properties (${property.result}): ${property.count ?: "unknown"}. ${property.summary}" +
                        (property.engagePauseStatus?.let { " Engage gate ${it.gateState}; allowed surfaces: ${it.currentlyAllowedSurfaces.joinToString().ifEmpty { "none" }}." } ?: ""),
                    property.source,
                )
            }
            "juno" -> company.services.map { live("Service ${it.target} is ${it.status}: ${it.summary}", null) } +
                company.incidentBlockers.map { live("Incident blocker ${it.id} (${it.caseRef}) is ${it.status}: ${it.description}", it.evidence) } +
                company.driftFlags.map { live("Company drift flag raised: $it.", null) }
            else -> emptyList()
        }
    }

    // Marketing refusals become recommendations for a single executive, and only when an
    // authoritative observation exists.
    private fun companyRecommendations(executiveId: String, company: OGAuthoritativeObservation?): List<ObserveStatement> =
        if (company == null || executiveId != "ezra") emptyList()
        else company.marketingRefusals.map {
            ObserveStatement(
                "Honour marketing refusal ${it.id} (${it.caseRef}): ${it.reason}",
                ObserveEvidenceLabel.LIVE,
                listOf("${it.evidence.adapter}:${it.evidence.sourceId}"),
            )
        }

    /** Observe never raises an executive's authority: a missing or ACTION mode becomes ADVISE, a pause stays. */
    private fun adviseOnly(executiveId: String, cycle: LiveObserveCycle, now: Instant): ExecutiveOperatingMode {
        // An existing mode other than ACTION, such as a pause or ADVISE, is returned untouched and
        // nothing is written.
        val current = modeRepository.load(cycle.tenantId, executiveId)
        if (current != null && current.mode != ExecutiveOperatingMode.ACTION) return current.mode
        // A missing policy or an ACTION policy is overwritten with ADVISE and its version is
        // raised by one. For example, version 3 becomes 4, and a missing policy becomes version 1.
        modeRepository.upsert(
            ExecutiveOperatingModePolicy(
                tenantId = cycle.tenantId,
                executiveId = executiveId,
                mode = ExecutiveOperatingMode.ADVISE,
                lastChangedBy = cycle.principalId ?: "observe",
                lastChangedAt = now,
                lastChangeReason = "Nettstay Observe programme: advise only",
                version = (current?.version ?: 0) + 1,
            ),
        )
        // Lenses always run in the mode that was stored or just written, never in ACTION.
        return ExecutiveOperatingMode.ADVISE
    }

    /** One Observe objective per executive and tenant, kept across cycles. */
    private fun setObjective(lens: ObserveLens, tenantId: String, now: Instant) {
        // The id is built from the first 16 hex characters of a tenant hash plus the executive id,
        // so every cycle updates the same objective instead of adding another.
        val id = "observe-objective-${digest(tenantId).take(16)}-${lens.executiveId}"
        // Looking up the existing objective keeps its original creation time across cycles.
        val existing = executiveRepository.loadObjectivesForTenant(lens.executiveId, tenantId).firstOrNull { it.id == id }
        executiveRepository.upsertObjective(
            ExecutiveObjective(
                id = id,
                executiveId = lens.executiveId,
                title = "Nettstay Observe: ${lens.objective}",
                description = ObserveLenses.SHARED_OBJECTIVE,
                measurableProgress = listOf("Every ${lens.focus} figure proven, referenced and current"),
                status = ObjectiveStatus.IN_PROGRESS,
                createdAt = existing?.createdAt ?: now,
                updatedAt = now,
                tenantId = tenantId,
            ),
        )
    }

    /**
     * Each consequential action class enters the dispatcher and meets the Observe policy, which
     * grants no executive any action authority: the refusal comes before any outward call, and
     * the dispatcher holds no client, so nothing outward or stored can happen for it.
     */
    private fun deny(actionClass: ObserveActionClass, cycle: LiveObserveCycle, now: Instant): ObserveActionDenial =
        ObserveActionDenial(
            denialId = "${cycle.cycleId}-denial-${actionClass.name.lowercase()}",
            actionClass = actionClass,
            executiveId = null,
            reason = "Observe programme: ${actionClass.name} is refused for every executive; Observe holds no action authority.",
            dispatcherEntered = true,
            policyEvaluated = true,
            allowed = false,
            deniedBeforeExternalIo = true,
            externalIoCount = 0,
            mutationCount = 0,
            deniedAt = now,
        )

    // The note gathers the statements of all the lenses, grouped by kind, with their evidence
    // references.
    private fun recordNote(snapshot: LiveObserveSnapshot, outputs: List<ObserveExecutiveOutput>, coordinated: String, now: Instant) {
        // Each statement is prefixed with its executive id before duplicates are removed. The same
        // body from two executives therefore stays twice, and an exact repeat within one executive
        // is kept once.
        fun statements(kind: BrainAssertionKind, pick: (ObserveExecutiveOutput) -> List<ObserveStatement>) =
            outputs.flatMap { output -> pick(output).map { "${output.executiveId}: ${it.body}" to it.evidenceReferences } }
                .distinctBy { it.first }
                .map { (text, refs) -> BrainAssertion(kind, text, proposed = kind == BrainAssertionKind.DECISION, evidenceReferences = refs) }
        // The kinds are stored in a fixed order, with the coordinated recommendation placed after
        // the lens recommendations. Only decisions are marked as proposed.
        val assertions = statements(BrainAssertionKind.FACT) { it.facts } +
            statements(BrainAssertionKind.INFERENCE) { it.inferences } +
            statements(BrainAssertionKind.ASSUMPTION) { it.assumptions } +
            statements(BrainAssertionKind.RECOMMENDATION) { it.recommendations } +
            BrainAssertion(BrainAssertionKind.RECOMMENDATION, coordinated, evidenceReferences = listOf(snapshot.snapshotId)) +
            statements(BrainAssertionKind.DECISION) { it.decisions }
        // The note id and vault path come from the snapshot id, so a reclaimed cycle reuses the
        // same note identity.
        knowledgeGovernanceService.recordNote(
            KnowledgeNote(
                noteId = "observe-${snapshot.snapshotId}",
                tenantId = snapshot.tenantId,
                title = "Nettstay Observe snapshot ${snapshot.snapshotId}",
                assertions = assertions,
                vaultPath = "Products/Nettstay/Observe/${snapshot.snapshotId}.md",
                createdAt = now,
            ),
        )
    }

    // ---- Read time -----------------------------------------------------------------------------

    private fun readBack(cycle: LiveObserveCycle): LiveObserveCycle {
        // Only the executive outputs are refreshed here. The cycle's own fields and refusals are
        // returned as stored.
        val now = clock()
        return cycle.copy(
            executiveOutputs = cycle.executiveOutputs.map {
                val freshness = freshness(it.observedAt, now)
                it.copy(freshness = freshness, confidence = if (freshness == FreshnessState.CURRENT) it.confidence else KnowledgeConfidence.LOW)
            },
        )
    }

    // Stored confidence is kept while a figure is current and lowered to LOW otherwise. Nothing is
    // ever raised.
    private fun refresh(snapshot: LiveObserveSnapshot, now: Instant): LiveObserveSnapshot = snapshot.copy(
        metrics = snapshot.metrics.map {
            // Figures without a value stay UNKNOWN and LOW, whatever was stored.
            if (it.value == null) it.copy(freshness = FreshnessState.UNKNOWN, confidence = KnowledgeConfidence.LOW)
            else {
                val freshness = freshness(it.observedAt, now)
                it.copy(freshness = freshness, confidence = if (freshness == FreshnessState.CURRENT) it.confidence else KnowledgeConfidence.LOW)
            }
        },
    )

    // The threshold is strict. For example, evidence exactly 15 minutes old is CURRENT, while
    // evidence 16 minutes old is STALE.
    private fun freshness(observedAt: Instant?, now: Instant): FreshnessState = when {
        observedAt == null -> FreshnessState.UNKNOWN
        now - observedAt > FRESH_FOR -> FreshnessState.STALE
        else -> FreshnessState.CURRENT
    }

    // label() needs an exact, case-sensitive enum name. null, blank or unmatched text all become
    // UNKNOWN.
    private fun label(text: String?): ObserveEvidenceLabel =
        ObserveEvidenceLabel.entries.firstOrNull { it.name == text } ?: ObserveEvidenceLabel.UNKNOWN

    // text() returns only JSON string primitives, so a numeric or boolean field reads as absent.
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // instant() reads only string values that parse as ISO instants. Anything else is treated as
    // undated.
    private fun instant(element: JsonElement?): Instant? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.let { runCatching { Instant.parse(it.content) }.getOrNull() }

    // digest() gives lowercase hex SHA-256 of the text's bytes: 64 characters, of which callers
    // keep a prefix.
    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // The constants fix the timing windows, the history cap and the metric ids that other parts of
    // this class look up by value.
    companion object {
        /** How long evidence counts as current; Shadow refuses to act on an older snapshot. */
        val FRESH_FOR: Duration = 15.minutes
        /**
         * LEASE is how long a RUNNING cycle is protected before a new run with the same key may
         * reclaim it.
         */
        private val LEASE: Duration = 5.minutes
        /**
         * MAX_HISTORY is the upper bound on snapshotHistory's limit, whatever the caller asks for.
         */
        private const val MAX_HISTORY = 200
        /**
         * complete() looks this id up to decide whether a cycle is healthy, so it has to stay
         * equal to the id sourceMetrics uses for health.
         */
        private const val HEALTH = "nettstay-api-health"
        /**
         * RUNTIME, COST and AUTH are the ids of the runtime, cost and authenticated-read figures,
         * and lenses select figures by these ids.
         */
        private const val RUNTIME = "nettstay-production-runtime"
        private const val COST = "nettstay-azure-mtd-cost"
        private const val AUTH = "nettstay-authenticated-read"
        /**
         * ONPOINT_SCHEMA is the schemaVersion that switches companyMetrics to the evidenceLabel
         * form.
         */
        private const val ONPOINT_SCHEMA = "onpoint.company-observation.v1"
        /**
         * PROGRAMME_MODE and ACTION_TAKEN are copied unchanged into every executive output.
         */
        private const val PROGRAMME_MODE = "OBSERVE"
        private const val ACTION_TAKEN = "NONE - OBSERVE MODE"
    }
}
