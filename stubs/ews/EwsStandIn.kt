/*
 * EWS stand-in: test infrastructure, not part of the app. No Exchange server can be had here, so
 * this small HTTP server on loopback (the JDK's HttpServer) answers exactly the requests the app
 * sends: POX autodiscover, and the EWS SOAP operations FindFolder, GetFolder, FindItem,
 * SyncFolderItems, GetItem, GetAttachment, MoveItem, UpdateItem and CreateItem. Mailboxes live in
 * memory; sending delivers into the stand-in's own mailboxes. Sign-in is Basic or NTLMv2, both
 * checked against the stored password. Tests start it in-process; `main` starts it on its own.
 */
package stubs.ews

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory
import org.bouncycastle.crypto.digests.MD4Digest
import org.w3c.dom.Element

class EwsStandIn(port: Int = 0) : AutoCloseable {
    class Attachment(val id: String, val name: String, val contentType: String, val content: ByteArray, val isInline: Boolean, val contentId: String?)

    class Item(val id: String, var folder: Folder, val mime: ByteArray, val received: Instant) {
        var changeKey = newKey()
        var isRead = false
        val message = MimeMessage(Session.getInstance(Properties()), ByteArrayInputStream(mime))
        val attachments = mutableListOf<Attachment>()
        var bodyHtml = false
        var body: String? = null
    }

    class Folder(val id: String, val displayName: String, val parent: Folder?, val folderClass: String = "IPF.Note") {
        val items = mutableListOf<Item>()
        /** Change log read by SyncFolderItems: (sequence, Create | Update | Delete, item id). */
        val changes = mutableListOf<Triple<Long, String, String>>()
    }

    class Mailbox(val address: String, val password: String, val displayName: String?) {
        val folders = mutableListOf<Folder>()
        val distinguished = mutableMapOf<String, Folder>()
        val localPart get() = address.substringBefore('@')
        fun folder(name: String) = distinguished.getValue(name)
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val mailboxes = mutableListOf<Mailbox>()
    private val challenges = mutableMapOf<InetSocketAddress, ByteArray>()
    private val signedIn = mutableMapOf<InetSocketAddress, Mailbox>()
    private var sequence = 0L
    val ntlmDomain = "STANDIN"
    val baseUrl get() = "http://${server.address.address.hostAddress}:${server.address.port}"
    val ewsUrl get() = "$baseUrl/EWS/Exchange.asmx"
    val autodiscoverUrl get() = "$baseUrl/autodiscover/autodiscover.xml"

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    fun addMailbox(address: String, password: String, displayName: String? = null): Mailbox =
        Mailbox(address, password, displayName).also { mailbox ->
            val root = Folder(newId("F"), "Top of Information Store", null)
            mailbox.folders += root
            mailbox.distinguished["msgfolderroot"] = root
            listOf("inbox" to "Inbox", "sentitems" to "Sent Items", "deleteditems" to "Deleted Items", "drafts" to "Drafts")
                .forEach { (key, name) -> mailbox.distinguished[key] = Folder(newId("F"), name, root).also { mailbox.folders += it } }
            mailbox.folders += Folder(newId("F"), "Calendar", root, "IPF.Appointment")
            mailboxes += mailbox
        }

    @Synchronized
    fun addFolder(mailbox: Mailbox, name: String, parent: Folder = mailbox.folder("msgfolderroot")): Folder =
        Folder(newId("F"), name, parent).also { mailbox.folders += it }

    /** Delivers a MIME message to the inbox of every recipient that has a mailbox here, received at [received]. */
    @Synchronized
    fun deliver(mime: ByteArray, received: Instant = Instant.now()) {
        val message = MimeMessage(Session.getInstance(Properties()), ByteArrayInputStream(mime))
        val recipients = (message.allRecipients ?: emptyArray()).map { (it as InternetAddress).address.lowercase() }.toSet()
        message.removeHeader("Bcc")
        val copy = java.io.ByteArrayOutputStream().also { message.writeTo(it) }.toByteArray()
        mailboxes.filter { it.address.lowercase() in recipients }.forEach { store(it.folder("inbox"), copy, received) }
    }

    @Synchronized
    fun items(mailbox: Mailbox, folder: String): List<Item> = mailbox.folder(folder).items.toList()

    private fun store(folder: Folder, mime: ByteArray, received: Instant = Instant.now()): Item {
        val item = Item(newId("I"), folder, mime, received.truncatedTo(ChronoUnit.SECONDS))
        readParts(item, item.message)
        folder.items += item
        folder.changes += Triple(++sequence, "Create", item.id)
        return item
    }

    private fun readParts(item: Item, part: Part) {
        val content = part.content
        when {
            content is Multipart -> (0 until content.count).forEach { readParts(item, content.getBodyPart(it)) }
            part.fileName != null || Part.ATTACHMENT.equals(part.disposition, true) -> item.attachments += Attachment(
                newId("A"), part.fileName ?: "attachment", part.contentType.substringBefore(';'),
                part.inputStream.readBytes(), Part.INLINE.equals(part.disposition, true), (part as? jakarta.mail.internet.MimePart)?.contentID,
            )
            part.isMimeType("text/plain") && (item.body == null || item.bodyHtml) -> { item.body = content as String; item.bodyHtml = false }
            part.isMimeType("text/html") && item.body == null -> { item.body = content as String; item.bodyHtml = true }
        }
    }

    // ----- HTTP and sign-in -----

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        if (exchange.requestURI.path.equals("/autodiscover/autodiscover.xml", ignoreCase = true)) return autodiscover(exchange, body)
        if (!exchange.requestURI.path.equals("/EWS/Exchange.asmx", ignoreCase = true)) return exchange.sendResponseHeaders(404, -1)
        val mailbox = signIn(exchange) ?: return
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val response = try {
            soap(mailbox, body)
        } catch (error: Exception) {
            return send(exchange, 500, envelope("""<s:Fault><faultcode>s:Client</faultcode><faultstring>${escapeXml(error.toString())}</faultstring></s:Fault>"""))
        }
        send(exchange, 200, response)
    }

    private fun signIn(exchange: HttpExchange): Mailbox? {
        val connection = exchange.remoteAddress
        val header = exchange.requestHeaders.getFirst("Authorization")
        val (scheme, token) = header?.split(' ', limit = 2)?.let { it[0] to it.getOrElse(1) { "" }.trim() } ?: ("" to "")
        when {
            header == null -> signedIn[connection]?.let { return it }
            scheme.equals("Basic", true) -> {
                val (user, password) = String(Base64.getDecoder().decode(token)).split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val (domain, name) = if ('\\' in user) user.substringBefore('\\') to user.substringAfter('\\') else null to user
                login(name, domain)?.takeIf { it.password == password }?.let { return it }
            }
            scheme.equals("NTLM", true) -> {
                val message = Base64.getDecoder().decode(token)
                when (message.getOrNull(8)?.toInt()) {
                    1 -> {
                        val challenge = ByteArray(8).also { SecureRandom().nextBytes(it) }
                        challenges[connection] = challenge
                        exchange.responseHeaders.add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2(challenge)))
                        exchange.sendResponseHeaders(401, -1)
                        return null
                    }
                    3 -> challenges.remove(connection)?.let { verifyType3(message, it) }?.let { signedIn[connection] = it; return it }
                }
            }
        }
        exchange.responseHeaders.add("WWW-Authenticate", "NTLM")
        exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"${server.address.hostString}\"")
        exchange.sendResponseHeaders(401, -1)
        return null
    }

    private fun login(user: String, domain: String?): Mailbox? = mailboxes.firstOrNull { mailbox ->
        (user.equals(mailbox.address, true) && domain.isNullOrEmpty()) ||
            (user.equals(mailbox.localPart, true) &&
                (domain.isNullOrEmpty() || domain.equals(ntlmDomain, true) || domain.equals(mailbox.address.substringAfter('@'), true)))
    }

    private fun type2(challenge: ByteArray): ByteArray {
        fun avPair(id: Int, value: ByteArray) = littleEndian(id, 2) + littleEndian(value.size, 2) + value
        val target = ntlmDomain.toByteArray(Charsets.UTF_16LE)
        val fileTime = (System.currentTimeMillis() + 11_644_473_600_000L) * 10_000L
        val info = avPair(2, target) + avPair(1, "EWS".toByteArray(Charsets.UTF_16LE)) +
            avPair(7, ByteArray(8) { (fileTime ushr (8 * it)).toByte() }) + avPair(0, ByteArray(0))
        // Unicode | Request-Target | NTLM | Always-Sign | Target-Type-Domain | ExtSec | Target-Info | 128 | 56
        val flags = 0x1 or 0x4 or 0x200 or 0x8000 or 0x10000 or 0x80000 or 0x800000 or 0x20000000 or (1 shl 31)
        return "NTLMSSP\u0000".toByteArray(Charsets.US_ASCII) + littleEndian(2, 4) + littleEndian(target.size, 2) + littleEndian(target.size, 2) + littleEndian(48, 4) +
            littleEndian(flags, 4) + challenge + ByteArray(8) + littleEndian(info.size, 2) + littleEndian(info.size, 2) + littleEndian(48 + target.size, 4) + target + info
    }

    /** Checks the NTLMv2 response against NTOWFv2 computed from the stored password. */
    private fun verifyType3(message: ByteArray, challenge: ByteArray): Mailbox? {
        fun field(offset: Int): ByteArray {
            val length = readLittleEndian(message, offset, 2)
            val start = readLittleEndian(message, offset + 4, 4)
            return message.copyOfRange(start, start + length)
        }
        val ntResponse = field(20)
        if (ntResponse.size <= 24) return null // NTLMv1 is not accepted
        val domain = String(field(28), Charsets.UTF_16LE)
        val user = String(field(36), Charsets.UTF_16LE)
        val mailbox = login(user, domain) ?: return null
        val md4 = MD4Digest().run {
            val password = mailbox.password.toByteArray(Charsets.UTF_16LE)
            update(password, 0, password.size)
            ByteArray(16).also { doFinal(it, 0) }
        }
        val ntowfV2 = hmacMd5(md4, (user.uppercase() + domain).toByteArray(Charsets.UTF_16LE))
        val blob = ntResponse.copyOfRange(16, ntResponse.size)
        val proof = hmacMd5(ntowfV2, challenge + blob)
        return mailbox.takeIf { MessageDigest.isEqual(proof, ntResponse.copyOfRange(0, 16)) }
    }

    private fun autodiscover(exchange: HttpExchange, body: ByteArray) {
        val address = parse(body).first("EMailAddress")?.textContent?.trim().orEmpty()
        val mailbox = mailboxes.firstOrNull { it.address.equals(address, true) }
        val response = if (mailbox == null) {
            """<Response><Error Time="${Instant.now()}" Id="1"><ErrorCode>500</ErrorCode><Message>The e-mail address cannot be found.</Message><DebugData/></Error></Response>"""
        } else {
            """<Response xmlns="http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a"><User><DisplayName>${escapeXml(mailbox.displayName ?: mailbox.address)}</DisplayName><AutoDiscoverSMTPAddress>${escapeXml(mailbox.address)}</AutoDiscoverSMTPAddress></User><Account><AccountType>email</AccountType><Action>settings</Action><Protocol><Type>EXCH</Type><Server>${server.address.hostString}</Server><EwsUrl>$ewsUrl</EwsUrl></Protocol></Account></Response>"""
        }
        send(exchange, 200, """<?xml version="1.0" encoding="utf-8"?><Autodiscover xmlns="http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006">$response</Autodiscover>""")
    }

    // ----- SOAP operations -----

    private fun soap(mailbox: Mailbox, body: ByteArray): String {
        val request = parse(body).first("Body")?.let { elements(it).firstOrNull() } ?: error("No SOAP body")
        val op = request.localName
        // As a server that validates against the schema: these requests' elements must come in sequence.
        SCHEMA_SEQUENCES[op]?.let { sequence ->
            val positions = elements(request).map { sequence.indexOf(it.localName) }
            // Only FindItem and SyncFolderItems have their element order checked. Other operations
            // accept their elements in any order, whereas EWS validates every request against its
            // schema.
            check(positions == positions.sorted()) { "The request failed schema validation: $op's elements are out of order." }
        }
        // Only the operations listed here are answered. Any other, such as DeleteItem, ends in a
        // SOAP fault, while EWS serves it.
        val messages: List<String> = when (op) {
            "FindFolder" -> elements(request.first("ParentFolderIds")!!).map { target ->
                val parent = folder(mailbox, target) ?: return@map fail(op, "ErrorFolderNotFound", "The folder was not found.")
                val deep = request.getAttribute("Traversal") == "Deep"
                val found = mailbox.folders.filter { f -> generateSequence(f.parent) { it.parent }.let { if (deep) parent in it else it.firstOrNull() == parent } }
                ok(op, """<m:RootFolder TotalItemsInView="${found.size}" IncludesLastItemInRange="true"><t:Folders>${found.joinToString("") { folderXml(it) }}</t:Folders></m:RootFolder>""")
            }
            "GetFolder" -> elements(request.first("FolderIds")!!).map { target ->
                folder(mailbox, target)?.let { ok(op, "<m:Folders>${folderXml(it)}</m:Folders>") }
                    ?: fail(op, "ErrorFolderNotFound", "The specified folder could not be found in the store.")
            }
            "FindItem" -> listOf(run {
                val folder = folder(mailbox, elements(request.first("ParentFolderIds")!!).first())
                    ?: return@run fail(op, "ErrorFolderNotFound", "The folder was not found.")
                val view = request.first("IndexedPageItemView")!!
                val offset = view.getAttribute("Offset").toInt()
                // SortOrder and the requested ItemShape are ignored: items always come newest
                // received first with a fixed set of fields, while EWS applies the sort and shape
                // it is given.
                val sorted = folder.items.sortedByDescending { it.received }
                val page = sorted.drop(offset).take(view.getAttribute("MaxEntriesReturned").toInt())
                val last = offset + page.size >= sorted.size
                ok(op, """<m:RootFolder IndexedPagingOffset="${offset + page.size}" TotalItemsInView="${sorted.size}" IncludesLastItemInRange="$last"><t:Items>${page.joinToString("") { item ->
                    "<t:Message>${idXml(item)}<t:DateTimeReceived>${item.received}</t:DateTimeReceived>${sentXml(item)}<t:IsRead>${item.isRead}</t:IsRead></t:Message>"
                }}</t:Items></m:RootFolder>""")
            })
            "SyncFolderItems" -> listOf(run {
                val folder = folder(mailbox, elements(request.first("SyncFolderId")!!).first())
                    ?: return@run fail(op, "ErrorFolderNotFound", "The folder was not found.")
                // The sync state is the decimal sequence number of the last change returned, and
                // any number is accepted. EWS sync states are opaque values that it issued itself.
                val since = request.first("SyncState")?.textContent?.trim()?.toLongOrNull() ?: 0L
                val pending = folder.changes.filter { (seq, kind, id) -> seq > since && (kind == "Delete" || folder.items.any { it.id == id }) }
                val page = pending.take(request.first("MaxChangesReturned")?.textContent?.trim()?.toInt() ?: 512)
                val state = page.lastOrNull()?.first ?: maxOf(since, folder.changes.lastOrNull()?.first ?: 0L)
                ok(op, "<m:SyncState>$state</m:SyncState><m:IncludesLastItemInRange>${page.size == pending.size}</m:IncludesLastItemInRange><m:Changes>" +
                    page.joinToString("") { (_, kind, id) ->
                        if (kind == "Delete") "<t:Delete><t:ItemId Id=\"$id\"/></t:Delete>"
                        else "<t:$kind><t:Message>${idXml(folder.items.first { it.id == id })}</t:Message></t:$kind>"
                    } + "</m:Changes>")
            })
            "GetItem" -> {
                val fields = request.all("FieldURI").map { it.getAttribute("FieldURI") }.toSet()
                val full = request.first("BaseShape")?.textContent?.trim() != "IdOnly"
                elements(request.first("ItemIds")!!).map { target ->
                    item(mailbox, target.getAttribute("Id"))?.let { ok(op, "<m:Items>${itemXml(it, fields, full)}</m:Items>") }
                        ?: fail(op, "ErrorItemNotFound", "The specified object was not found in the store.")
                }
            }
            "GetAttachment" -> elements(request.first("AttachmentIds")!!).map { target ->
                val id = target.getAttribute("Id")
                mailbox.folders.flatMap { it.items }.flatMap { it.attachments }.firstOrNull { it.id == id }?.let {
                    ok(op, "<m:Attachments><t:FileAttachment>${attachmentXml(it)}<t:Content>${Base64.getEncoder().encodeToString(it.content)}</t:Content></t:FileAttachment></m:Attachments>")
                } ?: fail(op, "ErrorItemNotFound", "The attachment was not found.")
            }
            "MoveItem" -> {
                val destination = folder(mailbox, elements(request.first("ToFolderId")!!).first())
                elements(request.first("ItemIds")!!).map { target ->
                    val item = item(mailbox, target.getAttribute("Id"))
                    if (item == null || destination == null) return@map fail(op, "ErrorItemNotFound", "The item or folder was not found.")
                    item.folder.items -= item
                    // The moved item keeps its ItemId and gets only a new ChangeKey, whereas EWS
                    // returns a new ItemId for an item it moves.
                    item.folder.changes += Triple(++sequence, "Delete", item.id)
                    item.folder = destination
                    item.changeKey = newKey()
                    destination.items += item
                    destination.changes += Triple(++sequence, "Create", item.id)
                    ok(op, "<m:Items><t:Message>${idXml(item)}</t:Message></m:Items>")
                }
            }
            "UpdateItem" -> request.all("ItemChange").map { change ->
                val item = item(mailbox, change.first("ItemId")!!.getAttribute("Id"))
                    ?: return@map fail(op, "ErrorItemNotFound", "The specified object was not found in the store.")
                val setField = change.all("SetItemField")
                // Any SetItemField other than message:IsRead is refused, while EWS UpdateItem can
                // set many item properties. DeleteItemField and AppendToItemField changes are
                // skipped, yet the item still gets a new ChangeKey and an Update entry.
                if (setField.any { it.first("FieldURI")?.getAttribute("FieldURI") != "message:IsRead" }) {
                    return@map fail(op, "ErrorInvalidPropertySet", "Only message:IsRead can be set here.")
                }
                setField.forEach { item.isRead = it.first("IsRead")!!.textContent.trim().toBoolean() }
                item.changeKey = newKey()
                item.folder.changes += Triple(++sequence, "Update", item.id)
                ok(op, "<m:Items><t:Message>${idXml(item)}</t:Message></m:Items>")
            }
            "CreateItem" -> request.all("MimeContent").map { content ->
                val mime = Base64.getDecoder().decode(content.textContent.trim())
                when (request.getAttribute("MessageDisposition")) {
                    "SaveOnly" -> ok(op, "<m:Items><t:Message>${idXml(store(mailbox.folder("drafts"), mime))}</t:Message></m:Items>")
                    "SendOnly", "SendAndSaveCopy" -> {
                        deliver(mime)
                        if (request.getAttribute("MessageDisposition") == "SendAndSaveCopy") store(mailbox.folder("sentitems"), mime).isRead = true
                        ok(op, "<m:Items/>")
                    }
                    else -> fail(op, "ErrorInvalidRequest", "MessageDisposition is missing.")
                }
            }
            else -> error("Operation $op is not served here")
        }
        return envelope("""<m:${op}Response xmlns:m="$M" xmlns:t="$T"><m:ResponseMessages>${messages.joinToString("")}</m:ResponseMessages></m:${op}Response>""")
    }

    private fun folder(mailbox: Mailbox, target: Element): Folder? = when (target.localName) {
        "DistinguishedFolderId" -> mailbox.distinguished[target.getAttribute("Id")]
        else -> mailbox.folders.firstOrNull { it.id == target.getAttribute("Id") }
    }

    private fun item(mailbox: Mailbox, id: String) = mailbox.folders.flatMap { it.items }.firstOrNull { it.id == id }

    /**
     * Every folder reports the same fixed ChangeKey, which stays the same as items move in or out,
     * unlike EWS folder change keys.
     */
    private fun folderXml(folder: Folder) =
        """<t:Folder><t:FolderId Id="${folder.id}" ChangeKey="AQ"/>${folder.parent?.let { "<t:ParentFolderId Id=\"${it.id}\"/>" }.orEmpty()}""" +
            "<t:FolderClass>${folder.folderClass}</t:FolderClass><t:DisplayName>${escapeXml(folder.displayName)}</t:DisplayName>" +
            "<t:TotalCount>${folder.items.size}</t:TotalCount><t:UnreadCount>${folder.items.count { !it.isRead }}</t:UnreadCount></t:Folder>"

    private fun idXml(item: Item) = """<t:ItemId Id="${item.id}" ChangeKey="${item.changeKey}"/>"""

    private fun sentXml(item: Item) = item.message.sentDate?.let { "<t:DateTimeSent>${it.toInstant()}</t:DateTimeSent>" }.orEmpty()

    private fun attachmentXml(a: Attachment) =
        """<t:AttachmentId Id="${a.id}"/><t:Name>${escapeXml(a.name)}</t:Name><t:ContentType>${escapeXml(a.contentType)}</t:ContentType>""" +
            "<t:Size>${a.content.size}</t:Size><t:IsInline>${a.isInline}</t:IsInline>${a.contentId?.let { "<t:ContentId>${escapeXml(it)}</t:ContentId>" }.orEmpty()}"

    /** The Default shape carries the core fields; FieldURIs add body, attachments and headers. */
    private fun itemXml(item: Item, fields: Set<String>, full: Boolean): String {
        val m = item.message
        fun mailbox(a: InternetAddress) = "<t:Mailbox>${a.personal?.let { "<t:Name>${escapeXml(it)}</t:Name>" }.orEmpty()}<t:EmailAddress>${escapeXml(a.address)}</t:EmailAddress></t:Mailbox>"
        fun list(name: String, type: jakarta.mail.Message.RecipientType) =
            m.getRecipients(type)?.let { r -> "<t:$name>${r.joinToString("") { mailbox(it as InternetAddress) }}</t:$name>" }.orEmpty()
        fun wanted(field: String) = full || field in fields
        return buildString {
            append("<t:Message>").append(idXml(item)).append("""<t:ParentFolderId Id="${item.folder.id}"/><t:ItemClass>IPM.Note</t:ItemClass>""")
            m.subject?.let { append("<t:Subject>${escapeXml(it)}</t:Subject>") }
            if ("item:Body" in fields) item.body?.let { append("""<t:Body BodyType="${if (item.bodyHtml) "HTML" else "Text"}">${escapeXml(it)}</t:Body>""") }
            if ("item:Attachments" in fields && item.attachments.isNotEmpty()) {
                append("<t:Attachments>${item.attachments.joinToString("") { "<t:FileAttachment>${attachmentXml(it)}</t:FileAttachment>" }}</t:Attachments>")
            }
            append("<t:DateTimeReceived>${item.received}</t:DateTimeReceived>").append(sentXml(item))
            if (wanted("item:HasAttachments")) append("<t:HasAttachments>${item.attachments.any { !it.isInline }}</t:HasAttachments>")
            if ("item:InternetMessageHeaders" in fields) {
                append("<t:InternetMessageHeaders>")
                m.allHeaders.asSequence().forEach { append("""<t:InternetMessageHeader HeaderName="${escapeXml(it.name)}">${escapeXml(it.value)}</t:InternetMessageHeader>""") }
                append("</t:InternetMessageHeaders>")
            }
            m.messageID?.let { append("<t:InternetMessageId>${escapeXml(it)}</t:InternetMessageId>") }
            (m.from?.firstOrNull() as? InternetAddress)?.let { append("<t:From>${mailbox(it)}</t:From>") }
            append(list("ToRecipients", jakarta.mail.Message.RecipientType.TO)).append(list("CcRecipients", jakarta.mail.Message.RecipientType.CC))
            append("<t:IsRead>${item.isRead}</t:IsRead></t:Message>")
        }
    }

    private fun ok(op: String, inner: String) =
        """<m:${op}ResponseMessage ResponseClass="Success"><m:ResponseCode>NoError</m:ResponseCode>$inner</m:${op}ResponseMessage>"""

    private fun fail(op: String, code: String, text: String) =
        """<m:${op}ResponseMessage ResponseClass="Error"><m:MessageText>${escapeXml(text)}</m:MessageText><m:ResponseCode>$code</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:${op}ResponseMessage>"""

    private fun envelope(body: String) =
        """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>$body</s:Body></s:Envelope>"""

    private fun send(exchange: HttpExchange, status: Int, xml: String) {
        val bytes = xml.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private const val M = "http://schemas.microsoft.com/exchange/services/2006/messages"
        private const val T = "http://schemas.microsoft.com/exchange/services/2006/types"
        private val SCHEMA_SEQUENCES = mapOf(
            "FindItem" to listOf("ItemShape", "IndexedPageItemView", "SortOrder", "ParentFolderIds"),
            "SyncFolderItems" to listOf("ItemShape", "SyncFolderId", "SyncState", "MaxChangesReturned"),
        )
        private var ids = 0
        private val random = SecureRandom()

        @Synchronized
        private fun newId(prefix: String) = "$prefix${++ids}-" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(6).also { random.nextBytes(it) })
        private fun newKey() = Base64.getEncoder().encodeToString(ByteArray(6).also { random.nextBytes(it) })

        private fun parse(bytes: ByteArray): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement

        private fun elements(parent: Element): List<Element> =
            (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }

        private fun Element.all(localName: String): List<Element> =
            getElementsByTagNameNS("*", localName).let { list -> (0 until list.length).map { list.item(it) as Element } }

        private fun Element.first(localName: String): Element? = all(localName).firstOrNull()

        private fun escapeXml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        private fun hmacMd5(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacMD5").run { init(SecretKeySpec(key, "HmacMD5")); doFinal(data) }

        private fun littleEndian(value: Int, size: Int) = ByteArray(size) { (value ushr (8 * it)).toByte() }

        private fun readLittleEndian(bytes: ByteArray, offset: Int, size: Int) = (0 until size).sumOf { (bytes[offset + it].toInt() and 0xff) shl (8 * it) }

        /** Starts the stand-in on its own: `main(port, address:password...)`; it runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = EwsStandIn(args.firstOrNull()?.toInt() ?: 0)
            args.drop(1).forEach { standIn.addMailbox(it.substringBefore(':'), it.substringAfter(':')) }
            println("EWS stand-in: ${standIn.ewsUrl} (autodiscover ${standIn.autodiscoverUrl})")
        }
    }
}
