/*
 * Checks that seeding the Trello delivery module twice leaves exactly one published definition and
 * one published, public free offer, and that reseeding does not republish or overwrite a
 * definition that was edited into a draft. Each test instance gets its own directory and database
 * file. The module service and the catalogue service share that database through their own
 * repositories, and the seeder writes through both.
 */
package app.host.seed

import app.host.conversation.RealtimeBroadcaster
import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.host.persistence.ModuleRepository
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.OfferStatusDto
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DeliveryModuleSeederTrelloTest {

    /**
     * The random suffix keeps separate test instances from sharing a database file, and check
     * makes setup fail if the directory cannot be created.
     */
    private val dir = File("build/delivery-module-seeder-${UUID.randomUUID()}").also { check(it.mkdirs()) }
    private val db = Database.open(File(dir, "app.db").absolutePath)
    private val modules = ModuleService(
        repository = ModuleRepository(db),
        broadcaster = RealtimeBroadcaster(),
        activeWorkspaceIdProvider = { "workspace-test" },
    )
    private val catalogue = CommercialCatalogueService(
        repository = ModuleRepository(db),
        commercialRepository = CommercialRepository(db),
        broadcaster = RealtimeBroadcaster(),
    )

    @AfterEach
    fun tearDown() {
        // The database is closed before the directory is deleted so that its file is released
        // first.
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun DM_SEED_1_seeds_trello_module_and_free_offer_idempotently() {
        DeliveryModuleSeeder.seed(modules, catalogue)
        // The second call tests idempotence: every count asserted below must still be one.
        DeliveryModuleSeeder.seed(modules, catalogue)

        val defs = modules.listModuleDefinitions().filter { it.key == "trello" }
        val offers = catalogue.listOfOffers().filter { it.name == "Trello (Free)" }
        assertEquals(1, defs.size)
        assertEquals(ModuleLifecycleDto.PUBLISHED, defs.single().lifecycleStatus)

        assertEquals(1, offers.size)
        assertEquals(OfferStatusDto.PUBLISHED, offers.single().status)
        assertEquals(CatalogueVisibilityDto.PUBLIC, offers.single().visibility)
        assertTrue(offers.single().isPublic)
    }

    @Test
    fun DM_SEED_2_does_not_auto_publish_noncanonical_trello_definition() {
        DeliveryModuleSeeder.seed(modules, catalogue)
        // The stored row is edited with raw SQL, bypassing the service, so that it no longer
        // matches what the seeder writes.
        db.withConnection { c ->
            c.createStatement().use { st ->
                st.executeUpdate(
                    """UPDATE module_definition
                       SET lifecycle_status='DRAFT', description='Custom draft'
                       WHERE "key"='trello'""",
                )
            }
        }

        // This reseed must keep both the DRAFT status and the custom description rather than
        // restoring the seeded values.
        DeliveryModuleSeeder.seed(modules, catalogue)

        val summary = modules.listModuleDefinitions().first { it.key == "trello" }
        // The full definition is read back by id to check the stored description.
        val detail = modules.moduleDefinition(summary.id)!!
        assertEquals(ModuleLifecycleDto.DRAFT, detail.lifecycleStatus)
        assertEquals("Custom draft", detail.description)
    }
}
