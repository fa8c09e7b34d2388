package app.host.delivery

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Freezes a selected item into a mission. The mission id hashes every input that decides what
 * may be done (contract, intent, authority, objective, dependencies, base and branch) but not
 * the order of actions or why the item was picked, so the same work always gets the same id.
 */
class DeliveryMissionCompiler(private val boundary: ColterPathBoundary) {
    fun compile(selection: DeliverySelection, configuration: DeliveryConfiguration, baseSha: String, branch: String): DeliveryMission {
        val item = selection.item
        val contract = requireNotNull(configuration.contracts.singleOrNull { it.itemId == item.itemId } ?: item.contract) {
            "No ratified contract for ${item.itemId}"
        }
        require(SHA.matches(baseSha)) { "Base must be a full commit id" }
        require(branch.startsWith(BRANCH_PREFIX) && branch.length > BRANCH_PREFIX.length && ".." !in branch) {
            "Delivery writes only to a delivery/ branch, not $branch"
        }
        val repository = Path.of(configuration.repositoryPath)
        (contract.scopePaths + configuration.scopePaths).forEach { boundary.sourcePath(repository, it) }
        contract.testCommands.forEach(::validateTestCommand)
        val identity = MissionIdentity(
            contract, configuration.intent, configuration.authority.copy(actions = configuration.authority.actions.toSortedSet()),
            configuration.scopePaths, item.objective, item.dependencies, item.cardHash, baseSha, branch,
        )
        val id = "delivery-mission-v2-" + deliveryHash(deliveryJson.encodeToString(MissionIdentity.serializer(), identity)).take(24)
        return DeliveryMission(
            id = id, itemId = item.itemId, cardId = item.card.cardId, cardHash = item.cardHash, cardName = item.card.name,
            objective = item.objective, intent = configuration.intent, contract = contract,
            contractHash = deliveryHash(deliveryJson.encodeToString(DeliveryItemContract.serializer(), contract)), dependencies = item.dependencies,
            authority = configuration.authority, sourceBaseSha = baseSha, branch = branch,
            repositoryPath = configuration.repositoryPath,
            worktree = configuration.worktreeFor(branch),
            compiledAt = deliveryNow(), plan = DeliveryPlan(FRESH_PLAN, selection.reason),
        )
    }

    @Serializable
    private data class MissionIdentity(
        val contract: DeliveryItemContract,
        val intent: ProductIntent,
        val authority: DeliveryAuthority,
        val scopePaths: List<String>,
        val objective: String,
        val dependencies: List<DeliveryDependency>,
        val cardHash: String,
        val baseSha: String,
        val branch: String,
    )

    companion object {
        private const val BRANCH_PREFIX = "delivery/"
        private val SHA = Regex("[0-9a-f]{40}")
        private val FRESH_PLAN = listOf(
            DeliveryStep.DISCOVER, DeliveryStep.ARCHITECT, DeliveryStep.IMPLEMENT, DeliveryStep.BUILD,
            DeliveryStep.TEST, DeliveryStep.COMMIT, DeliveryStep.PUSH, DeliveryStep.PR, DeliveryStep.CI,
        )

        /** The branch an item is delivered on, bound to the card identity it was ratified at. */
        fun branchFor(itemId: String, cardHash: String): String =
            BRANCH_PREFIX + itemId.lowercase().replace(Regex("[^a-z0-9-]"), "-") + "-" + cardHash.take(12)

        /**
         * Only the Gradle wrapper may run, with no init scripts and no expansions: anything else
         * needs a human to ratify it, so it stops as BLOCKED_HUMAN.
         */
        fun validateTestCommand(command: List<String>) {
            if (command.firstOrNull() != "./gradlew") {
                throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Test command needs ratification: ${command.joinToString(" ")}")
            }
            val arguments = command.drop(1)
            arguments.forEachIndexed { index, argument ->
                require(INIT_SCRIPT_FLAGS.none(argument::startsWith) && "\${" !in argument && '`' !in argument) {
                    "Test command argument is not admissible: $argument"
                }
                if (arguments.getOrNull(index - 1) == "--tests") {
                    require(TEST_FILTER.matches(argument)) { "Test filter must name exact classes or methods: $argument" }
                } else if (!argument.startsWith("-")) {
                    val task = argument.substringAfterLast(':')
                    require(FORBIDDEN_TASKS.none { abbreviates(task, it) } &&
                        FORBIDDEN_PREFIXES.none { task.startsWith(it) || it.startsWith(task.split(CAMEL_BOUNDARY).first(), ignoreCase = true) }) {
                        "Task $argument does more than test"
                    }
                }
            }
        }

        /**
         * Gradle also runs a task named by a camel-case abbreviation of it, in any case (`bR`,
         * `ru`, `deliveryorch`), so a task is refused when it abbreviates a forbidden one.
         */
        private fun abbreviates(task: String, name: String): Boolean =
            Regex(task.split(CAMEL_BOUNDARY).joinToString("") { Regex.escape(it) + "[a-z0-9]*" }, RegexOption.IGNORE_CASE).matchesAt(name, 0)

        /** Either flag may take its script attached (`-Iinit.gradle`, `--init-script=init.gradle`) as well as after it. */
        private val INIT_SCRIPT_FLAGS = setOf("-I", "--init-script")
        private val FORBIDDEN_TASKS = setOf("run", "bootRun", "deliveryOrchestrator")
        /** Tasks that begin so (`publishToMavenLocal`, `installDist`), or whose first word abbreviates one (`pTML`). */
        private val FORBIDDEN_PREFIXES = setOf("publish", "install")
        private val CAMEL_BOUNDARY = Regex("(?<=[a-z0-9])(?=[A-Z])")
        private val TEST_FILTER = Regex("[A-Za-z0-9_.$#]+")
    }
}
