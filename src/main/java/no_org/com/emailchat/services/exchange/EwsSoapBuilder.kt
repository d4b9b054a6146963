/*
 * Builds UTF-8 encoded SOAP requests for Exchange Web Services operations. Each public
 * make*Request method renders its operation element as a string and passes it to envelope, which
 * wraps it with the namespace declarations and an optional RequestServerVersion header, then
 * encodes it. Shared private helpers render the folder, item and attachment identifiers and the
 * GetItem shape. Caller-supplied ids, change keys, sync state, server version and disposition all
 * go through escapeXml before insertion. The only state is two fixed property lists, so the
 * methods need no call order and do not affect each other.
 */
package no_org.com.emailchat.services.exchange

import android.util.Base64

class EwsSoapBuilder {
    /**
     * Core GetItem properties, joined with newlines once per instance. itemDetailPropertyXml adds
     * this whole block as a single list entry, ahead of any FULL-mode or body extras.
     */
    private val getItemCorePropertyXml =
        listOf(
            """<t:FieldURI FieldURI="item:ItemClass"/>""",
            """<t:FieldURI FieldURI="item:Subject"/>""",
            """<t:FieldURI FieldURI="item:DateTimeReceived"/>""",
            """<t:FieldURI FieldURI="item:DateTimeSent"/>""",
            """<t:FieldURI FieldURI="item:InternetMessageId"/>""",
            """<t:FieldURI FieldURI="item:ParentFolderId"/>""",
            """<t:FieldURI FieldURI="message:IsRead"/>""",
            """<t:FieldURI FieldURI="message:From"/>""",
            """<t:FieldURI FieldURI="message:ToRecipients"/>""",
            """<t:FieldURI FieldURI="message:CcRecipients"/>""",
        ).joinToString(separator = "\n")

    /**
     * FindItem asks only for the two dates and the read flag on top of ID_ONLY. The larger
     * property set is requested in the GetItem shape instead.
     */
    private val findItemPropertyXml =
        listOf(
            """<t:FieldURI FieldURI="item:DateTimeReceived"/>""",
            """<t:FieldURI FieldURI="item:DateTimeSent"/>""",
            """<t:FieldURI FieldURI="message:IsRead"/>""",
        ).joinToString(separator = "\n")

    /**
     * Lists the folders under one parent using the DEFAULT base shape. The traversal's raw value
     * goes into the Traversal attribute to set how deep the search goes.
     */
    fun makeFindFoldersRequest(
        parentFolder: EwsFolderTarget,
        traversal: EwsFolderTraversal,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
            <m:FindFolder Traversal="${traversal.raw}">
              <m:FolderShape>
                <t:BaseShape>${EwsBaseShape.DEFAULT.raw}</t:BaseShape>
              </m:FolderShape>
              <m:ParentFolderIds>
                ${folderXml(parentFolder)}
              </m:ParentFolderIds>
            </m:FindFolder>
        """.trimIndent(),
        )

    /**
     * Fetches several folders in one GetFolder call, with one identifier line per target. An empty
     * list produces an empty FolderIds element.
     */
    fun makeGetFoldersRequest(
        folderIds: List<EwsFolderTarget>,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
            <m:GetFolder>
              <m:FolderShape>
                <t:BaseShape>${EwsBaseShape.DEFAULT.raw}</t:BaseShape>
              </m:FolderShape>
              <m:FolderIds>
                ${folderIds.joinToString(separator = "\n", transform = ::folderXml)}
              </m:FolderIds>
            </m:GetFolder>
        """.trimIndent(),
        )

    /**
     * Pages through a folder newest first, sorted by DateTimeReceived descending and counted from
     * the beginning. For example, offset 200 with maxEntries 100 asks for the 201st to 300th
     * newest items. Both numbers are written as given, with no range check.
     */
    fun makeFindItemsRequest(
        folder: EwsFolderTarget,
        traversal: EwsItemTraversal = EwsItemTraversal.SHALLOW,
        offset: Int = 0,
        maxEntries: Int = 100,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
            <m:FindItem Traversal="${traversal.raw}">
              <m:ItemShape>
                <t:BaseShape>${EwsBaseShape.ID_ONLY.raw}</t:BaseShape>
                <t:AdditionalProperties>
                  $findItemPropertyXml
                </t:AdditionalProperties>
              </m:ItemShape>
              <m:IndexedPageItemView MaxEntriesReturned="$maxEntries" Offset="$offset" BasePoint="Beginning"/>
              <m:SortOrder>
                <t:FieldOrder Order="Descending">
                  <t:FieldURI FieldURI="item:DateTimeReceived"/>
                </t:FieldOrder>
              </m:SortOrder>
              <m:ParentFolderIds>
                ${folderXml(folder)}
              </m:ParentFolderIds>
            </m:FindItem>
        """.trimIndent(),
        )

    /**
     * The item shape comes from getItemShapeXml. includeInternetHeaders has an effect only in FULL
     * mode, and in COMPATIBILITY mode includeBody is the only flag that changes the request.
     */
    fun makeGetItemsRequest(
        itemIds: List<EwsItemIdentifier>,
        includeBody: Boolean,
        includeInternetHeaders: Boolean,
        propertyMode: EwsGetItemPropertyMode = EwsGetItemPropertyMode.FULL,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
                <m:GetItem>
                  ${getItemShapeXml(includeBody = includeBody, includeInternetHeaders = includeInternetHeaders, propertyMode = propertyMode)}
                  <m:ItemIds>
                    ${itemIds.joinToString(separator = "\n", transform = ::itemXml)}
                  </m:ItemIds>
                </m:GetItem>
            """.trimIndent(),
        )

    /**
     * Requests folder item changes after the given sync state, as ID_ONLY items, with at most
     * maxChangesReturned (256 unless set) per response.
     */
    fun makeSyncFolderItemsRequest(
        folder: EwsFolderTarget,
        syncState: String?,
        maxChangesReturned: Int = 256,
        serverVersion: String? = null,
    ): ByteArray {
        // The sync state is trimmed and escaped. A null or blank value leaves out the SyncState
        // element entirely, so the request carries no previous state.
        val syncStateBlock =
            syncState
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { value -> "<m:SyncState>${escapeXml(value)}</m:SyncState>" }
                .orEmpty()

        return envelope(
            serverVersion =
                serverVersion,
            body =
                """
                <m:SyncFolderItems>
                  <m:ItemShape>
                    <t:BaseShape>${EwsBaseShape.ID_ONLY.raw}</t:BaseShape>
                  </m:ItemShape>
                  <m:SyncFolderId>
                    ${folderXml(folder)}
                  </m:SyncFolderId>
                  $syncStateBlock
                  <m:MaxChangesReturned>$maxChangesReturned</m:MaxChangesReturned>
                </m:SyncFolderItems>
            """.trimIndent(),
        )
    }

    /**
     * Asks for attachment content with IncludeMimeContent set to false. Each id becomes its own
     * escaped AttachmentId line.
     */
    fun makeGetAttachmentsRequest(
        attachmentIds: List<String>,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
            <m:GetAttachment>
              <m:AttachmentShape>
                <t:IncludeMimeContent>false</t:IncludeMimeContent>
              </m:AttachmentShape>
              <m:AttachmentIds>
                ${attachmentIds.joinToString(separator = "\n", transform = ::attachmentXml)}
              </m:AttachmentIds>
            </m:GetAttachment>
        """.trimIndent(),
        )

    /**
     * Moves the listed items into destination. Each ItemId gets a ChangeKey only when itemXml
     * finds a non-blank one.
     */
    fun makeMoveItemsRequest(
        itemIds: List<EwsItemIdentifier>,
        destination: EwsFolderTarget,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
            <m:MoveItem>
              <m:ToFolderId>
                ${folderXml(destination)}
              </m:ToFolderId>
              <m:ItemIds>
                ${itemIds.joinToString(separator = "\n", transform = ::itemXml)}
              </m:ItemIds>
            </m:MoveItem>
        """.trimIndent(),
        )

    /**
     * Writes the same IsRead value onto every listed item, using one ItemChange per id. The
     * conflict resolution and SaveOnly disposition are fixed.
     */
    fun makeUpdateReadStateRequest(
        itemIds: List<EwsItemIdentifier>,
        isRead: Boolean,
        serverVersion: String? = null,
    ): ByteArray =
        envelope(
            serverVersion =
                serverVersion,
            body =
                """
            <m:UpdateItem ConflictResolution="AutoResolve" MessageDisposition="SaveOnly">
              <m:ItemChanges>
                ${itemIds.joinToString(
                    separator = "\n",
                    transform = { item ->
                        updateReadStateChangeXml(
                            itemId = item,
                            isRead = isRead,
                        )
                    },
                )}
              </m:ItemChanges>
            </m:UpdateItem>
        """.trimIndent(),
        )

    /**
     * Uploads a raw MIME message as a new item. messageDisposition is escaped but otherwise
     * written as given, so its value is up to the caller.
     */
    fun makeCreateItemRequest(
        messageData: ByteArray,
        messageDisposition: String,
        serverVersion: String? = null,
    ): ByteArray {
        // NO_WRAP keeps the Base64 text on a single line, so no line breaks end up inside the
        // MimeContent element.
        val encoded =
            Base64.encodeToString(messageData, Base64.NO_WRAP)
        return envelope(
            serverVersion =
                serverVersion,
            body =
                """
                <m:CreateItem MessageDisposition="${escapeXml(messageDisposition)}">
                  <m:Items>
                    <t:Message>
                      <t:MimeContent CharacterSet="UTF-8">$encoded</t:MimeContent>
                    </t:Message>
                  </m:Items>
                </m:CreateItem>
            """.trimIndent(),
        )
    }

    private fun envelope(
        serverVersion: String?,
        body: String,
    ): ByteArray {
        // A soap:Header is added only for a non-blank version. The trimmed, escaped version goes
        // into the Version attribute. Otherwise the line is empty and the envelope has no header.
        val versionHeader =
            serverVersion?.trim()?.takeIf { it.isNotEmpty() }?.let { version ->
                """
                <soap:Header>
                  <t:RequestServerVersion Version="${escapeXml(version)}"/>
                </soap:Header>
                """.trimIndent()
            }.orEmpty()

        // Interpolation runs before trimIndent. Because the declaration line starts at column 0,
        // the shared indent is zero, so trimIndent only drops the blank first and last lines. This
        // leaves the XML declaration as the very first characters of the output.
        return """
<?xml version="1.0" encoding="utf-8"?>
<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
               xmlns:t="http://schemas.microsoft.com/exchange/services/2006/types"
               xmlns:m="http://schemas.microsoft.com/exchange/services/2006/messages">
  $versionHeader
  <soap:Body>
    $body
  </soap:Body>
</soap:Envelope>
        """.trimIndent().toByteArray(Charsets.UTF_8)
    }

    /**
     * Distinguished targets become a DistinguishedFolderId holding their raw id. Id targets become
     * a FolderId, escaped, with ChangeKey present only when the key is non-empty.
     */
    private fun folderXml(folder: EwsFolderTarget): String =
        when (folder) {
            is EwsFolderTarget.Distinguished ->
                """<t:DistinguishedFolderId Id="${folder.id.raw}"/>"""
            is EwsFolderTarget.Id -> {
                val changeKey = folder.changeKey
                // isNullOrEmpty does not trim, so a whitespace-only key is still written here,
                // unlike in itemXml.
                if (changeKey.isNullOrEmpty()) {
                    """<t:FolderId Id="${escapeXml(folder.id)}"/>"""
                } else {
                    """<t:FolderId Id="${escapeXml(folder.id)}" ChangeKey="${escapeXml(
                        changeKey,
                    )}"/>"""
                }
            }
        }

    private fun itemXml(item: EwsItemIdentifier): String {
        // The change key is trimmed first, and a blank result counts as absent. For example, " "
        // leaves out ChangeKey, while " k1 " is written as "k1".
        val changeKey =
            item.changeKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        return if (changeKey == null) {
            """<t:ItemId Id="${escapeXml(item.id)}"/>"""
        } else {
            """<t:ItemId Id="${escapeXml(item.id)}" ChangeKey="${escapeXml(changeKey)}"/>"""
        }
    }

    /**
     * Renders one escaped attachment id; used only by makeGetAttachmentsRequest.
     */
    private fun attachmentXml(attachmentId: String): String =
        """<t:AttachmentId Id="${escapeXml(attachmentId)}"/>"""

    /**
     * Reuses itemXml for the target, so the ChangeKey rules match makeMoveItemsRequest. The
     * Boolean is written as the literal true or false.
     */
    private fun updateReadStateChangeXml(
        itemId: EwsItemIdentifier,
        isRead: Boolean,
    ): String =
        """
        <t:ItemChange>
          ${itemXml(itemId)}
          <t:Updates>
            <t:SetItemField>
              <t:FieldURI FieldURI="message:IsRead"/>
              <t:Message>
                <t:IsRead>${if (isRead) "true" else "false"}</t:IsRead>
              </t:Message>
            </t:SetItemField>
          </t:Updates>
        </t:ItemChange>
        """.trimIndent()

    /**
     * Properties are ordered as core block, then the FULL extras, then Body, then headers; headers
     * need both the flag and FULL mode. In this class it is called only from the FULL branch of
     * getItemShapeXml, so the mode checks always pass here. For example, includeBody true with
     * headers false yields the core block, three extras and Body.
     */
    private fun itemDetailPropertyXml(
        includeBody: Boolean,
        includeInternetHeaders: Boolean,
        propertyMode: EwsGetItemPropertyMode,
    ): String {
        val fieldUris =
            buildList {
                add(getItemCorePropertyXml)
                if (propertyMode == EwsGetItemPropertyMode.FULL) {
                    add("""<t:FieldURI FieldURI="item:HasAttachments"/>""")
                    add("""<t:FieldURI FieldURI="item:ConversationId"/>""")
                    add("""<t:FieldURI FieldURI="item:Attachments"/>""")
                }
                if (includeBody) {
                    add("""<t:FieldURI FieldURI="item:Body"/>""")
                }
                if (includeInternetHeaders && propertyMode == EwsGetItemPropertyMode.FULL) {
                    add("""<t:FieldURI FieldURI="item:InternetMessageHeaders"/>""")
                }
            }
        return fieldUris.joinToString(separator = "\n")
    }

    private fun getItemShapeXml(
        includeBody: Boolean,
        includeInternetHeaders: Boolean,
        propertyMode: EwsGetItemPropertyMode,
    ): String =
        when (propertyMode) {
            // FULL mode starts from ID_ONLY and lists every wanted property explicitly in
            // AdditionalProperties.
            EwsGetItemPropertyMode.FULL ->
                """
            <m:ItemShape>
              <t:BaseShape>${EwsBaseShape.ID_ONLY.raw}</t:BaseShape>
              <t:AdditionalProperties>
                ${itemDetailPropertyXml(
                    includeBody = includeBody,
                    includeInternetHeaders = includeInternetHeaders,
                    propertyMode = propertyMode,
                )}
              </t:AdditionalProperties>
            </m:ItemShape>
        """.trimIndent()

            // COMPATIBILITY mode relies on the DEFAULT base shape and can add only Body. With
            // includeBody false, it sends a bare shape with no AdditionalProperties element rather
            // than an empty one.
            EwsGetItemPropertyMode.COMPATIBILITY -> {
                val fieldUris = mutableListOf<String>()
                if (includeBody) {
                    fieldUris += """<t:FieldURI FieldURI="item:Body"/>"""
                }
                // fieldUris holds either zero entries or one, so this branch depends only on
                // includeBody.
                if (fieldUris.isEmpty()) {
                    """
                <m:ItemShape>
                  <t:BaseShape>${EwsBaseShape.DEFAULT.raw}</t:BaseShape>
                </m:ItemShape>
                """.trimIndent()
                } else {
                    val propertiesXml = fieldUris.joinToString(separator = "\n")
                    """
                <m:ItemShape>
                  <t:BaseShape>${EwsBaseShape.DEFAULT.raw}</t:BaseShape>
                  <t:AdditionalProperties>
                    $propertiesXml
                  </t:AdditionalProperties>
                </m:ItemShape>
                """.trimIndent()
                }
            }
        }

    /**
     * Ampersand must be replaced first; otherwise the "&" added by later replacements would be
     * escaped again, so "a<b" would become "a&amp;lt;b" instead of "a&lt;b".
     */
    private fun escapeXml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
}
