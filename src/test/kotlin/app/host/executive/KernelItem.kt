/*
 * Named input value with its unit, where evidenceId falls back to the name unless one is given.
 */
package app.host.executive

data class KernelItem(val name: String, val value: String, val unit: String, val currency: String? = null, val evidenceId: String = name)
