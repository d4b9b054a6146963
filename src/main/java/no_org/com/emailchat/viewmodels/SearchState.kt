/*
 * Phases of a search: not started, running, no results, failed, or results found.
 */
package no_org.com.emailchat.viewmodels

enum class SearchState {
    IDLE,
    LOADING,
    EMPTY,
    ERROR,
    SUCCESS
}
