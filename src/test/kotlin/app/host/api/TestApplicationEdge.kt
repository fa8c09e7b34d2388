package app.host.api

import io.ktor.server.testing.TestApplicationBuilder

/** [Application.installErrorHandling] on the application the `testApplication` block it is called in builds. */
context(builder: TestApplicationBuilder)
fun installErrorHandling() = builder.application { this.installErrorHandling() }

/** [Application.configureRateLimiting] on the application the `testApplication` block it is called in builds. */
context(builder: TestApplicationBuilder)
fun configureRateLimiting(defaults: RateLimitDefaults) = builder.application { this.configureRateLimiting(defaults) }
