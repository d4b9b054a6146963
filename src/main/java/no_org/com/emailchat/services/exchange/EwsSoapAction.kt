/*
 * Lists the operations the client can request, each paired with the full SOAP action URI that
 * names it when a request is sent.
 */
package no_org.com.emailchat.services.exchange

/**
 * raw holds the exact URI text; every entry shares one namespace base and differs only in the
 * trailing operation name, so a new operation follows that pattern.
 */
enum class EwsSoapAction(val raw: String) {
    FIND_FOLDER("http://schemas.microsoft.com/exchange/services/2006/messages/FindFolder"),
    GET_FOLDER("http://schemas.microsoft.com/exchange/services/2006/messages/GetFolder"),
    FIND_ITEM("http://schemas.microsoft.com/exchange/services/2006/messages/FindItem"),
    GET_ITEM("http://schemas.microsoft.com/exchange/services/2006/messages/GetItem"),
    MOVE_ITEM("http://schemas.microsoft.com/exchange/services/2006/messages/MoveItem"),
    SYNC_FOLDER_ITEMS("http://schemas.microsoft.com/exchange/services/2006/messages/SyncFolderItems"),
    GET_ATTACHMENT("http://schemas.microsoft.com/exchange/services/2006/messages/GetAttachment"),
    UPDATE_ITEM("http://schemas.microsoft.com/exchange/services/2006/messages/UpdateItem"),
    CREATE_ITEM("http://schemas.microsoft.com/exchange/services/2006/messages/CreateItem"),
}
