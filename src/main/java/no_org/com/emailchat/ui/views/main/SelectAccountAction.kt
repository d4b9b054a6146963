/*
 * Passes an account UUID as its string form to a suspending callback.
 */
package no_org.com.emailchat.ui.views.main

import java.util.UUID

internal suspend fun selectAccountAction(
    onSelectAccount: suspend (String) -> Unit,
    id: UUID,
) = onSelectAccount(id.toString())
