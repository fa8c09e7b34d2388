package app.host.persistence

/** A stored provider as the adapter factory reads it. */
typealias ProviderRecord = app.host.provider.ProviderConfig
