package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** How much the workspace holds, by kind; numbers only. */
@Serializable
data class DiagnosticsCountsDto(
    val providers: Int,
    val agents: Int,
    val conversations: Int,
    val skills: Int,
    val remoteScopedConversations: Int,
)

/**
 * A support export of the host's state, made at [timestamp]. It holds counts and host facts
 * only; [redaction] states what was left out.
 */
@Serializable
data class DiagnosticsExportDto(
    val timestamp: Instant,
    val sessionId: String,
    val counts: DiagnosticsCountsDto,
    val dataDirWritable: Boolean,
    val dataDirFreeBytes: Long,
    val redaction: String,
)
