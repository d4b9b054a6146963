/*
 * Exception whose message names the account's id, server family and send transport.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

internal class UnsupportedDeliveryRoute(account: AccountEntity) : Exception(
    "Unsupported delivery route for account ${account.id}: serverFamily=${account.serverFamily} sendTransport=${account.sendTransport}."
)
