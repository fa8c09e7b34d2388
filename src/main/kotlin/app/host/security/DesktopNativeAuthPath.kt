package app.host.security

/**
 * Lowercase hex only and the whole path must match, so an uppercase attempt id or a trailing slash
 * is not a native auth path.
 */
private val NATIVE_AUTH_PATH = Regex("^/api/account/auth/native/(start|[0-9a-f]{64}/oauth2/v2\\.0/(initiate|challenge|token|introspect))$")

/**
 * True for exactly the fixed native sign-in endpoints of the desktop (start, and the OAuth steps of
 * one full 64-character attempt id). Only these pass the local bootstrap authentication: the
 * desktop has no account yet while it signs in, and the attempt id is its capability.
 */
fun isDesktopNativeAuthPath(path: String): Boolean = NATIVE_AUTH_PATH.matches(path)
