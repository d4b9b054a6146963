/*
 * Room entity holding one mail account per row of the "accounts" table. It stores the incoming and
 * outgoing server settings, the transport and auth scheme used for each direction, optional
 * Exchange endpoints and metadata, sync progress and an optional owning user. Every constructor
 * parameter is a stored column, and the defaults describe an IMAP/SMTP password account. Equality
 * and hashing depend only on the id, so copies with edited fields still count as the same account.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * A new instance built without an id gets a fresh random UUID, so it becomes a new row rather than
 * replacing an existing one.
 */
@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val emailAddress: String,
    val displayName: String,
    val avatarData: ByteArray? = null,

    val imapHost: String,
    val imapPort: Int = 993,

    val smtpHost: String,
    val smtpPort: Int = 587,
    val smtpPortFallback: Int? = null,
    val smtpPortOverride: Int? = null,

    val credentialKind: CredentialKind = CredentialKind.PASSWORD,
    val providerType: ProviderType,
    val serverFamily: ServerFamily = ServerFamily.STANDARD_MAIL,
    val receiveTransport: ReceiveTransportType = ReceiveTransportType.IMAP,
    val sendTransport: SendTransportType = SendTransportType.SMTP,
    val receiveAuthScheme: TransportAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
    val sendAuthScheme: TransportAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
    val ewsEndpointUrl: String? = null,
    val autodiscoverEndpointUrl: String? = null,
    val exchangeMetadata: ExchangeBootstrapMetadata? = null,

    val lastSyncDate: Instant? = null,
    val isActive: Boolean = false,

    // Name des Sent-Ordners auf dem Server (z.B. "Gesendet", "Sent Items", "Sent")
    val sentFolderName: String? = null,
    val loginUsername: String? = null,

    // Optionaler Provider-spezifischer Sync-State.
    val syncState: AccountSyncState? = null,

    // Verweis auf den zugehörigen AppUser.
    val appUserId: UUID? = null
) {
    // Identität ausschließlich über die id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountEntity) return false
        // All other fields are ignored. For example, copy(displayName = "x") still equals the
        // original, and the ByteArray avatar is never compared by reference.
        return id == other.id
    }

    /**
     * Hashing only the id matches equals, so hash-based sets keep one entry per account even after
     * copy() edits.
     */
    override fun hashCode(): Int = id.hashCode()

    /**
     * contentToString prints the avatar bytes (or "null") instead of the array identity.
     */
    override fun toString(): String =
        "AccountEntity(id=$id, emailAddress=$emailAddress, displayName=$displayName, avatarData=${avatarData.contentToString()}, imapHost=$imapHost, imapPort=$imapPort, smtpHost=$smtpHost, smtpPort=$smtpPort, smtpPortFallback=$smtpPortFallback, smtpPortOverride=$smtpPortOverride, credentialKind=$credentialKind, providerType=$providerType, serverFamily=$serverFamily, receiveTransport=$receiveTransport, sendTransport=$sendTransport, receiveAuthScheme=$receiveAuthScheme, sendAuthScheme=$sendAuthScheme, ewsEndpointUrl=$ewsEndpointUrl, autodiscoverEndpointUrl=$autodiscoverEndpointUrl, exchangeMetadata=$exchangeMetadata, lastSyncDate=$lastSyncDate, isActive=$isActive, sentFolderName=$sentFolderName, loginUsername=$loginUsername, syncState=$syncState, appUserId=$appUserId)"
}
