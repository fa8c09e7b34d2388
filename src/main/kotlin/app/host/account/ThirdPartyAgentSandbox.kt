package app.host.account

import app.host.account.EnterpriseAgentRuntime.Companion.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The sandbox a third-party marketplace agent runs in, from the package the control plane's
 * prepare answer describes (`marketplacePackage`): the package must be the published one
 * (configuration digest, verified provenance), its lifecycle must allow the lane (`INVOKE` only
 * PUBLISHED; the `TEST` lane TESTING too; SUSPENDED or RETIRED never), a request may not carry
 * code to run, its tools must be governed ones (`authorizedTools`) within the per-turn limit, and a
 * tool that reaches outside (`externalNetworkTools`) runs only in the `INVOKE` lane once the
 * operator approved the network, the tool and its HTTPS target. The published caps bound the
 * tokens and time of a turn, and what the agent answers is stripped of secret-like values.
 */
class ThirdPartyAgentSandbox(private val pkg: JsonObject, private val governedTools: List<String>) {
    /**
     * An absent or non-integer cap reads as null, meaning no cap is published.
     */
    val maxTokensPerTurn: Int? get() = pkg["maxTokensPerTurn"]?.let { (it as? JsonPrimitive)?.intOrNull }
    val executionTimeoutMs: Long? get() = pkg["executionTimeoutMs"]?.let { (it as? JsonPrimitive)?.longOrNull }

    /** Refuses [request] in [lane] with an [EnterpriseCallRefused] unless the package allows it. */
    fun admit(lane: String, request: JsonObject) {
        // Only the presence of these field names is checked, whatever their values.
        if (request.keys.any { it in CODE_FIELDS }) refuse(403, "ARBITRARY_CODE_EXECUTION_FORBIDDEN", "Marketplace agents run no code a request brings")
        // The request's digest is optional. The package's own digest and provenance are checked in
        // every case.
        verifyIntegrity(request.string("configurationDigest"))
        // A missing or unknown lifecycle state falls to the refusal.
        when (pkg.string("lifecycleState")) {
            "PUBLISHED" -> Unit
            "TESTING" -> if (lane != "TEST") refuse(403, "AGENT_NOT_PUBLISHED_FOR_INVOKE", "The agent is not published yet")
            else -> refuse(403, "AGENT_SUSPENDED_OR_REVOKED", "The agent is suspended or revoked")
        }
        // A tool is either an object with toolName or a plain string. Anything else is dropped and
        // does not count toward the limit.
        val tools = (request["requestedTools"] as? JsonArray).orEmpty().mapNotNull { tool ->
            ((tool as? JsonObject)?.string("toolName") ?: (tool as? JsonPrimitive)?.contentOrNull)?.let { it to tool }
        }
        val limit = (pkg["maxToolCallsPerTurn"] as? JsonPrimitive)?.intOrNull
        // Over the per-turn limit is 429, not 403. Without a published limit any number passes.
        if (limit != null && tools.size > limit) refuse(429, "TOOL_CALL_LIMIT_EXCEEDED", "At most $limit tool calls per turn")
        val external = strings("externalNetworkTools")
        for ((name, tool) in tools) {
            if (name in external) {
                // Both the request-level target and the tool's own URL, when given, must be
                // approved.
                val targets = listOfNotNull(request.string("toolTargetResource"), ((tool as? JsonObject)?.get("arguments") as? JsonObject)?.string("url"))
                if (lane != "INVOKE" || (pkg["externalNetworkApproved"] as? JsonPrimitive)?.booleanOrNull != true ||
                    name !in strings("approvedExternalTools") || targets.any { !approvedTarget(it) }
                ) refuse(403, "EXTERNAL_NETWORK_RESTRICTED", "$name may not reach outside here")
            } else if (name !in governedTools) {
                refuse(403, "ARBITRARY_CODE_EXECUTION_FORBIDDEN", "$name is not a governed tool of this agent")
            }
        }
        // A request-level target is refused unless some external tool is requested with it, even
        // when no tools are requested at all.
        request.string("toolTargetResource")?.let { target ->
            if (tools.none { it.first in external } || !approvedTarget(target)) refuse(403, "EXTERNAL_NETWORK_RESTRICTED", "The target is not approved")
        }
    }

    private fun verifyIntegrity(requestedDigest: String?) {
        val published = pkg.string("configurationDigest")?.let(::normalDigest)
        // After normalising, the digest must be 64 lowercase hex characters: "SHA256:AB…" becomes
        // "ab…". Provenance must be explicitly true.
        if (published == null || !SHA256.matches(published) || (pkg["provenanceVerified"] as? JsonPrimitive)?.booleanOrNull != true ||
            (requestedDigest != null && normalDigest(requestedDigest) != published)
        ) refuse(403, "PACKAGE_INTEGRITY_VERIFICATION_FAILED", "The agent package does not verify")
    }

    /** An HTTPS URL under one of the operator's approved targets (`approvedExternalTargets`). */
    private fun approvedTarget(target: String): Boolean {
        val uri = runCatching { java.net.URI(target) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() != "https" || uri.host == null || uri.rawUserInfo != null) return false
        // normalize removes "." and ".." segments it can resolve; any that remain, such as a
        // leading "..", refuse the target.
        val path = uri.normalize().path.orEmpty()
        if (path.split('/').any { it == ".." || it == "." }) return false
        return strings("approvedExternalTargets").any { approved ->
            val a = runCatching { java.net.URI(approved) }.getOrNull()
            a != null && a.host.equals(uri.host, ignoreCase = true) && (a.port == uri.port) &&
                (path == a.path.orEmpty() || path.startsWith(a.path.orEmpty().trimEnd('/') + "/"))
        }
    }

    private fun strings(name: String): List<String> = (pkg[name] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    private fun refuse(status: Int, code: String, message: String): Nothing = throw EnterpriseCallRefused(status, code, message)

    companion object {
        /** Request fields that would hand the agent something to execute. */
        val CODE_FIELDS = setOf("shell", "command", "script", "code", "exec", "executable")
        private val SHA256 = Regex("[0-9a-f]{64}")
        // A value matches as "sk-" with 16 or more further characters, or as a dash or
        // underscore-joined name with key, secret, token, password or credential followed by at
        // least one more part. "my-api-key-123" matches; "api-key" alone does not.
        private val SECRET_LIKE = Regex(
            "(?i)\\b(?:sk-[A-Za-z0-9_-]{16,}|[A-Za-z0-9]+(?:[-_][A-Za-z0-9]+)*[-_](?:key|secret|token|password|credential)(?:[-_][A-Za-z0-9]+)+)\\b",
        )

        // Trimmed and lowercased before the prefix is removed, so "SHA256:" is removed too.
        private fun normalDigest(digest: String) = digest.trim().lowercase().removePrefix("sha256:")

        private fun JsonArray?.orEmpty(): List<kotlinx.serialization.json.JsonElement> = this ?: emptyList()

        /** [text] with every secret-like value (keys, tokens, credentials) replaced. */
        fun redactSecrets(text: String): String = SECRET_LIKE.replace(text, "[REDACTED_RUNTIME_SECRET]")
    }
}
