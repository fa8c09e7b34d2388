package app.host

import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.SkillRepository
import app.host.remote.RemoteRuntime
import app.shared.contracts.http.DiagnosticsCountsDto
import app.shared.contracts.http.DiagnosticsExportDto
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File
import kotlinx.datetime.Clock

/**
 * Serves `GET /api/diagnostics/export`, the state a user can hand to support. It is built live on
 * every call and carries counts and host facts only: no secret or credential reference, provider
 * label or endpoint, title, message, persona or skill text, and not the data folder's path.
 */
fun Route.diagnosticsRoutes(
    providers: ProviderRepository,
    agents: AgentDefinitionRepository,
    conversations: ConversationRepository,
    skills: SkillRepository,
    remote: RemoteRuntime,
    sessionId: String,
    dataDir: String,
) {
    get("/api/diagnostics/export") {
        // The path is read only for the writable and free-space checks below and never enters the
        // response.
        val folder = File(dataDir)
        // Counted afresh on every request, so the export reflects the repositories at the moment
        // of the call.
        val counts = DiagnosticsCountsDto(
            providers = providers.listProviders().size,
            agents = agents.list().size,
            conversations = conversations.countConversations(),
            skills = skills.count(),
            remoteScopedConversations = remote.scopedConversationCount(),
        )
        // A missing folder reports not writable, and File.usableSpace is 0 for a path that names
        // no partition.
        call.respond(
            DiagnosticsExportDto(
                timestamp = Clock.System.now(),
                sessionId = sessionId,
                counts = counts,
                dataDirWritable = folder.isDirectory && folder.canWrite(),
                dataDirFreeBytes = folder.usableSpace,
                redaction = REDACTION,
            ),
        )
    }
}

/**
 * Sent as-is in every export, so it must keep naming what the fields above leave out.
 */
private const val REDACTION =
    "Counts only: secrets, provider labels and endpoints, titles, messages, personas, skill texts and paths are left out"
