/*
 * Holds one rate between a from code and a to code, with all three kept as strings.
 */
package app.host.executive

data class KernelFx(val from: String, val to: String, val rate: String)
