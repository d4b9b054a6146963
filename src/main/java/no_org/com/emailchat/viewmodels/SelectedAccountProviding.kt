/*
 * Supplies the currently selected account, or null when none is selected.
 */
package no_org.com.emailchat.viewmodels

import no_org.com.emailchat.models.AccountEntity

interface SelectedAccountProviding {
    suspend fun getSelectedAccount(): AccountEntity?
}
