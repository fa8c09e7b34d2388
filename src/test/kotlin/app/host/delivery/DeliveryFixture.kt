/*
 * Builds a test delivery setup under a given root, creating its directories, store and
 * verification service at construction next to a fixed authority and product intent. The helpers
 * chain from contract to config, card, reconciled items, compiled mission and run, and they
 * default to the item id COL-TEST-A so the pieces match.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path

class DeliveryFixture(private val root: Path) {
    val boundary = ColterPathBoundary(root)
    /**
     * createDirectories accepts a directory that already exists, so building several fixtures over
     * one root does not fail here.
     */
    val repo: Path = Files.createDirectories(root.resolve("repository"))
    val operational: Path = Files.createDirectories(root.resolve("operational"))
    val store: DeliveryStore = DeliveryStore(operational, boundary)
    val verification: DeliveryVerificationService = DeliveryVerificationService(boundary)
    val authority = DeliveryAuthority(
        tenantId = "tenant-fixture",
        workspaceId = "delivery-worker",
        operatorId = "operator-fixture",
        mandateId = "fixture-mandate",
        concurrencyLimit = 4,
        permittedActions = DeliveryAuthority.PERMITTED_ACTIONS,
    )
    val intent = ProductIntent(
        id = "intent-fixture",
        version = "1",
        outcome = "Controlled test-only delivery",
        operatorId = authority.operatorId,
        userOutcomes = listOf(ProductOutcome("journey", "Preserve governed delivery", "Bounded source and test evidence")),
        capabilities = listOf(ProductCapability("core", "Colter", "Core", listOf("journey"))),
        provenance = Provenance("CONTROLLED_TEST_FIXTURE", "fixture", "fixture-version", deliveryNow()),
    )

    /**
     * Whatever the id, every contract allows writes to the same two source paths and requires both
     * a source-complete criterion and a test-proven criterion.
     */
    fun contract(id: String): DeliveryItemContract = DeliveryItemContract(
        itemId = id,
        capabilityId = "core",
        allowedWritePaths = listOf("src/Feature.kt", "src/FeatureTest.kt"),
        forbiddenWritePaths = listOf("production deployment"),
        acceptance = listOf(
            AcceptanceCriterion("source", "Real bounded source change", ProofLevel.SOURCE_COMPLETE, "SOURCE"),
            AcceptanceCriterion("test", "Frozen tests pass", ProofLevel.TEST_PROVEN, "TEST"),
        ),
        requiredStages = listOf(
            listOf("./gradlew", "--offline", ":services:host:test", "--tests", "app.host.fixture.FeatureTest"),
        ),
        modelProviderId = "fixture-model",
        budgetLimit = DeliveryBudget(20000, 6000, 26000),
    )

    /**
     * Each id becomes one contract, so the default produces a configuration with a single item.
     */
    fun config(ids: List<String> = listOf("COL-TEST-A")): DeliveryConfiguration = DeliveryConfiguration(
        repoRoot = repo.toString(),
        operationalRoot = operational.toString(),
        authority = authority,
        productIntent = intent,
        items = ids.map(::contract),
    )

    /**
     * The board id comes from a fresh default configuration, and the list id is the list name
     * prefixed with list-, so READY gives list-READY.
     */
    fun card(
        id: String,
        description: String = "ITEM_ID=$id\nSTATE=READY",
        list: String = "READY",
        name: String = "[P1] $id",
    ): TrelloDeliveryCard = TrelloDeliveryCard(
        cardId = "card-$id",
        boardId = config().boardId,
        listId = "list-$list",
        listName = list,
        name = name,
        description = description,
    )

    /**
     * Reconciles with an empty map as the third argument and the current time.
     */
    fun items(cards: List<TrelloDeliveryCard>, config: DeliveryConfiguration = config(), runs: List<DeliveryRun> = emptyList()) =
        ProductTruthService(verification).reconcile(config, cards, emptyMap(), runs, deliveryNow())

    fun mission(id: String = "COL-TEST-A"): DeliveryMission {
        val configuration = config(listOf(id))
        val compiler = DeliveryMissionCompiler(boundary)
        // checkNotNull throws IllegalStateException when the selector returns null for the single
        // card built from id.
        val selection = checkNotNull(DeliveryWorkSelector().select(items(listOf(card(id)), configuration)))
        // The 40-character and 64-character repeated strings are fixed literals, so each call
        // passes the same values.
        return compiler.compile(selection, configuration, "a".repeat(40), DeliveryMissionCompiler.branchFor(id, 'b'.toString().repeat(64)))
    }

    /**
     * acquiredAt and updatedAt each call deliveryNow separately, so the two may differ slightly,
     * and the id is always run-fixture.
     */
    fun run(mission: DeliveryMission = mission()): DeliveryRun = DeliveryRun(
        id = "run-fixture",
        mission = mission,
        acquiredAt = deliveryNow(),
        updatedAt = deliveryNow(),
        liveRepoUrl = "c".repeat(40),
    )
}
