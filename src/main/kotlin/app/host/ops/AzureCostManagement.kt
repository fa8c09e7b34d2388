package app.host.ops

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** One HTTP exchange with Azure (the managed identity endpoint or the Cost Management API). */
fun interface AzureHttpExchange {
    /**
     * The Jdk exchange throws on transport failure or timeout; a non-2xx status is returned, not
     * thrown.
     */
    fun exchange(request: Request): Response

    class Request(val method: String, val url: String, val headers: Map<String, String>, val body: String?)

    class Response(val status: Int, val body: String)

    companion object {
        /** The JDK HTTP client, with bounded waits. */
        val Jdk = AzureHttpExchange { request ->
            val builder = HttpRequest.newBuilder(URI(request.url)).timeout(Duration.ofSeconds(20))
            request.headers.forEach { (name, value) -> builder.header(name, value) }
            // A null body is sent as no body.
            builder.method(request.method, request.body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            // A new client is built for every exchange. Connecting is bounded to 10 s and the
            // whole request to 20 s.
            val answer = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .send(builder.build(), HttpResponse.BodyHandlers.ofString())
            Response(answer.statusCode(), answer.body())
        }
    }
}

/** One Azure service's posted cost this month; [unexpectedCharge] when the hosted deployment does not use that service. */
@Serializable
data class AzureServiceCostDto(val serviceName: String, val postedCost: Double, val unexpectedCharge: Boolean)

/**
 * The subscription's Azure spend this month as Cost Management reports it. Posted figures are
 * actual charges; the run rate and forecasts are estimates from the days since the hosting
 * cutover only. Every figure is null while [azureCostKnown] is false, never zero.
 */
@Serializable
data class AzureCostSnapshot(
    val azureCostKnown: Boolean,
    val azureConnectionStatus: String,
    val azureActionRequired: String? = null,
    val azureCurrency: String? = null,
    val azureMonthToDatePostedCost: Double? = null,
    val azureHistoricalPreCutoverPostedCost: Double? = null,
    val azurePostCutoverPostedCost: Double? = null,
    val azureDailyRunRateEstimate: Double? = null,
    val azureSteadyStateMonthlyEstimate: Double? = null,
    val azureMonthEndForecastEstimate: Double? = null,
    val azureByService: List<AzureServiceCostDto> = emptyList(),
    val unexpectedResourceCharges: List<String> = emptyList(),
)

/**
 * Reads the hosted deployment's Azure cost from Cost Management (`ActualCost`, month to date, per
 * day and service) with the Container App's managed identity (`IDENTITY_ENDPOINT`,
 * `IDENTITY_HEADER`) for the subscription `COLTER_AZURE_SUBSCRIPTION_ID`, at the Cost Management
 * address `COLTER_AZURE_MANAGEMENT_URL` (Azure's `https://management.azure.com` by default). Spend posted before the
 * hosting cutover (`COLTER_AZURE_COST_CUTOVER_DATE`, the day the host moved to its current
 * Container Apps and SQL Database deployment) is history: it counts in the posted totals but not
 * in the run rate. A snapshot is kept for 15 minutes. Not configured, not permitted or unreadable
 * is reported as such, with no figures.
 */
class AzureCostManagementService(
    private val envLookup: () -> Map<String, String> = { System.getenv() },
    private val clock: () -> Instant = { Clock.System.now() },
    private val httpExchange: AzureHttpExchange = AzureHttpExchange.Jdk,
) {
    // Only read and written inside the synchronized snapshot(). Failed snapshots are cached as
    // well.
    private var cached: Pair<Instant, AzureCostSnapshot>? = null

    @Synchronized
    fun snapshot(): AzureCostSnapshot {
        val now = clock()
        // A snapshot 14 minutes old is returned as is; one 15 minutes old is fetched again.
        cached?.let { (at, snapshot) -> if (now - at < CACHE_TTL) return snapshot }
        val env = envLookup()
        val subscription = env["COLTER_AZURE_SUBSCRIPTION_ID"]?.trim()?.takeIf(String::isNotEmpty)
        val identityEndpoint = env["IDENTITY_ENDPOINT"]?.trim()?.takeIf(String::isNotEmpty)
        val identityHeader = env["IDENTITY_HEADER"]?.trim()?.takeIf(String::isNotEmpty)
        // This return comes before the cache is written, so a missing setting is re-checked on
        // every call.
        if (subscription == null || identityEndpoint == null || identityHeader == null) {
            return AzureCostSnapshot(
                false, "NOT_CONFIGURED",
                "Set COLTER_AZURE_SUBSCRIPTION_ID and run with a managed identity to read Azure cost",
            )
        }
        // The trailing slash is trimmed so the query path does not get a double slash.
        val management = env["COLTER_AZURE_MANAGEMENT_URL"]?.trim()?.trimEnd('/')?.takeIf(String::isNotEmpty) ?: MANAGEMENT
        // A cutover date that cannot be parsed falls back to DEFAULT_CUTOVER.
        val cutover = env["COLTER_AZURE_COST_CUTOVER_DATE"]?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() } ?: DEFAULT_CUTOVER
        // Any exception becomes UNAVAILABLE, with only the exception's class name. That covers
        // network errors, unexpected JSON, and a missing cost column (an index of -1).
        val result = runCatching { fetch(management, subscription, identityEndpoint, identityHeader, now, cutover) }
            .getOrElse { AzureCostSnapshot(false, "UNAVAILABLE", "Azure Cost Management could not be read: ${it.javaClass.simpleName}") }
        cached = now to result
        return result
    }

    private fun fetch(management: String, subscription: String, identityEndpoint: String, identityHeader: String, now: Instant, cutover: LocalDate): AzureCostSnapshot {
        // The token is always requested for the public management resource, even when another Cost
        // Management address is set.
        val resource = URLEncoder.encode("$MANAGEMENT/", Charsets.UTF_8)
        val token = httpExchange.exchange(
            AzureHttpExchange.Request("GET", "$identityEndpoint?resource=$resource&api-version=2019-08-01", mapOf("X-IDENTITY-HEADER" to identityHeader), null),
        )
        // A token status of 401 or 403 reads as missing permission; any other non-200 reads as
        // unavailable.
        if (token.status != 200) return refused(token.status, subscription)
        val accessToken = Json.parseToJsonElement(token.body).jsonObject["access_token"]?.jsonPrimitive?.content
            ?: return AzureCostSnapshot(false, "UNAVAILABLE", "The managed identity gave no access token")
        val answer = httpExchange.exchange(
            AzureHttpExchange.Request(
                "POST",
                "$management/subscriptions/$subscription/providers/Microsoft.CostManagement/query?api-version=2023-03-01",
                mapOf("Authorization" to "Bearer $accessToken", "Content-Type" to "application/json"),
                COST_QUERY,
            ),
        )
        if (answer.status != 200) return refused(answer.status, subscription)
        return summarize(Json.parseToJsonElement(answer.body).jsonObject, now, cutover)
    }

    private fun refused(status: Int, subscription: String) =
        if (status == 401 || status == 403) {
            AzureCostSnapshot(
                false, "PERMISSION_REQUIRED",
                "Grant the host's managed identity the Cost Management Reader role on subscription $subscription",
            )
        } else {
            AzureCostSnapshot(false, "UNAVAILABLE", "Azure Cost Management answered HTTP $status")
        }

    /** Posted rows (cost, optional UsageDate yyyyMMdd, service, currency) into totals and estimates. */
    private fun summarize(body: JsonObject, now: Instant, cutover: LocalDate): AzureCostSnapshot {
        val properties = body.getValue("properties").jsonObject
        val columns = properties.getValue("columns").jsonArray.map { it.jsonObject.getValue("name").jsonPrimitive.content }
        fun column(name: String) = columns.indexOfFirst { it.equals(name, ignoreCase = true) }
        // Cost is preferred, with PreTaxCost as the fallback. With neither, row[-1] throws and the
        // snapshot is UNAVAILABLE.
        val costAt = column("Cost").takeIf { it >= 0 } ?: column("PreTaxCost")
        val dateAt = column("UsageDate")
        val serviceAt = column("ServiceName")
        val currencyAt = column("Currency")
        // A row that is not a JSON array throws here and makes the whole snapshot UNAVAILABLE.
        val rows = properties.getValue("rows").jsonArray.map { it as JsonArray }
        val today = now.toLocalDateTime(TimeZone.UTC).date
        // The last of days 28 to 31 that forms a valid date in this UTC month: 29 in a leap
        // February, 30 in April.
        val daysInMonth = LocalDate(today.year, today.month, 1).let { first ->
            (28..31).last { day -> runCatching { LocalDate(first.year, first.month, day) }.isSuccess }
        }
        val entries = rows.map { row ->
            val cost = (row[costAt] as JsonPrimitive).doubleOrNull ?: 0.0
            // The last two digits of the yyyyMMdd number are the day of the month.
            val day = if (dateAt >= 0) (row[dateAt] as JsonPrimitive).longOrNull?.let { (it % 100).toInt() } else null
            val service = if (serviceAt >= 0) row[serviceAt].jsonPrimitive.content else "Unknown"
            Triple(cost, day, service) to (if (currencyAt >= 0) row[currencyAt].jsonPrimitive.content else null)
        }
        val monthToDate = entries.sumOf { it.first.first }
        // Per-day rows say which day is posted last; without them, today counts as elapsed.
        val lastPostedDay = entries.mapNotNull { it.first.second }.maxOrNull() ?: today.dayOfMonth
        // A cutover in this month gives its day. One before this month gives 1, so the whole month
        // is post-cutover. One after this month gives null, with no split.
        val cutoverDay = when {
            cutover.year == today.year && cutover.month == today.month -> cutover.dayOfMonth
            cutover < LocalDate(today.year, today.month, 1) -> 1
            else -> null
        }
        // The split needs per-day rows and a cutover no later than the last posted day. Cutover
        // day 10 with day 14 posted gives 5 days.
        val postCutoverDays = cutoverDay?.takeIf { dateAt >= 0 && it <= lastPostedDay }?.let { lastPostedDay - it + 1 }
        // Rows without a day count as before the cutover.
        val postCutover = postCutoverDays?.let { entries.filter { (e, _) -> (e.second ?: 0) >= cutoverDay }.sumOf { it.first.first } }
        val historical = postCutover?.let { monthToDate - it }
        // For example, 50 posted over 5 post-cutover days is 10 a day. Without a split, month to
        // date is divided by the last posted day.
        val runRate = if (postCutover != null && postCutoverDays != null) postCutover / postCutoverDays else monthToDate / lastPostedDay
        // A service is flagged unless its name matches EXPECTED_SERVICES exactly, case included.
        val byService = entries.groupBy { it.first.third }.map { (service, list) ->
            AzureServiceCostDto(service, money(list.sumOf { it.first.first }), service !in EXPECTED_SERVICES)
        }.sortedBy { it.serviceName }
        // The first row that carries a currency names it for every figure.
        val currency = entries.firstNotNullOfOrNull { it.second }
        // With a run rate of 10, a 30-day month and 140 posted by day 14: steady state is 300 and
        // the forecast is 140 + 10 × 16 = 300.
        return AzureCostSnapshot(
            azureCostKnown = true,
            azureConnectionStatus = "CONNECTED",
            azureCurrency = currency,
            azureMonthToDatePostedCost = money(monthToDate),
            azureHistoricalPreCutoverPostedCost = historical?.let(::money),
            azurePostCutoverPostedCost = postCutover?.let(::money),
            azureDailyRunRateEstimate = money(runRate),
            azureSteadyStateMonthlyEstimate = money(runRate * daysInMonth),
            azureMonthEndForecastEstimate = money(monthToDate + runRate * (daysInMonth - lastPostedDay)),
            azureByService = byService,
            unexpectedResourceCharges = byService.filter { it.unexpectedCharge }.map {
                // Locale.ROOT keeps a dot as the decimal separator. The currency is left out when
                // unknown.
                val amount = listOfNotNull(currency, "%.2f".format(java.util.Locale.ROOT, it.postedCost)).joinToString(" ")
                "${it.serviceName}: $amount posted this month is not part of the hosted deployment"
            },
        )
    }

    // Rounds to cents: 2.678 becomes 2.68 and 3.14159 becomes 3.14.
    private fun money(value: Double): Double = (value * 100).roundToLong() / 100.0

    companion object {
        private val CACHE_TTL = 15.minutes
        /** Azure Resource Manager: the token's resource, and the Cost Management address unless a setting names another. */
        private const val MANAGEMENT = "https://management.azure.com"
        /** The day the host moved to its current Container Apps and SQL Database deployment. */
        private val DEFAULT_CUTOVER = LocalDate(2026, 11, 15)
        /** The Azure services the hosted deployment is built from; a charge for any other is flagged. */
        private val EXPECTED_SERVICES = setOf(
            "Container Apps", "SQL Database", "Storage", "Key Vault", "Container Registry", "Log Analytics", "Azure Monitor", "Bandwidth",
        )
        /**
         * The aggregate is named Cost, which summarize reads first. The groupings give the
         * ServiceName and Currency columns, and Daily granularity gives per-day rows.
         */
        private const val COST_QUERY =
            """{"type":"ActualCost","timeframe":"MonthToDate","dataset":{"granularity":"Daily",""" +
                """"aggregation":{"totalCost":{"name":"Cost","function":"Sum"}},""" +
                """"grouping":[{"type":"Dimension","name":"ServiceName"},{"type":"Dimension","name":"Currency"}]}}"""
    }
}
