/*
 * Shares test constants; DAY_MILLIS is 24 × 60 × 60 × 1,000 = 86,400,000.
 */
package app.host.license

internal const val DAY_MILLIS = 24 * 60 * 60 * 1_000L
