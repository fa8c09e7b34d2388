package app.host.model.ssrf

import java.net.InetAddress
import java.net.URI

/**
 * Checks a provider endpoint before the host connects to it. Only http(s) is allowed, the host
 * must resolve (fail closed), and loopback / private / link-local addresses are allowed only for
 * providers running on this machine ([localProviderMode]).
 */
object SsrfGuard {
    sealed interface Result {
        data class Allowed(val host: String) : Result
        data class Rejected(val reason: String) : Result
    }

    fun validate(url: String, localProviderMode: Boolean): Result {
        // Control characters are refused before parsing, whatever the URI parser would make of
        // them.
        if (url.any { it == '\u0000' || it.isISOControl() }) return Result.Rejected("URL contains control characters")
        val uri = runCatching { URI(url) }.getOrElse { return Result.Rejected("URL is malformed: ${it.message}") }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return Result.Rejected("scheme '${uri.scheme}' is not allowed; use http or https")
        // URI.getHost keeps IPv6 literals in brackets; they are trimmed so InetAddress can parse
        // the address.
        val host = uri.host?.trim('[', ']')
        if (host.isNullOrBlank()) return Result.Rejected("URL has no host")
        // A lookup that throws or finds nothing ends in rejection, never in allowing the host.
        val addresses = runCatching { InetAddress.getAllByName(host).toList() }.getOrNull()
        if (addresses.isNullOrEmpty()) return Result.Rejected("host '$host' could not be resolved")
        // Every resolved address is checked, so a name with one private address among public ones
        // is refused.
        if (!localProviderMode && addresses.any(::isPrivate)) {
            return Result.Rejected("host '$host' resolves to a private/loopback address")
        }
        return Result.Allowed(host)
    }

    /**
     * The unique-local range is matched by hand. Masking the low bit maps first bytes 0xFC and
     * 0xFD to 0xFC, and the 16-byte check skips IPv4.
     */
    private fun isPrivate(address: InetAddress): Boolean =
        address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress ||
            address.isAnyLocalAddress || address.isMulticastAddress ||
            // IPv6 unique local addresses (fc00::/7)
            (address.address.size == 16 && (address.address[0].toInt() and 0xFE) == 0xFC)
}
