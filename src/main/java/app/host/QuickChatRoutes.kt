package app.host

import app.host.conversation.conversationRoutes

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

internal fun routes(
    withRuntime: Boolean,
    block: suspend (QuickChatRoutesTest.Fixture, HttpClient) -> Unit,
) = testApplication {
    val fixture = QuickChatRoutesTest.Fixture()
    application {
        // encodeDefaults makes the server emit fields left at their default values, so responses
        // carry every field.
        install(ContentNegotiation) { json(Json { encodeDefaults = true }) }
        routing {
            conversationRoutes(
                service = fixture.service,
                conversationRuntime = if (withRuntime) fixture.runtime else null,
            )
        }
    }
    val client = createClient {
        install(ClientContentNegotiation) {
            json()
        }
    }
    try {
        block(fixture, client)
    } finally {
        fixture.close()
    }
}
