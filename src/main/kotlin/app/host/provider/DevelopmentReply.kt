package app.host.provider

/**
 * The development provider's answer, worked out from the prompt alone so a chat can run on a
 * host without any model server: it answers the last user turn (arithmetic is computed), names
 * the turn's key terms and relates it to the previous turn. It is no language model and says so.
 */
fun developmentReply(prompt: String): String {
    // Turns are split on blank lines, and only blocks starting "USER: " count. For example, "USER:
    // hi\n\nASSISTANT: ok\n\nUSER: 2+3" gives ["hi", "2+3"].
    val turns = prompt.split("\n\n").filter { it.startsWith("USER: ") }.map { it.removePrefix("USER: ").trim() }
    // With no USER turns, the last line of the prompt is answered. An empty prompt gives an empty
    // question.
    val question = turns.lastOrNull() ?: prompt.trim().lines().lastOrNull().orEmpty()
    val parts = mutableListOf("Development provider (no language model) answering:")
    arithmetic(question)?.let { parts += it }
    // Splits on anything but letters and digits, so "2+3" counts as two words.
    val words = question.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    // Keeps at most five terms longer than three characters. distinct() is case-sensitive, so
    // "Model" and "model" both count.
    val keyTerms = words.filter { it.length > 3 && it.lowercase() !in STOP_WORDS }.distinct().take(5)
    parts += if (keyTerms.isEmpty()) "Your message has ${words.size} words." else "Your message (${words.size} words) is about ${keyTerms.joinToString(", ")}."
    // The previous turn is cut to 60 characters to keep the reply short.
    if (turns.size > 1) parts += "This is turn ${turns.size} of the chat; before, you wrote \"${turns[turns.size - 2].take(60)}\"."
    return parts.joinToString(" ")
}

private val STOP_WORDS = setOf("what", "which", "when", "where", "this", "that", "with", "from", "have", "does", "about", "your", "please", "would", "could", "there")

/** The result of the first `a op b` in [text], if any. */
private fun arithmetic(text: String): String? {
    // Only the first match is used. The operators "x" and "×" fall to the else branch and
    // multiply.
    val match = Regex("""(-?\d+(?:\.\d+)?)\s*([-+*/x×])\s*(-?\d+(?:\.\d+)?)""").find(text) ?: return null
    val (left, op, right) = match.destructured
    val a = left.toBigDecimal()
    val b = right.toBigDecimal()
    val result = when (op) {
        "+" -> a + b
        "-" -> a - b
        "/" -> if (b.signum() == 0) return "${match.value} has no value (division by zero)." else a.divide(b, java.math.MathContext.DECIMAL64)
        else -> a * b
    }
    // stripTrailingZeros turns 2.5+0.5 into 3, and toPlainString keeps 10*10 as 100 rather than
    // 1E+2.
    return "${match.value} = ${result.stripTrailingZeros().toPlainString()}."
}
