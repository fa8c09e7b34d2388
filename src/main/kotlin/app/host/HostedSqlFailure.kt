package app.host

import java.sql.SQLException

private val REJECTED_CLIENT_IP = Regex("""Client with IP address '([0-9]{1,3}(?:\.[0-9]{1,3}){3}|[0-9A-Fa-f:]{2,39})' is not allowed""")

/**
 * What may be logged about a failed hosted database call: the SQL state and vendor code of the
 * first SQL error in the cause chain that carries them, and, for a firewall refusal, the client IP
 * the server rejected (which an operator needs to allow). Driver messages are never passed on, as
 * they may hold connection details or tokens.
 */
fun safeHostedSqlFailureDetail(failure: Throwable): String {
    // Exceptions with neither a SQL state nor a vendor code are skipped. If none is left, the IP
    // is not looked for either.
    val sql = generateSequence(failure) { it.cause }.filterIsInstance<SQLException>()
        .firstOrNull { it.sqlState != null || it.errorCode != 0 }
        ?: return "sqlState=unknown;vendorCode=unknown"
    // This is a separate walk of the whole chain, so the IP may come from a different exception
    // than the codes.
    val ip = generateSequence(failure) { it.cause }.firstNotNullOfOrNull { e -> e.message?.let { REJECTED_CLIENT_IP.find(it)?.groupValues?.get(1) } }
    return listOfNotNull("sqlState=${sql.sqlState}", "vendorCode=${sql.errorCode}", ip?.let { "rejectedClientIp=$it" }).joinToString(";")
}
