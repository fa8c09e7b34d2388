package app.host

import kotlin.test.assertIs

/** Asserts [value] is a [T] and returns it as one, the way the executive-chat scenarios read results. */
internal inline fun <reified T> assertIsOfType(value: Any?): T = assertIs<T>(value)
