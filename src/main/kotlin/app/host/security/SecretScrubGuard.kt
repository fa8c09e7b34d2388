package app.host.security

/** A prompt still holds something that looks like a secret, so it may not be sent to a model. */
class SecretInPromptException(val findings: List<String>) :
    RuntimeException("Prompt refused: it holds secret-like material (${findings.joinToString()})")

/**
 * Finds secret-like material in text that is about to leave the host in a prompt. It reports the
 * kind of each finding only, never the matched value, so the report itself holds no secret.
 */
object SecretScrubGuard {
    /**
     * Kinds are reported in this list's order. The lookarounds keep the digit run from matching
     * inside identifiers, decimals or dash-joined ids. For example, "v.1234567890123" does not
     * match because a dot comes before it. A run of 20 or more digits never matches either,
     * because every 13-to-19-digit slice of it has a digit on one side.
     */
    private val patterns: List<Pair<String, Regex>> = listOf(
        "PRIVATE_KEY" to Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----"),
        "AWS_ACCESS_KEY" to Regex("\\b(AKIA|ASIA)[0-9A-Z]{16}\\b"),
        "GITHUB_TOKEN" to Regex("\\b(ghp|gho|ghu|ghs|ghr)_[A-Za-z0-9]{36,}\\b"),
        "API_KEY" to Regex("\\bsk-[A-Za-z0-9_-]{20,}\\b"),
        "SLACK_TOKEN" to Regex("\\bxox[abprs]-[A-Za-z0-9-]{10,}\\b"),
        "BEARER_TOKEN" to Regex("(?i)\\bbearer\\s+[A-Za-z0-9._~+/-]{20,}=*"),
        // Payment-card and account numbers: a standalone run of 13 to 19 digits.
        "CARD_OR_ACCOUNT_NUMBER" to Regex("(?<![\\w.-])\\d{13,19}(?![\\w.-])"),
    )

    /** The kinds of secret-like material found in [text], in pattern order; empty when clean. */
    fun scan(text: String): List<String> = patterns.filter { (_, pattern) -> pattern.containsMatchIn(text) }.map { it.first }

    /** Throws [SecretInPromptException] when [text] holds secret-like material. */
    fun requireClean(text: String) {
        // The findings are kind names only, so the exception message built from them repeats no
        // matched text.
        val findings = scan(text)
        if (findings.isNotEmpty()) throw SecretInPromptException(findings)
    }
}
