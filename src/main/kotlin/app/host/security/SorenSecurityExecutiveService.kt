package app.host.security

import app.host.persistence.Database

/** The security platform SOREN reads its posture from. */
class SorenSecurityPlatformService

/** SOREN, the security executive, over the host's database and its security [platform]. */
class SorenSecurityExecutiveService(private val database: Database, private val platform: SorenSecurityPlatformService)
