package app.host.account

// Token exchanger that counts the attempt and then fails: state validation must reject the callback before any exchange.
internal fun failOnTokenExchange(onExchange: () -> Unit): suspend (TokenExchangeRequest) -> EntraTokenSet = {
    onExchange()
    throw IllegalStateException("state validation must happen before token exchange")
}
