package no_org.com.emailchat.services

/**
 * MANUAL is the EWS URL the user typed; HEURISTIC is a guessed URL that is trusted less than a
 * discovered one.
 */
enum class ExchangeEndpointSource {
    MANUAL,
    HEURISTIC,
}
