/*
 * Fixed catalogue of nine executive lenses over one Observe snapshot. Each lens names the metric
 * ids it reads, whether it also reads the company's own metrics, and a standing recommendation.
 * The metric ids are private constants, so every lens draws from the same twelve ids and renaming
 * a metric touches one place. All lenses share SHARED_OBJECTIVE, and each lens's own objective
 * narrows it to one executive's focus.
 */
package app.host.observe

/**
 * The nine executives' lenses on one Observe snapshot: which figures each one reads and what it
 * works towards. Every lens reasons from the same snapshot and the same shared objective.
 */
internal data class ObserveLens(
    val executiveId: String,
    val focus: String,
    val objective: String,
    val whyItMatters: String,
    val metricIds: List<String>,
    /** Whether the company's own metrics (`nettstay-company-*`) belong to this lens. */
    val readsCompanyMetrics: Boolean,
    val recommendation: String,
)

/**
 * Holds only constants and the fixed list; nothing here changes at runtime.
 */
internal object ObserveLenses {
    /**
     * One sentence common to every lens, kept apart from the per-lens objective fields.
     */
    const val SHARED_OBJECTIVE =
        "Establish a measurement-ready activation and revenue evidence baseline for Nettstay before any acquisition or consequential action."

    /**
     * Each constant is an Observe metric id. All twelve are listed by at least one lens; an id
     * added here is read by no lens until a lens lists it.
     */
    private const val HEALTH = "nettstay-api-health"
    private const val AUTH = "nettstay-authenticated-read"
    private const val PROPERTIES = "nettstay-synthetic-properties"
    private const val INCOME = "nettstay-synthetic-income-rows"
    private const val EXPENSES = "nettstay-synthetic-expense-rows"
    private const val RUNTIME = "nettstay-production-runtime"
    private const val COST = "nettstay-azure-mtd-cost"
    private const val CUSTOMER = "nettstay-real-customer-proof"
    private const val REVENUE = "nettstay-real-revenue-proof"
    private const val STRIPE = "nettstay-stripe-checkout-proof"
    private const val TAX = "nettstay-nz-tax-proof"
    private const val DB = "nettstay-paying-customer-db-suitability"

    /**
     * List order is declaration order. Six lenses set readsCompanyMetrics to true and three to
     * false. HEALTH, AUTH and CUSTOMER are each listed by four lenses, the most shared ids, while
     * COST, INCOME and EXPENSES appear in a single lens.
     */
    val all: List<ObserveLens> = listOf(
        ObserveLens(
            "axiom", "evidence integrity",
            "Keep every Nettstay claim traceable to a labelled, dated source.",
            "Decisions built on unlabelled or synthetic figures would mislead every other executive.",
            listOf(HEALTH, AUTH, CUSTOMER, REVENUE), readsCompanyMetrics = true,
            "Treat every unproven figure as unknown and label synthetic evidence wherever it is cited",
        ),
        ObserveLens(
            "colter", "platform runtime",
            "Know which Nettstay build runs in production and whether its API answers.",
            "Without a referenced production commit no change can be traced or rolled back.",
            listOf(HEALTH, RUNTIME, AUTH), readsCompanyMetrics = false,
            "Record the deployed commit with its reference and keep the health probe current",
        ),
        ObserveLens(
            "calder", "finance",
            "Know Nettstay's cost and revenue evidence before any spending decision.",
            "Cost without revenue proof is the basis for every budget and pricing choice.",
            listOf(COST, INCOME, EXPENSES, REVENUE, STRIPE, TAX), readsCompanyMetrics = true,
            "Establish a referenced cost baseline and a proven revenue source before committing spend",
        ),
        ObserveLens(
            "orion", "data and measurement",
            "Make Nettstay's customer data fit for measurement.",
            "Activation cannot be measured on a database that is not suitable for paying customers.",
            listOf(DB, AUTH, CUSTOMER), readsCompanyMetrics = true,
            "Define the activation measurement and confirm the customer database can carry it",
        ),
        ObserveLens(
            "rhys", "product",
            "Understand what Nettstay's product holds today.",
            "Product choices need property and usage evidence, not assumptions.",
            listOf(PROPERTIES, HEALTH), readsCompanyMetrics = true,
            "Instrument product usage so property activity can be measured",
        ),
        ObserveLens(
            "ezra", "business",
            "Prove whether Nettstay has real customers and revenue.",
            "Commercial claims made without customer and revenue proof cannot be defended.",
            listOf(CUSTOMER, REVENUE, STRIPE), readsCompanyMetrics = true,
            "Prove the first real customer and revenue through referenced truth locks before any commercial claim",
        ),
        ObserveLens(
            "aria", "growth",
            "Know the acquisition baseline before any growth action.",
            "Growth spend without an activation baseline cannot be judged.",
            listOf(CUSTOMER, PROPERTIES), readsCompanyMetrics = true,
            "Hold every acquisition action until the activation baseline is measurable",
        ),
        ObserveLens(
            "juno", "operations",
            "Keep Nettstay's operations observable and its incidents known.",
            "Operating blind risks unnoticed outages and blocked customers.",
            listOf(HEALTH, AUTH, RUNTIME), readsCompanyMetrics = false,
            "Keep the health probe and authenticated read current and follow up every degraded read",
        ),
        ObserveLens(
            "soren", "risk and compliance",
            "Know Nettstay's tax and payment compliance position.",
            "Unproven tax and checkout handling is a regulatory exposure.",
            listOf(TAX, STRIPE, DB), readsCompanyMetrics = false,
            "Confirm tax and checkout compliance with referenced evidence before any customer-facing change",
        ),
    )
}
