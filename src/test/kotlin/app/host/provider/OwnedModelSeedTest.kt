/*
 * Checks that a whitespace-separated owned-model setting (kind, endpoint, model id) passed to
 * OwnedModelSeed.ensure becomes a provider and a model that ModelRegistry lists and can assign.
 * The provider repository and the registry share one database in a new temporary directory, so
 * what ensure writes is exactly what the registry reads back.
 */
package app.host.provider

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderRepository
import app.host.security.InMemoryCredentialStore
import app.shared.contracts.http.ProviderType
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class OwnedModelSeedTest {
    /** The setting becomes a usable registry model; a restart keeps an operator's switch-off; an unknown kind is refused. */
    @Test fun the_owned_model_setting_registers_a_usable_model_and_keeps_a_disabled_provider_off() {
        val db = Database.open(Files.createTempDirectory("owned-model").resolve("app.db").toString())
        val providers = ProviderRepository(db)
        val registry = ModelRegistry(providers, ModelAssignmentRepository(db), ModelProviderFactory(InMemoryCredentialStore()), RealtimeBroadcaster())
        // The double space after the kind still parses, and the seeded provider is then found
        // under the id delivery-owned-ollama.
        OwnedModelSeed.ensure("ollama  http://127.0.0.1:11434 qwen2.5-coder:7b", providers)
        val model = registry.listModels().single { it.providerId == "delivery-owned-ollama" && it.modelId == "qwen2.5-coder:7b" }
        assertEquals(OwnedModelSeed.MODEL_ID, model.id)
        assertEquals(ProviderType.OLLAMA, providers.provider("delivery-owned-ollama")?.type)
        assertEquals("http://127.0.0.1:11434", providers.provider("delivery-owned-ollama")?.endpoint)
        assertNull(registry.modelAssignmentFailure(model.id))

        // Running ensure again after the provider is switched off must not switch it back on, so
        // the assignment then fails with PROVIDER_UNAVAILABLE; an anthropic setting is refused
        // with IllegalArgumentException.
        providers.setProviderEnabled("delivery-owned-ollama", false)
        OwnedModelSeed.ensure("ollama http://127.0.0.1:11434 qwen2.5-coder:7b", providers)
        assertEquals("PROVIDER_UNAVAILABLE", registry.modelAssignmentFailure(model.id))
        assertFailsWith<IllegalArgumentException> { OwnedModelSeed.ensure("anthropic http://127.0.0.1:1 m", providers) }
    }
}
