/*
 * Names the well-known Exchange folders, each mapped to its standard id string.
 */
package no_org.com.emailchat.services.exchange

enum class EwsDistinguishedFolderId(val raw: String) {
    INBOX("inbox"),
    SENT_ITEMS("sentitems"),
    DELETED_ITEMS("deleteditems"),
    DRAFTS("drafts"),
    MSG_FOLDER_ROOT("msgfolderroot"),
}
