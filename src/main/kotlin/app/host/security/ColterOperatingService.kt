/*
 * Exposes the companion's requireProvenOwner check as a function value taking one String.
 */
package app.host.security

import app.host.executive.CompanyOperatingSystemService

val colterOperatingService: (String) -> Unit = CompanyOperatingSystemService.Companion::requireProvenOwner
