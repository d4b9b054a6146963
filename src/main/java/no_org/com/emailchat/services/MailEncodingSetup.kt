package no_org.com.emailchat.services

/**
 * Jakarta Mail reads its mail.mime.* switches from system properties when its MIME classes first
 * load, so install() runs at the start of Application.onCreate, before any mail is built or
 * parsed.
 */
object MailEncodingSetup {
    fun install() {
        // Text and headers without a declared charset are UTF-8, whatever the platform default.
        System.setProperty("mail.mime.charset", "UTF-8")
        // Non-ASCII attachment names are also written and read as RFC 2047 encoded words, which
        // mail clients that ignore RFC 2231 parameters understand. BodyStructureAnalyzer reads
        // both forms.
        System.setProperty("mail.mime.encodefilename", "true")
        System.setProperty("mail.mime.decodefilename", "true")
    }
}
