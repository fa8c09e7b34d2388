package app.host.institution

/** What a probe brought back: references to the evidence it saw and its summary, kept as data. */
data class ProbeResult(val evidence: List<String>, val summary: String)

/** A probe would take (or, running over time, took) a mission cell past its authority envelope. */
class EnvelopeExceededException(message: String) : RuntimeException(message)
