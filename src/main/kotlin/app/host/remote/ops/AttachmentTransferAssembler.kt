package app.host.remote.ops

import app.shared.contracts.http.AttachmentChunkDto
import app.shared.contracts.http.AttachmentTransferMetaDto
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Puts chunked attachment transfers back together. A transfer survives an interrupted connection:
 * chunks may come again or late, [missingChunks] says what a resume must still send, and the bytes
 * are handed out only once every chunk is there and they match the announced digest, so corrupted
 * content is never accepted.
 */
class AttachmentTransferAssembler {
    private class Transfer(val meta: AttachmentTransferMetaDto, var touchedAt: Long) {
        val chunks = arrayOfNulls<ByteArray>(meta.totalChunks)
    }

    private val transfers = ConcurrentHashMap<String, Transfer>()

    /**
     * Starts a transfer at [nowMillis], or accepts the same announce again when resuming. A
     * re-announce that differs (another digest or size) is refused, as is chunking that cannot
     * hold the file. Transfers idle for [IDLE_MILLIS] are dropped so abandoned ones do not pile up.
     */
    fun announce(meta: AttachmentTransferMetaDto, nowMillis: Long): Boolean {
        // The idle sweep runs on every announce, so expiry needs no timer. Age counts from the
        // latest announce; a stored chunk does not refresh it.
        transfers.entries.removeIf { nowMillis - it.value.touchedAt > IDLE_MILLIS }
        if (meta.totalBytes < 0 || meta.chunkSize <= 0 || meta.totalChunks < 0) return false
        // Chunk count must be the ceiling of bytes over chunk size. For example 10 bytes in chunks
        // of 4 need 3 chunks, and 0 bytes need 0 chunks.
        if (meta.totalChunks.toLong() != (meta.totalBytes + meta.chunkSize - 1) / meta.chunkSize) return false
        // computeIfAbsent keeps the first announce. A resume is accepted only when its meta equals
        // the stored one.
        val transfer = transfers.computeIfAbsent(meta.transferId) { Transfer(meta, nowMillis) }
        if (transfer.meta != meta) return false
        transfer.touchedAt = nowMillis
        return true
    }

    /**
     * Stores a chunk of an announced transfer; a chunk sent again replaces the earlier copy. A
     * chunk of an unknown transfer, under another key, out of range or of the wrong length is refused.
     */
    fun addChunk(chunk: AttachmentChunkDto): Boolean {
        val transfer = transfers[chunk.transferId] ?: return false
        val meta = transfer.meta
        if (chunk.idempotencyKey != meta.idempotencyKey || chunk.totalChunks != meta.totalChunks) return false
        if (chunk.index !in 0 until meta.totalChunks) return false
        // Only the last chunk may be short. For example 10 bytes in chunks of 4 make chunk 2 hold
        // 10 - 2 * 4 = 2 bytes.
        val expected = if (chunk.index == meta.totalChunks - 1) meta.totalBytes - chunk.index.toLong() * meta.chunkSize else meta.chunkSize.toLong()
        if (chunk.bytes.size.toLong() != expected) return false
        // The bytes are copied so the caller's array cannot alter a stored chunk. The transfer
        // lock orders this against missingChunks and reassemble.
        synchronized(transfer) { transfer.chunks[chunk.index] = chunk.bytes.copyOf() }
        return true
    }

    /**
     * containsKey is needed because missingChunks is empty for an unknown transfer, which would
     * otherwise read as complete.
     */
    fun isComplete(transferId: String): Boolean = transfers.containsKey(transferId) && missingChunks(transferId).isEmpty()

    /** The chunk indexes still to send; none for a transfer the host does not know. */
    fun missingChunks(transferId: String): List<Int> {
        val transfer = transfers[transferId] ?: return emptyList()
        return synchronized(transfer) { transfer.chunks.indices.filter { transfer.chunks[it] == null } }
    }

    /** The whole file, or null while chunks are missing or when the bytes do not match the digest. */
    fun reassemble(transferId: String): ByteArray? {
        val transfer = transfers[transferId] ?: return null
        val bytes = synchronized(transfer) {
            // Returns from reassemble itself, since synchronized is inline.
            if (transfer.chunks.any { it == null }) return null
            transfer.chunks.fold(ByteArray(0)) { all, chunk -> all + chunk!! }
        }
        // The hex digest is lowercase; the comparison ignores case, so an uppercase announced
        // digest still matches.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return bytes.takeIf { digest.equals(transfer.meta.digest, ignoreCase = true) }
    }

    fun discard(transferId: String) {
        transfers.remove(transferId)
    }

    private companion object {
        /**
         * One hour.
         */
        const val IDLE_MILLIS = 60 * 60 * 1000L
    }
}
