package app.host.persistence

import kotlinx.serialization.json.Json

/** JSON for values the conversation tables keep as text (settings, provenance, usage). */
internal val storedJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
