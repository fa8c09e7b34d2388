package app.host.seed

import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleDefinitionDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.OfferDto
import app.shared.contracts.http.OfferStatusDto

/**
 * The first module pack: Nettstay, the property system Observe reads (read only), taken up by a
 * licence. Seeding adds only what is missing, so it runs on every start; a definition edited
 * since is left as it is.
 */
object Pack1ModuleSeeder {
    fun seed(modules: ModuleService, catalogue: CommercialCatalogueService) {
        // The offer below takes its moduleId from the returned definition instead of repeating the
        // literal id.
        val nettstay = modules.registerDefinition(
            ModuleDefinitionDto(
                id = "module-nettstay", key = "nettstay", name = "Nettstay",
                description = "Reads a Nettstay account for Observe, on its allowlisted endpoints only; never writes to it.",
                category = "PROPERTY_OPERATIONS", provider = "Nettstay", connectorType = "CREDENTIALS", version = "1.0.0",
                lifecycleStatus = ModuleLifecycleDto.PUBLISHED, entitlementMode = "LICENSED", billingMetric = "PER_TENANT",
                capabilities = listOf(ModuleCapabilityDto("observe.read", "Read for Observe", false, "Reads the allowlisted Nettstay endpoints.")),
            ),
        )
        // Written after the definition because the offer refers to the module by its id.
        catalogue.ensureOffer(
            OfferDto(
                id = "offer-nettstay-licensed", moduleId = nettstay.id, name = "Nettstay (Licensed)",
                description = "Nettstay for Observe under the account's licence.", offerType = "LICENSE",
                status = OfferStatusDto.PUBLISHED, billingMetric = "PER_TENANT",
                visibility = CatalogueVisibilityDto.PUBLIC, isPublic = true,
            ),
        )
    }
}

/**
 * The delivery module: the Trello board the delivery orchestrator reads cards from and publishes
 * run states to, with its free public offer. Like [Pack1ModuleSeeder] it adds only what is missing.
 */
object DeliveryModuleSeeder {
    fun seed(modules: ModuleService, catalogue: CommercialCatalogueService) {
        // Only cards.update has the third capability flag set; cards.read leaves it false.
        val trello = modules.registerDefinition(
            ModuleDefinitionDto(
                id = "module-trello", key = "trello", name = "Trello",
                description = "The task board of delivery: ready cards become missions, and each run's state is published to its card.",
                category = "DELIVERY", provider = "Trello", connectorType = "API_KEY", version = "1.0.0",
                lifecycleStatus = ModuleLifecycleDto.PUBLISHED, entitlementMode = "FREE", billingMetric = "UNLIMITED",
                capabilities = listOf(
                    ModuleCapabilityDto("cards.read", "Read cards", false, "Reads the board's lists and cards."),
                    ModuleCapabilityDto("cards.update", "Update cards", true, "Writes the managed run block of a card."),
                ),
            ),
        )
        // Written after the definition because the offer refers to the module by its id.
        catalogue.ensureOffer(
            OfferDto(
                id = "offer-trello-free", moduleId = trello.id, name = "Trello (Free)",
                description = "The Trello module at no charge.", offerType = "FREE",
                status = OfferStatusDto.PUBLISHED, billingMetric = "UNLIMITED",
                visibility = CatalogueVisibilityDto.PUBLIC, isPublic = true,
            ),
        )
    }
}
