package app.host.account

/** The Graph transport of the connector verification block: the canned Graph of [MockGraph]. */
typealias MockGraphTransport = MockGraph
