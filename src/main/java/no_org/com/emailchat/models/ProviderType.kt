/*
 * Mail provider kinds; CUSTOM has no catalogue entry and no trash folder path.
 */
package no_org.com.emailchat.models

enum class ProviderType {
    GMAIL,
    YAHOO,
    YANDEX,
    MAILRU,
    PROTONMAIL,
    CUSTOM
}
