package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * Announces a file sent to the host in chunks: its size, SHA-256 [digest] (lower-case hex) and
 * chunking, so the host can tell a resumed transfer from a conflicting one.
 */
@Serializable
data class AttachmentTransferMetaDto(
    val transferId: String,
    val conversationId: String,
    val fileName: String,
    val mimeType: String,
    val totalBytes: Long,
    val digest: String,
    val chunkSize: Int,
    val totalChunks: Int,
    val idempotencyKey: String,
)

/** Chunk [index] (from 0) of [totalChunks] of an announced transfer. */
@Serializable
class AttachmentChunkDto(
    val transferId: String,
    val index: Int,
    val totalChunks: Int,
    val bytes: ByteArray,
    val idempotencyKey: String,
)
