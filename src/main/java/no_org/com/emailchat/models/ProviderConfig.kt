/*
 * Holds per-provider mail server settings and a fixed catalogue of known providers. Each
 * ProviderConfig ties a ProviderType to the domains it serves, its IMAP and SMTP hosts and ports,
 * and separate auth schemes for receiving and sending. asAppPasswordVariant derives a
 * password-based copy of an entry, and knownTrashFolderPath maps each ProviderType to a fixed
 * trash folder name.
 */
package no_org.com.emailchat.models

/**
 * smtpPortFallback defaults to null and supportsAppPasswordFallback to false, so an entry that
 * leaves them out offers no second SMTP port and no password fallback.
 */
data class ProviderConfig(
    val providerType: ProviderType,
    val displayName: String,
    val domains: List<String>,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpPortFallback: Int? = null,
    val authType: AuthType,
    val receiveAuthScheme: TransportAuthScheme,
    val sendAuthScheme: TransportAuthScheme,
    val useTLS: Boolean,
    val supportsAppPasswordFallback: Boolean = false
) {
    /**
     * Copies the entry with app-password auth on both transports and keeps its hosts, ports,
     * domains and TLS setting. The fallback flag is cleared so the copy offers no further
     * fallback. Example: Gmail becomes APP_PASSWORD with IMAP_PASSWORD and SMTP_PASSWORD, still on
     * ports 993 and 465 with fallback 587.
     */
    fun asAppPasswordVariant(): ProviderConfig = copy(
        authType = AuthType.APP_PASSWORD,
        receiveAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
        sendAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
        supportsAppPasswordFallback = false
    )

    companion object {
        // Five entries, none of them CUSTOM. Gmail is the only OAUTH2 entry and the only one with
        // supportsAppPasswordFallback set. ProtonMail is the only one without smtpPortFallback. No
        // domain appears in two entries.
        val knownProviders = listOf(
            ProviderConfig(
                providerType = ProviderType.GMAIL,
                displayName = "Gmail",
                domains = listOf("gmail.com", "googlemail.com"),
                imapHost = "imap.gmail.com",
                imapPort = 993,
                smtpHost = "smtp.gmail.com",
                smtpPort = 465,
                smtpPortFallback = 587,
                authType = AuthType.OAUTH2,
                receiveAuthScheme = TransportAuthScheme.XOAUTH2,
                sendAuthScheme = TransportAuthScheme.XOAUTH2,
                useTLS = true,
                supportsAppPasswordFallback = true
            ),
            ProviderConfig(
                providerType = ProviderType.YAHOO,
                displayName = "Yahoo",
                domains = listOf("yahoo.com", "yahoo.co.uk"),
                imapHost = "imap.mail.yahoo.com",
                imapPort = 993,
                smtpHost = "smtp.mail.yahoo.com",
                smtpPort = 465,
                smtpPortFallback = 587,
                authType = AuthType.APP_PASSWORD,
                receiveAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
                sendAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
                useTLS = true
            ),
            ProviderConfig(
                providerType = ProviderType.YANDEX,
                displayName = "Yandex",
                domains = listOf("yandex.ru", "yandex.com", "ya.ru"),
                imapHost = "imap.yandex.ru",
                imapPort = 993,
                smtpHost = "smtp.yandex.ru",
                smtpPort = 465,
                smtpPortFallback = 587,
                authType = AuthType.APP_PASSWORD,
                receiveAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
                sendAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
                useTLS = true
            ),
            ProviderConfig(
                providerType = ProviderType.MAILRU,
                displayName = "Mail.ru",
                domains = listOf("mail.ru", "inbox.ru", "list.ru", "bk.ru"),
                imapHost = "imap.mail.ru",
                imapPort = 993,
                smtpHost = "smtp.mail.ru",
                smtpPort = 465,
                smtpPortFallback = 587,
                authType = AuthType.APP_PASSWORD,
                receiveAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
                sendAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
                useTLS = true
            ),
            ProviderConfig(
                providerType = ProviderType.PROTONMAIL,
                displayName = "ProtonMail",
                domains = listOf("protonmail.com", "proton.me"),
                imapHost = "127.0.0.1",
                imapPort = 1143,
                smtpHost = "127.0.0.1",
                smtpPort = 1025,
                authType = AuthType.APP_PASSWORD,
                receiveAuthScheme = TransportAuthScheme.IMAP_PASSWORD,
                sendAuthScheme = TransportAuthScheme.SMTP_PASSWORD,
                useTLS = true
            )
        )

        // The when covers every ProviderType, so adding an enum constant requires a branch here.
        // CUSTOM returns null because no folder name is known for it.
        fun knownTrashFolderPath(providerType: ProviderType): String? = when (providerType) {
            ProviderType.GMAIL -> "[Gmail]/Trash"
            ProviderType.YAHOO -> "Trash"
            ProviderType.YANDEX -> "Удалённые"
            ProviderType.MAILRU -> "Корзина"
            ProviderType.PROTONMAIL -> "Trash"
            ProviderType.CUSTOM -> null
        }
    }
}
