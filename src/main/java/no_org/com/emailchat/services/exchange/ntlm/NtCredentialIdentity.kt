package no_org.com.emailchat.services.exchange.ntlm

/**
 * The user and domain NTLM signs in with. A null domain lets the AUTHENTICATE message take the
 * server's target name instead.
 */
class NtCredentialIdentity(
    val username: String,
    val domain: String?,
) {
    companion object {
        /**
         * Reads `DOMAIN\name`, `name@domain` or a bare name. Returns null for a blank name or one
         * whose name or domain part is empty.
         */
        fun parse(user: String): NtCredentialIdentity? {
            val trimmed = user.trim()
            if (trimmed.isEmpty()) return null
            val (name, domain) = when {
                '\\' in trimmed -> trimmed.substringAfter('\\') to trimmed.substringBefore('\\')
                '@' in trimmed -> trimmed.substringBeforeLast('@') to trimmed.substringAfterLast('@')
                else -> return NtCredentialIdentity(trimmed, null)
            }
            if (name.isEmpty() || domain.isEmpty()) return null
            return NtCredentialIdentity(name, domain)
        }
    }
}
