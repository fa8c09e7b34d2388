package app.host.attachment

import app.host.conversation.QuickChatResponseRuntime
import app.host.persistence.AttachmentRepository
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.ExecutionLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.net.InetAddress
import java.net.URI

/**
 * Puts the text of a chat's CSV and Markdown attachments into the prompt of a turn answered by a
 * model on this machine. Files never leave the machine: a turn whose model is not local, or whose
 * runtime is not on loopback, gets no file text. Every file sent with this or an earlier message of
 * the chat is used, so follow-up questions keep their grounding. The text is cut to what fits the
 * local model's context ([contextLimit] tokens shared by [maxConcurrentRequests] slots), secrets are
 * masked before the model sees them, and the reply ends with the files it was grounded on.
 */
class LocalTextAttachmentGroundingService(
    private val attachmentService: AttachmentService,
    private val attachmentRepository: AttachmentRepository,
    private val contextLimit: () -> Int? = { null },
    private val maxConcurrentRequests: () -> Int? = { null },
    private val runtimeBaseUrlProvider: () -> String? = { null },
    private val maxCharsPerAttachmentProvider: () -> Int? = { null },
) {
    /** One file the turn was grounded on; [rows] counts a CSV's data rows (header excluded). */
    data class Source(val attachmentId: String, val fileName: String, val rows: Int?)

    /**
     * What a turn is grounded on: the [context] block for the prompt and its [sources]. [refusal]
     * says why attached files were withheld (then [context] is empty).
     */
    data class Grounding(
        val context: String,
        val sources: List<Source>,
        val truncated: Boolean,
        val redactions: Int,
        val refusal: String? = null,
    )

    /** The grounding of the turn started by [triggerMessageId], for a model at [location] reached through [endpoint]. */
    fun groundForLocalTurn(conversationId: String, triggerMessageId: String, location: ExecutionLocation, endpoint: String): Grounding {
        /**
         * Files keep the repository's order, and earlier files take the budget first. Only CSV,
         * Markdown and plain-text files are used.
         */
        val attached = attachmentRepository.attachedUpTo(conversationId, triggerMessageId)
            .mapNotNull { attachmentRepository.get(it, conversationId) }
            .filter { isGroundable(it.fileName, it.mimeType) }
        /**
         * With no usable files there is no refusal either, so the reply gets no footer.
         */
        if (attached.isEmpty()) return Grounding("", emptyList(), truncated = false, redactions = 0)
        /**
         * The model is checked only once files exist, so a remote turn without files carries no
         * refusal note.
         */
        refusal(location, endpoint)?.let { return Grounding("", emptyList(), truncated = false, redactions = 0, refusal = it) }

        /**
         * With the defaults (4096 tokens, one slot), the budget is (4096 − 1024) × 4 = 12,288
         * characters.
         */
        var budget = (tokenBudget() * CHARS_PER_TOKEN).coerceAtLeast(0)
        val perFile = maxCharsPerAttachmentProvider()
        var truncated = false
        var redactions = 0
        val sources = mutableListOf<Source>()
        val blocks = mutableListOf<String>()
        for (attachment in attached) {
            // Once the budget is spent, the remaining files are left out of both the context and
            // the sources.
            if (budget <= 0) { truncated = true; break }
            // A file whose bytes are missing is skipped without a note.
            val text = attachmentService.bytes(attachment.id, conversationId)?.toString(Charsets.UTF_8) ?: continue
            val csv = isCsv(attachment.fileName, attachment.mimeType)
            // CSV is masked cell by cell. Other text is trimmed and masked as a whole.
            val rendered = if (csv) renderCsv(parseCsv(text)) else redact(text.trim()).let { (clean, n) -> RenderedText(clean.lines(), null, n) }
            val lines = rendered.lines
            redactions += rendered.masked
            // A per-file cap never lets one file exceed the budget still left.
            val limit = minOf(budget, perFile ?: Int.MAX_VALUE)
            val kept = keepWithin(lines, limit)
            if (kept.size < lines.size) truncated = true
            val omitted = lines.size - kept.size
            // The note tells the model that lines were cut, so it does not treat the kept part as
            // the whole file.
            val body = kept.joinToString("\n") + if (omitted > 0) "\n[... $omitted more lines omitted to fit the local model's context]" else ""
            val rows = if (csv) rendered.rows else null
            blocks += "### ${attachment.fileName}" + (rows?.let { " (CSV, $it rows)" } ?: "") + "\n" + body
            // Only the body is charged to the budget, including the omitted-lines note. The
            // heading line is not charged.
            budget -= body.length
            sources += Source(attachment.id, attachment.fileName, rows)
        }
        val context = if (blocks.isEmpty()) "" else
            "Attached files (processed locally). Answer from them, quoting exact names and numbers:\n\n" + blocks.joinToString("\n\n")
        return Grounding(context, sources, truncated, redactions)
    }

    /** The quick-chat prompt with the file text placed before the conversation, so the question stays last. */
    fun injectIntoQuickChatPrompt(basePrompt: String, grounding: Grounding): String =
        if (grounding.context.isEmpty()) basePrompt else grounding.context + "\n\n" + basePrompt

    /** The model's reply followed by a line naming the files it was grounded on (or why none were used). */
    fun wrapModelStreamWithAttribution(stream: Flow<ModelStreamEvent>, grounding: Grounding): Flow<ModelStreamEvent> {
        // Without a footer, the original flow is returned unchanged.
        val footer = attribution(grounding) ?: return stream
        return flow {
            // The footer follows only after the upstream flow completes. If the upstream throws,
            // no footer is emitted.
            stream.collect { emit(it) }
            emit(ModelStreamEvent.Text(footer))
        }
    }

    /**
     * The reply to [clientMessages] through [upstream], grounded on the chat's files when the run
     * has a trigger message; the runtime is the one [runtimeBaseUrlProvider] names.
     */
    suspend fun stream(
        conversationId: String,
        triggerMessageId: String?,
        prepared: QuickChatResponseRuntime.ModelResolution.Available,
        upstream: suspend (String) -> Flow<ModelStreamEvent>,
        clientMessages: String,
    ): Flow<ModelStreamEvent> {
        // A run with no trigger message gets no file text and no footer.
        if (triggerMessageId == null) return upstream(clientMessages)
        // Without a configured runtime URL, LOCAL_RUNTIME is used, and its local scheme passes the
        // loopback check.
        val grounding = groundForLocalTurn(conversationId, triggerMessageId, prepared.location, runtimeBaseUrlProvider() ?: LOCAL_RUNTIME)
        return wrapModelStreamWithAttribution(upstream(injectIntoQuickChatPrompt(clientMessages, grounding)), grounding)
    }

    /**
     * The quick-chat runtime's per-run model transform: a local model's prompts are grounded on the
     * files sent up to the run's trigger message; the runtime is checked at its provider's endpoint
     * ([endpointOf], null for one the host runs itself). Other models are left as they are.
     */
    fun groundedQuickChatModel(
        runs: QuickChatRunRepository,
        endpointOf: (providerId: String) -> String?,
    ): (String, String, QuickChatResponseRuntime.ModelResolution) -> QuickChatResponseRuntime.ModelResolution = { conversationId, runId, model ->
        val trigger = runs.byId(runId)?.triggerMessageId
        if (model !is QuickChatResponseRuntime.ModelResolution.Available || model.location != ExecutionLocation.LOCAL || trigger == null) {
            // Non-local models, unavailable models and runs without a trigger message pass through
            // unchanged.
            model
        } else {
            // The original stream is captured before copying, so the new lambda calls the original
            // rather than itself.
            val upstream = model.stream
            model.copy(stream = { prompt ->
                val grounding = groundForLocalTurn(conversationId, trigger, model.location, endpointOf(model.providerId) ?: LOCAL_RUNTIME)
                wrapModelStreamWithAttribution(upstream(injectIntoQuickChatPrompt(prompt, grounding)), grounding)
            })
        }
    }

    private fun attribution(grounding: Grounding): String? = when {
        // A refusal takes precedence, so a withheld turn says why instead of listing sources.
        grounding.refusal != null -> "\n\nAttached files were not sent to this model: ${grounding.refusal}"
        grounding.sources.isEmpty() -> null
        else -> "\n\nSources (processed locally on this Mac): " +
            grounding.sources.joinToString(", ") { s -> s.fileName + (s.rows?.let { " ($it rows)" } ?: "") } +
            if (grounding.truncated) " (truncated to fit the local model's context)" else ""
    }

    /** Why files may not go to this model: it must be local and reached on loopback only. */
    private fun refusal(location: ExecutionLocation, endpoint: String): String? {
        if (location != ExecutionLocation.LOCAL) return "the model does not run on this machine"
        // Both the turn's endpoint and the configured runtime URL must be on loopback.
        val urls = listOfNotNull(endpoint, runtimeBaseUrlProvider())
        return urls.firstOrNull { !isLoopback(it) }?.let { "the model runtime $it is not on loopback" }
    }

    // Example: 8192 tokens over 4 slots gives 2048 per slot, less 1024 reserved, for 1024. With
    // 1000 tokens and one slot, the reserve is capped at half, giving 500.
    private fun tokenBudget(): Int {
        val slots = (maxConcurrentRequests() ?: 1).coerceAtLeast(1)
        val perSlot = (contextLimit() ?: DEFAULT_CONTEXT_TOKENS) / slots
        return perSlot - RESERVED_TOKENS.coerceAtMost(perSlot / 2)
    }

    private class RenderedText(val lines: List<String>, val rows: Int?, val masked: Int)

    /** A CSV as a Markdown table; values of columns named like secrets are masked entirely, others scanned for secrets. */
    private fun renderCsv(records: List<List<String>>): RenderedText {
        /**
         * An empty CSV yields no lines and 0 rows.
         */
        if (records.isEmpty()) return RenderedText(emptyList(), 0, 0)
        val header = records.first()
        /**
         * Columns are masked by header name, e.g. "API Key" or "db_password".
         */
        val secretColumns = header.indices.filter { SECRET_NAME.containsMatchIn(header[it]) }.toSet()
        var masked = 0
        fun cell(index: Int, value: String): String = when {
            // Empty cells in secret columns stay empty and are not counted as masked.
            index in secretColumns && value.isNotEmpty() -> REDACTED.also { masked++ }
            else -> redact(value).let { (clean, n) -> masked += n; clean }
        }
        /**
         * Pipes are escaped and line breaks flattened, so each record stays one Markdown table
         * row.
         */
        fun row(cells: List<String>) = cells.joinToString(" | ", "| ", " |") { it.replace("|", "\\|").replace("\r\n", " ").replace('\n', ' ') }
        /**
         * The separator row has one "---" cell per header column. The header itself is not masked.
         */
        val lines = listOf(row(header), header.joinToString("|", "|", "|") { "---" }) +
            records.drop(1).map { cells -> row(cells.mapIndexed(::cell)) }
        /**
         * The row count excludes the header, e.g. three records give 2 rows.
         */
        return RenderedText(lines, records.size - 1, masked)
    }

    /** [text] with every secret masked, and how many were found. */
    private fun redact(text: String): Pair<String, Int> {
        var count = 0
        // Patterns run in order, each over the previous result. The key-value pattern skips values
        // already masked, so nothing is counted twice.
        val clean = SECRET_PATTERNS.fold(text) { current, pattern ->
            pattern.replace(current) { match ->
                count++
                // A key-value secret keeps its key (group 1, where the pattern has one).
                (match.groups.takeIf { it.size > 1 }?.get(1)?.value ?: "") + REDACTED
            }
        }
        return clean to count
    }

    /** The leading whole lines that fit in [limit] characters. */
    private fun keepWithin(lines: List<String>, limit: Int): List<String> {
        var used = 0
        // Each line costs its length plus a newline. Taking stops at the first line that does not
        // fit. Example: limit 10 with "abcd", "efg", "hi" keeps 5 + 4 = 9 characters, i.e. two
        // lines.
        return lines.takeWhile { line -> (used + line.length + 1 <= limit).also { if (it) used += line.length + 1 } }
    }

    companion object {
        const val LOCAL_RUNTIME = "local://llama-server"
        private const val DEFAULT_CONTEXT_TOKENS = 4096
        /** Tokens kept free for the chat's instructions, history, question and the answer. */
        private const val RESERVED_TOKENS = 1024
        /** A conservative characters-per-token estimate for English text and numbers. */
        private const val CHARS_PER_TOKEN = 4
        private const val REDACTED = "[REDACTED]"
        private val SECRET_NAME = Regex("(?i)(password|passwd|secret|api[_ -]?key|token|credential|private[_ -]?key)")
        /**
         * Without an END marker, the private-key pattern masks everything up to the end of the
         * text.
         */
        private val SECRET_PATTERNS = listOf(
            Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)"),
            Regex("(?i)((?:password|passwd|secret|api[_-]?key|access[_-]?token|auth[_-]?token|token)\\s*[:=]\\s*)(?!\\[REDACTED])\\S+"),
            Regex("\\b(?:sk|pk|rk)-[A-Za-z0-9_-]{16,}"),
            Regex("\\bAKIA[0-9A-Z]{16}\\b"),
            Regex("\\bgh[pousr]_[A-Za-z0-9]{30,}"),
            Regex("\\bxox[abpr]-[A-Za-z0-9-]{10,}"),
            Regex("(?i)\\bbearer\\s+[A-Za-z0-9._~+/-]{16,}=*"),
        )

        private fun isCsv(name: String, mime: String) = mime == "text/csv" || name.lowercase().endsWith(".csv")

        private fun isGroundable(name: String, mime: String) = isCsv(name, mime) || mime == "text/markdown" || mime == "text/plain" ||
            name.substringAfterLast('.', "").lowercase() in setOf("md", "markdown", "txt")

        /** True for `local://` runtimes the host supervises and for http(s) URLs whose host is a loopback address. */
        fun isLoopback(endpoint: String): Boolean {
            // An endpoint that does not parse as a URI is never treated as loopback.
            val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
            if (uri.scheme == "local") return true
            if (uri.scheme != "http" && uri.scheme != "https") return false
            // Brackets are removed from IPv6 hosts, so "[::1]" is checked as "::1".
            val host = uri.host?.removeSurrounding("[", "]") ?: return false
            if (host.equals("localhost", ignoreCase = true)) return true
            // Only IP literals are resolved. Other host names, apart from "localhost", are refused
            // without a DNS lookup.
            val literal = host.matches(Regex("[0-9.]+")) || host.contains(':')
            return literal && runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
        }

        /**
         * Records of an RFC 4180 CSV: fields split by commas, CRLF or LF ends a record, a quoted field
         * may hold commas, line breaks and doubled quotes. Blank trailing lines are dropped.
         */
        fun parseCsv(text: String): List<List<String>> {
            val records = mutableListOf<List<String>>()
            var record = mutableListOf<String>()
            val field = StringBuilder()
            var quoted = false
            var i = 0
            fun endField() { record += field.toString(); field.clear() }
            // A record that is a single empty field, i.e. a blank line, is dropped.
            fun endRecord() { endField(); if (record.size > 1 || record[0].isNotEmpty()) records += record; record = mutableListOf() }
            while (i < text.length) {
                val ch = text[i]
                when {
                    // Inside quotes, a doubled quote is one literal quote, and both characters are
                    // consumed.
                    quoted && ch == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                    quoted && ch == '"' -> quoted = false
                    quoted -> field.append(ch)
                    // A quote opens a quoted field only at the start of a field. Elsewhere it is
                    // kept as a literal character.
                    ch == '"' && field.isEmpty() -> quoted = true
                    ch == ',' -> endField()
                    // CRLF is consumed as one record break, so it yields no extra empty record.
                    ch == '\r' && text.getOrNull(i + 1) == '\n' -> { endRecord(); i++ }
                    ch == '\n' || ch == '\r' -> endRecord()
                    else -> field.append(ch)
                }
                i++
            }
            // The last record is kept even when the text has no final line break.
            if (field.isNotEmpty() || record.isNotEmpty()) endRecord()
            return records
        }
    }
}
