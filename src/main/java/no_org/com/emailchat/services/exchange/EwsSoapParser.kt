/*
 * Turns raw EWS SOAP response bytes into model objects and typed errors. Each public parse method
 * first calls parseRootNode, which builds a node tree and throws a SoapFault if a Fault element
 * appears anywhere. It then calls successResponseMessages, which finds the operation's response
 * messages by local name and throws on the first one that reports failure. Per-element helpers
 * then map child nodes to models, silently dropping entries that lack a required id or name.
 * Failures are classified as throttling (with a retry hint read from Value elements) or as general
 * server errors. parseStructuredErrorResponse applies the same failure rules but returns the error
 * instead of throwing it.
 */
package no_org.com.emailchat.services.exchange

import android.util.Base64
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import no_org.com.emailchat.models.EWSBodyKind
import org.xmlpull.v1.XmlPullParserException

/**
 * Holds no fields, and each parse call creates its own EwsXmlTreeBuilder, so calls share no state.
 */
class EwsSoapParser {
    /**
     * Matches any element whose local name ends in ResponseMessage, so it works for every
     * operation. It returns the first failing message's error in document order. It returns null
     * when all messages succeed, when there are none, or when any Exception other than a SoapFault
     * is raised while parsing.
     */
    fun parseStructuredErrorResponse(data: ByteArray): EwsError? {
        return try {
            val root = parseRootNode(data)
            for (response in root.descendants { it.localName.endsWith("ResponseMessage") }) {
                // A missing ResponseClass counts as success. The comparison is lowercase, so both
                // "Error" and "Warning" count as failures.
                val responseClass = response.attribute("ResponseClass")?.lowercase() ?: "success"
                val responseCode = response.firstDescendant("ResponseCode")?.trimmedText?.takeIf { it.isNotEmpty() }
                val messageText = response.firstDescendant("MessageText")?.trimmedText?.takeIf { it.isNotEmpty() }
                if (responseClass != "success") {
                    return classifyStructuredError(responseCode, messageText, response)
                }
                // A message can claim success and still carry a real code. For example,
                // ResponseClass="Success" with ResponseCode "ErrorItemNotFound" becomes a
                // ServerError.
                if (responseCode != null && !responseCode.equals("NoError", ignoreCase = true)) {
                    return classifyStructuredError(responseCode, messageText, response)
                }
            }
            null
        } catch (error: EwsError.SoapFault) {
            error
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Folders from all FindFolder response messages are flattened in document order. Children that
     * are not folder elements, or that lack an Id or a DisplayName, are dropped.
     */
    fun parseFindFoldersResponse(data: ByteArray): List<EwsFolder> {
        val root = parseRootNode(data)
        return successResponseMessages("FindFolderResponseMessage", root)
            .flatMap { response ->
                response.firstDescendant("Folders")?.children?.mapNotNull(::parseFolder).orEmpty()
            }
    }

    /**
     * Same flattening as the FindFolder case, applied to GetFolder response messages.
     */
    fun parseGetFoldersResponse(data: ByteArray): List<EwsFolder> {
        val root = parseRootNode(data)
        return successResponseMessages("GetFolderResponseMessage", root)
            .flatMap { response ->
                response.firstDescendant("Folders")?.children?.mapNotNull(::parseFolder).orEmpty()
            }
    }

    /**
     * Only the first FindItem response message is read, and a missing RootFolder throws.
     * IncludesLastItemInRange is read as true when it is absent or is not one of true, false, 1 or
     * 0. Both paging numbers become null when absent or not integers.
     */
    fun parseFindItemsResponse(data: ByteArray): EwsFindItemsResult {
        val root = parseRootNode(data)
        val response = successResponseMessages("FindItemResponseMessage", root).firstOrNull()
            ?: throw EwsError.InvalidResponse("Missing FindItem response message.")
        val rootFolder = response.firstDescendant("RootFolder")
            ?: throw EwsError.InvalidResponse("Missing FindItem RootFolder.")
        val messages = rootFolder.firstDescendant("Items")?.children?.mapNotNull(::parseMessageItem).orEmpty()
        return EwsFindItemsResult(
            items = messages,
            includesLastItemInRange = rootFolder.attribute("IncludesLastItemInRange").parseBool() ?: true,
            indexedPagingOffset = rootFolder.attribute("IndexedPagingOffset").parseInt(),
            totalItemsInView = rootFolder.attribute("TotalItemsInView").parseInt(),
        )
    }

    fun parseGetItemsResponse(data: ByteArray): List<EwsMessageItem> {
        val root = parseRootNode(data)
        return successResponseMessages("GetItemResponseMessage", root)
            .flatMap { response ->
                response.firstDescendant("Items")?.children?.mapNotNull(::parseMessageItem).orEmpty()
            }
    }

    /**
     * Here IncludesLastItemInRange is element text, not an attribute, and it also defaults to
     * true. A missing Changes element yields three empty lists. Deleted entries keep only the Id
     * string, while created and updated entries also keep the ChangeKey. An empty SyncState
     * becomes null.
     */
    fun parseSyncFolderItemsResponse(data: ByteArray): EwsSyncFolderItemsResult {
        val root = parseRootNode(data)
        val response = successResponseMessages("SyncFolderItemsResponseMessage", root).firstOrNull()
            ?: throw EwsError.InvalidResponse("Missing SyncFolderItems response message.")
        val changes = response.firstDescendant("Changes")
        return EwsSyncFolderItemsResult(
            syncState = response.firstDescendant("SyncState")?.trimmedText?.takeIf { it.isNotEmpty() },
            includesLastItemInRange = response.firstDescendant("IncludesLastItemInRange")
                ?.trimmedText
                .parseBool() ?: true,
            createdItemIds = changes
                ?.children("Create")
                ?.mapNotNull(::parseSyncItemIdentifier)
                ?: emptyList(),
            updatedItemIds = changes
                ?.children("Update")
                ?.mapNotNull(::parseSyncItemIdentifier)
                ?: emptyList(),
            deletedItemIds = changes
                ?.children("Delete")
                ?.mapNotNull { it.firstDescendant("ItemId")?.attribute("Id") }
                ?: emptyList(),
        )
    }

    /**
     * Returns only FileAttachment children that have an id, a name and content. A single
     * undecodable attachment makes the whole call throw.
     */
    fun parseGetAttachmentsResponse(data: ByteArray): List<EwsAttachmentContent> {
        val root = parseRootNode(data)
        return successResponseMessages("GetAttachmentResponseMessage", root)
            .flatMap { response ->
                response.firstDescendant("Attachments")?.children?.mapNotNull(::parseAttachmentContent).orEmpty()
            }
    }

    /**
     * Returns nothing; it exists to throw when no MoveItem response message is present or when any
     * of them reports failure.
     */
    fun parseMoveItemResponse(data: ByteArray) {
        val root = parseRootNode(data)
        successResponseMessages("MoveItemResponseMessage", root)
    }

    /**
     * Same throw-only check, for UpdateItem response messages.
     */
    fun parseUpdateItemResponse(data: ByteArray) {
        val root = parseRootNode(data)
        successResponseMessages("UpdateItemResponseMessage", root)
    }

    /**
     * Prefers a Message element under Items and falls back to a generic Item element. It returns
     * null when no ItemId with an Id is found.
     */
    fun parseCreateItemResponse(data: ByteArray): EwsItemIdentifier? {
        val root = parseRootNode(data)
        val response = successResponseMessages("CreateItemResponseMessage", root).firstOrNull() ?: return null
        val items = response.firstDescendant("Items")
        val messageNode = items?.firstDescendant("Message") ?: items?.firstDescendant("Item")
        val itemId = messageNode?.firstDescendant("ItemId") ?: return null
        val itemIdValue = itemId.attribute("Id") ?: return null
        return EwsItemIdentifier(
            id = itemIdValue,
            changeKey = itemId.attribute("ChangeKey"),
        )
    }

    /**
     * When the XML stream breaks partway through, the partly built tree is still checked for a
     * Fault. That way a truncated fault still surfaces as a SoapFault rather than as
     * InvalidResponse.
     */
    private fun parseRootNode(data: ByteArray): EwsXmlNode {
        val builder = EwsXmlTreeBuilder()
        try {
            builder.parse(data)
        } catch (error: XmlPullParserException) {
            builder.root?.firstDescendant("Fault")?.let { fault ->
                throw EwsError.SoapFault(
                    code = fault.firstDescendant("faultcode")?.trimmedText,
                    text = fault.firstDescendant("faultstring")?.trimmedText,
                )
            }
            throw EwsError.InvalidResponse(error.message ?: "Malformed XML.")
        }

        // A null root means no element was read at all, as with empty input.
        val root = builder.root ?: throw EwsError.InvalidResponse("Malformed XML.")
        // Fault detection runs before any response-message lookup, so callers always see a
        // SoapFault rather than a "Missing ..." error.
        root.firstDescendant("Fault")?.let { fault ->
            throw EwsError.SoapFault(
                code = fault.firstDescendant("faultcode")?.trimmedText,
                text = fault.firstDescendant("faultstring")?.trimmedText,
            )
        }
        return root
    }

    /**
     * Uses the same success rules as parseStructuredErrorResponse but throws. Every matching
     * message is checked, so one failure among several fails the whole batch. The full list is
     * returned only when all of them pass.
     */
    private fun successResponseMessages(localName: String, root: EwsXmlNode): List<EwsXmlNode> {
        val responses = root.descendants(localName)
        if (responses.isEmpty()) {
            throw EwsError.InvalidResponse("Missing $localName.")
        }
        responses.forEach { response ->
            val responseClass = response.attribute("ResponseClass")?.lowercase() ?: "success"
            val responseCode = response.firstDescendant("ResponseCode")?.trimmedText?.takeIf { it.isNotEmpty() }
            val messageText = response.firstDescendant("MessageText")?.trimmedText?.takeIf { it.isNotEmpty() }
            if (responseClass != "success") {
                throw classifyStructuredError(responseCode, messageText, response)
            }
            if (responseCode != null && !responseCode.equals("NoError", ignoreCase = true)) {
                throw classifyStructuredError(responseCode, messageText, response)
            }
        }
        return responses
    }

    private fun classifyStructuredError(
        responseCode: String?,
        messageText: String?,
        response: EwsXmlNode,
    ): EwsError {
        // Without a code the error cannot be classed as throttling, so only the message text is
        // kept.
        if (responseCode == null) {
            return EwsError.ServerError(code = null, text = messageText)
        }

        return if (isThrottlingResponseCode(responseCode)) {
            EwsError.Throttled(retryAfterSeconds = retryAfterHint(response))
        } else {
            EwsError.ServerError(code = responseCode, text = messageText)
        }
    }

    /**
     * Scans Value elements in document order and returns the first one whose lowercased Name
     * matches and whose text parses as a number. Values with no name or a non-numeric text are
     * skipped.
     */
    private fun retryAfterHint(response: EwsXmlNode): Double? {
        response.descendants("Value").forEach { value ->
            val name = value.attribute("Name")?.lowercase() ?: return@forEach
            val number = value.trimmedText?.takeIf { it.isNotEmpty() }?.toDoubleOrNull() ?: return@forEach
            // The millisecond check must come first, because "milliseconds" also contains
            // "second". For example, Name="BackOffMilliseconds" with text 5000 yields 5.0 seconds
            // rather than 5000.
            when {
                "millisecond" in name -> return number / 1000.0
                "second" in name || "backoff" in name || "retryafter" in name -> return number
            }
        }
        return null
    }

    /**
     * Compares the code case-insensitively against four throttling codes; every other code becomes
     * a plain ServerError.
     */
    private fun isThrottlingResponseCode(responseCode: String): Boolean {
        return when (responseCode.lowercase()) {
            "errorexceededconnectioncount",
            "errortransienterror",
            "errorexceededsubscriptioncount",
            "errorserverbusy",
            -> true
            else -> false
        }
    }

    private fun parseFolder(node: EwsXmlNode): EwsFolder? {
        // Accepts any element whose name ends in Folder, such as CalendarFolder or SearchFolder.
        if (!node.localName.endsWith("Folder")) return null

        // The FolderId Id and a non-empty DisplayName are required, and the folder is dropped
        // without them. The three counts become null when absent or not integers.
        val folderId = node.firstDescendant("FolderId") ?: return null
        return EwsFolder(
            id = folderId.attribute("Id") ?: return null,
            changeKey = folderId.attribute("ChangeKey"),
            parentFolderId = node.firstDescendant("ParentFolderId")?.attribute("Id"),
            displayName = node.firstDescendant("DisplayName")?.trimmedText?.takeIf { it.isNotEmpty() } ?: return null,
            folderClass = node.firstDescendant("FolderClass")?.trimmedText?.takeIf { it.isNotEmpty() },
            totalCount = node.firstDescendant("TotalCount")?.trimmedText.parseInt(),
            unreadCount = node.firstDescendant("UnreadCount")?.trimmedText.parseInt(),
            childFolderCount = node.firstDescendant("ChildFolderCount")?.trimmedText.parseInt(),
        )
    }

    /**
     * Only an ItemId with an Id is required. isRead stays null when absent, while hasAttachments
     * defaults to false. Recipients without an email address are dropped from their lists.
     */
    private fun parseMessageItem(node: EwsXmlNode): EwsMessageItem? {
        val itemId = node.firstDescendant("ItemId") ?: return null
        return EwsMessageItem(
            itemId = EwsItemIdentifier(
                id = itemId.attribute("Id") ?: return null,
                changeKey = itemId.attribute("ChangeKey"),
            ),
            parentFolderId = node.firstDescendant("ParentFolderId")?.attribute("Id"),
            itemClass = node.firstDescendant("ItemClass")?.trimmedText?.takeIf { it.isNotEmpty() },
            subject = node.firstDescendant("Subject")?.trimmedText?.takeIf { it.isNotEmpty() },
            internetMessageId = node.firstDescendant("InternetMessageId")?.trimmedText?.takeIf { it.isNotEmpty() },
            fromMailbox = node.firstDescendant("From").parseMailbox(),
            toMailboxes = node.firstDescendant("ToRecipients").parseRecipientList(),
            ccMailboxes = node.firstDescendant("CcRecipients").parseRecipientList(),
            receivedDate = node.firstDescendant("DateTimeReceived")?.trimmedText.parseDate(),
            sentDate = node.firstDescendant("DateTimeSent")?.trimmedText.parseDate(),
            isRead = node.firstDescendant("IsRead")?.trimmedText.parseBool(),
            hasAttachments = node.firstDescendant("HasAttachments")?.trimmedText.parseBool() ?: false,
            bodyPreview = node.firstDescendant("BodyPreview")?.trimmedText?.takeIf { it.isNotEmpty() },
            body = node.firstDescendant("Body").parseBody(),
            conversationId = node.firstDescendant("ConversationId")?.attribute("Id"),
            attachments = node.firstDescendant("Attachments").parseAttachmentMetadata(),
            internetHeaders = node.descendants("InternetMessageHeader")
                .mapNotNull { header ->
                    val headerName = header.attribute("HeaderName")?.trim()?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    // Headers with a blank name are skipped, and the header value may be null. If
                    // a name repeats, toMap keeps the last value.
                    headerName to header.trimmedText
                }
                .toMap(),
        )
    }

    /**
     * Only direct FileAttachment children are kept; other attachment kinds are skipped. Each kept
     * attachment needs both an AttachmentId Id and a non-empty Name.
     */
    private fun EwsXmlNode?.parseAttachmentMetadata(): List<EwsAttachmentMetadata> {
        val attachments = this?.children ?: return emptyList()
        return attachments.mapNotNull { node ->
            if (node.localName != "FileAttachment") return@mapNotNull null
            EwsAttachmentMetadata(
                attachmentId = node.firstDescendant("AttachmentId")?.attribute("Id") ?: return@mapNotNull null,
                name = node.firstDescendant("Name")?.trimmedText?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                contentType = node.firstDescendant("ContentType")?.trimmedText?.takeIf { it.isNotEmpty() },
                size = node.firstDescendant("Size")?.trimmedText.parseInt(),
                isInline = node.firstDescendant("IsInline")?.trimmedText.parseBool() ?: false,
                contentId = node.firstDescendant("ContentId")?.trimmedText?.takeIf { it.isNotEmpty() },
            )
        }
    }

    private fun parseAttachmentContent(node: EwsXmlNode): EwsAttachmentContent? {
        // Content is required here, unlike the metadata parser, so an attachment with empty
        // content is dropped.
        if (node.localName != "FileAttachment") return null
        val attachmentId = node.firstDescendant("AttachmentId")?.attribute("Id") ?: return null
        val name = node.firstDescendant("Name")?.trimmedText?.takeIf { it.isNotEmpty() } ?: return null
        val encodedContent = node.firstDescendant("Content")?.trimmedText?.takeIf { it.isNotEmpty() }
            ?: return null
        // A bad Base64 payload is turned into AttachmentDecodingFailed with the attachment id.
        // This aborts the whole response instead of dropping the entry.
        val data = try {
            Base64.decode(encodedContent, Base64.DEFAULT)
        } catch (ignored: IllegalArgumentException) {
            throw EwsError.AttachmentDecodingFailed(attachmentId)
        }
        return EwsAttachmentContent(
            attachmentId = attachmentId,
            name = name,
            contentType = node.firstDescendant("ContentType")?.trimmedText?.takeIf { it.isNotEmpty() },
            content = data,
            isInline = node.firstDescendant("IsInline")?.trimmedText.parseBool() ?: false,
            contentId = node.firstDescendant("ContentId")?.trimmedText?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Reads the first ItemId inside a Create or Update change. Changes without an Id are dropped.
     */
    private fun parseSyncItemIdentifier(node: EwsXmlNode): EwsItemIdentifier? {
        val itemId = node.firstDescendant("ItemId") ?: return null
        return EwsItemIdentifier(
            id = itemId.attribute("Id") ?: return null,
            changeKey = itemId.attribute("ChangeKey"),
        )
    }

    /**
     * Accepts either a wrapper such as From or a Mailbox node itself, because parseRecipientList
     * passes Mailbox nodes directly. EmailAddress is required, and Name is optional.
     */
    private fun EwsXmlNode?.parseMailbox(): EwsMailbox? {
        val mailboxNode = when {
            this == null -> null
            this.localName == "Mailbox" -> this
            else -> this.firstDescendant("Mailbox")
        } ?: return null

        return EwsMailbox(
            emailAddress = mailboxNode.firstDescendant("EmailAddress")?.trimmedText?.takeIf { it.isNotEmpty() }
                ?: return null,
            displayName = mailboxNode.firstDescendant("Name")?.trimmedText?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Collects every Mailbox below the recipient node.
     */
    private fun EwsXmlNode?.parseRecipientList(): List<EwsMailbox> {
        return this?.descendants("Mailbox")?.mapNotNull { it.parseMailbox() }.orEmpty()
    }

    /**
     * Empty body text yields null. A BodyType of "html", in any case, gives HTML, and anything
     * else, including a missing BodyType, gives TEXT.
     */
    private fun EwsXmlNode?.parseBody(): EwsItemBody? {
        val bodyNode = this ?: return null
        val content = bodyNode.trimmedText?.takeIf { it.isNotEmpty() } ?: return null
        val isHtml = bodyNode.attribute("BodyType")?.lowercase() == "html"
        return EwsItemBody(
            kind = if (isHtml) EWSBodyKind.HTML else EWSBodyKind.TEXT,
            content = content,
        )
    }

    /**
     * Trims and lowercases the input, and accepts only true, false, 1 and 0. Anything else gives
     * null, so callers can choose their own default with ?:.
     */
    private fun String?.parseBool(): Boolean? {
        return when (this?.trim()?.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
    }

    /**
     * Surrounding whitespace is trimmed, so " 12 " gives 12. Non-digits or values beyond Int range
     * give null.
     */
    private fun String?.parseInt(): Int? {
        return this?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull()
    }

    private fun String?.parseDate(): Instant? {
        val value = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return value.parseEwsInstant()
    }

    /**
     * First parses text that carries a zone offset and converts it to an Instant. It then falls
     * back to Instant.parse, and a final attempt returns null on DateTimeParseException. Text
     * without any offset or Z fails both parsers and gives null.
     */
    private fun String.parseEwsInstant(): Instant? {
        return runCatching { OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant() }
            .recoverCatching { Instant.parse(this) }
            .getOrElse {
                try {
                    Instant.parse(this)
                } catch (ignored: DateTimeParseException) {
                    null
                }
            }
    }
}
