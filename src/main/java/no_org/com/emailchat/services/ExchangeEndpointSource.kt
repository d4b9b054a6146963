package no_org.com.emailchat.services

/**
 * Where a candidate came from: typed in by the user, answered by autodiscover, or guessed from the
 * domain.
 */
enum class ExchangeEndpointSource {
    MANUAL,
    AUTODISCOVER,
    HEURISTIC,
}
