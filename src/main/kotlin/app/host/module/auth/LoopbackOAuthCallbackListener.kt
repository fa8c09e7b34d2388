package app.host.module.auth

import app.host.account.AccountAuthCallbackListener
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CompletableDeferred

/**
 * Receives the browser's redirect after sign-in on `http://127.0.0.1:<port>/callback`, bound to
 * loopback only, for one answer. The first callback wins; later ones are told the window can close.
 */
class LoopbackOAuthCallbackListener(private val requestedPort: Int = 0) : AccountAuthCallbackListener {
    /** What the authority sent back: a code and its state, or an error. */
    sealed interface OAuthCallbackResult {
        data class Success(val code: String, val state: String) : OAuthCallbackResult
        data class Error(val error: String, val description: String?, val state: String?) : OAuthCallbackResult
    }

    /**
     * A CompletableDeferred completes once. Later complete calls are ignored, which is what lets
     * the first callback win.
     */
    private val result = CompletableDeferred<OAuthCallbackResult>()
    private var server: HttpServer? = null

    @Synchronized
    override fun start(): Int {
        // Calling start again returns the running server's port instead of binding a second one.
        server?.let { return it.address.port }
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default. Binding
        // to loopback keeps other machines out.
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        created.createContext("/callback") { exchange ->
            val query = parseQuery(exchange.requestURI)
            val code = query["code"]
            val state = query["state"]
            // Both code and state are required. A callback missing either becomes an Error, named
            // "invalid_callback" unless the authority sent its own error.
            val outcome = if (code != null && state != null) {
                OAuthCallbackResult.Success(code, state)
            } else {
                OAuthCallbackResult.Error(query["error"] ?: "invalid_callback", query["error_description"], state)
            }
            // State is passed on as received; this listener does not compare it with anything.
            result.complete(outcome)
            val page = "<html><body><p>Sign-in finished. You can close this window.</p></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        created.start()
        server = created
        return created.address.port
    }

    /**
     * Only a callback completes the result. After stop with no callback, await waits until its
     * coroutine is cancelled.
     */
    override suspend fun await(): OAuthCallbackResult = result.await()

    @Synchronized
    override fun stop() {
        // A second lets the answer page of the callback finish before the socket closes.
        server?.stop(1)
        // A later start binds a fresh server, but the result stays the first one received.
        server = null
    }

    private fun parseQuery(uri: URI): Map<String, String> =
        (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.associate { pair ->
            val (name, value) = pair.split('=', limit = 2)
            URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }
}
