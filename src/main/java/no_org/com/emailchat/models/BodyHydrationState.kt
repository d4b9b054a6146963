/*
 * How much of a body is loaded: none, partial or full.
 */
package no_org.com.emailchat.models

enum class BodyHydrationState {
    NOT_HYDRATED,
    PARTIAL,
    FULL
}
