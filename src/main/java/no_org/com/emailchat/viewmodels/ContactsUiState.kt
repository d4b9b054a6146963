/*
 * Holds one snapshot of the Contacts screen state: the full contact list, the subset matching the
 * query, a hand-typed address, progress and permission flags, and an optional error message. Two
 * snapshots are equal, and hash alike, only when every property matches.
 */
package no_org.com.emailchat.viewmodels

import no_org.com.emailchat.models.ContactEntity

/**
 * UI state for the Contacts Directory console.
 *
 * [filteredContacts] holds the subset of [contacts] matching [query].
 * [manualEmail] holds an address typed in by hand.
 */
data class ContactsUiState(
    val contacts: List<ContactEntity> = emptyList(),
    val filteredContacts: List<ContactEntity> = emptyList(),
    val query: String = "",
    val manualEmail: String = "",
    val isLoading: Boolean = false,
    val isImporting: Boolean = false,
    val isCreatingDm: Boolean = false,
    val permissionDenied: Boolean = false,
    val error: String? = null
) {
    /**
     * Compares every property in declaration order and returns false at the first difference; the
     * lists compare element by element, using each element's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContactsUiState) return false
        if (contacts != other.contacts) return false
        if (filteredContacts != other.filteredContacts) return false
        if (query != other.query) return false
        if (manualEmail != other.manualEmail) return false
        if (isLoading != other.isLoading) return false
        if (isImporting != other.isImporting) return false
        if (isCreatingDm != other.isCreatingDm) return false
        if (permissionDenied != other.permissionDenied) return false
        if (error != other.error) return false
        return true
    }

    /**
     * Folds in the same properties that equals checks, multiplying the running value by 31 before
     * adding each next hash, so equal states always give equal hashes; a change to either method
     * must be mirrored in the other.
     */
    override fun hashCode(): Int {
        var result = contacts.hashCode()
        result = 31 * result + filteredContacts.hashCode()
        result = 31 * result + query.hashCode()
        result = 31 * result + manualEmail.hashCode()
        result = 31 * result + isLoading.hashCode()
        result = 31 * result + isImporting.hashCode()
        result = 31 * result + isCreatingDm.hashCode()
        result = 31 * result + permissionDenied.hashCode()
        // A null error adds 0 here instead of calling hashCode on null.
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }
}
