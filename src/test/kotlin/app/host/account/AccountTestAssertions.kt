package app.host.account

/** Fails unless [value] is a [T]; the account helpers' stand-in for kotlin-test's internal check. */
internal inline fun <reified T> assertIsOfType(value: Any?, message: String? = null) {
    // Null passes only when T is nullable; reified T keeps the check at runtime.
    if (value !is T) throw AssertionError(message ?: "Expected ${T::class.simpleName}, got $value")
}
