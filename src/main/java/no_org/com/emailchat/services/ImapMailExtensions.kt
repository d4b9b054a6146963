/*
 * Adapts Jakarta Mail and Angus IMAP objects to the plain values the mail services use: UIDs as
 * positive Ints, IMAP flag strings, mailbox listings, lowercase email addresses, UUIDs, loose
 * booleans and nested MIME parts. Many helpers turn unusable input into null or an empty result,
 * so callers filter their output. The functions keep no shared state and can be called in any
 * order.
 */
package no_org.com.emailchat.services

import jakarta.mail.Address
import jakarta.mail.Flags
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.internet.InternetAddress
import java.util.Locale
import java.util.UUID
import org.eclipse.angus.mail.imap.AppendUID
import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * UIDs missing from the folder come back from getMessagesByUID as null entries and are dropped, so
 * the result can be shorter than uids and no longer lines up with it by index.
 */
internal fun IMAPFolder.messagesByUids(uids: List<Int>): List<Message> =
    getMessagesByUID(uids.map { it.toLong() }.toLongArray()).filterNotNull()

/**
 * Null when getUID yields a non-positive value or one above Int.MAX_VALUE, through the
 * Long.toIntOrNull below.
 */
internal fun IMAPFolder.uidAsInt(message: Message): Int? {
    val uid = getUID(message)
    return uid.toIntOrNull()
}

/**
 * Pairs each draft id with the AppendUID at the same position; zip stops at the shorter list, and
 * a null entry or an out-of-range UID drops that pair. Example: ids [7, 8] with [uid 101, null]
 * give {7=101}. Returns null rather than an empty map when nothing survives or appendUids is null
 * or empty.
 */
internal fun List<Int>.zipAppendUids(appendUids: Array<AppendUID?>?): Map<Int, Int>? {
    if (appendUids.isNullOrEmpty()) return null
    val mapped = zip(appendUids.asList())
        .mapNotNull { (draftId, uid) -> uid?.let { draftId to (it.uid.toIntOrNull() ?: return@mapNotNull null) } }
        .toMap()
    return mapped.takeIf { it.isNotEmpty() }
}

/**
 * Accepts only 1..Int.MAX_VALUE, so 0 and negatives map to null as well as values too large for an
 * Int.
 */
internal fun Long.toIntOrNull(): Int? = takeIf { it > 0L && it <= Int.MAX_VALUE }?.toInt()

/**
 * Returns null for a blank name or a \Noselect mailbox. Attribute matches ignore case, and a blank
 * display name falls back to the selectable name.
 */
internal fun mailboxListingFromImapAttributes(
    selectableName: String,
    displayName: String,
    attributes: Iterable<String>,
): MailboxListing? {
    if (selectableName.isBlank()) {
        return null
    }
    val attrs = attributes.toList()
    val hasNoselect = attrs.any { it.equals("\\Noselect", ignoreCase = true) }
    if (hasNoselect) {
        return null
    }
    val label = displayName.ifBlank { selectableName }
    val isSentWellKnown = attrs.any { it.equals("\\Sent", ignoreCase = true) }
    val isTrashWellKnown = attrs.any { it.equals("\\Trash", ignoreCase = true) }
    return MailboxListing(
        selectableName = selectableName,
        displayName = label,
        isSent = isSentWellKnown,
        isTrash = isTrashWellKnown,
        isSelectable = true,
    )
}

/**
 * Matches system flag names case-insensitively; "*" sets the USER system flag, and any other token
 * is kept verbatim as a user flag.
 */
internal fun List<String>.toJakartaFlags(): Flags {
    val jFlags = Flags()
    forEach { token ->
        when (token.lowercase(Locale.US)) {
            "\\seen" -> jFlags.add(Flags.Flag.SEEN)
            "\\answered" -> jFlags.add(Flags.Flag.ANSWERED)
            "\\flagged" -> jFlags.add(Flags.Flag.FLAGGED)
            "\\deleted" -> jFlags.add(Flags.Flag.DELETED)
            "\\draft" -> jFlags.add(Flags.Flag.DRAFT)
            "\\recent" -> jFlags.add(Flags.Flag.RECENT)
            "*" -> jFlags.add(Flags.Flag.USER)
            else -> jFlags.add(token)
        }
    }
    return jFlags
}

/**
 * Emits the six known system flags first, with IMAP capitalisation, then user flags. Any other
 * system flag, USER included, is dropped, so "*" does not survive a round trip through
 * toJakartaFlags.
 */
internal fun Flags.toImapFlagStrings(): List<String> {
    return buildList {
        systemFlags.forEach { flag ->
            when (flag) {
                Flags.Flag.SEEN -> add("\\Seen")
                Flags.Flag.ANSWERED -> add("\\Answered")
                Flags.Flag.FLAGGED -> add("\\Flagged")
                Flags.Flag.DELETED -> add("\\Deleted")
                Flags.Flag.DRAFT -> add("\\Draft")
                Flags.Flag.RECENT -> add("\\Recent")
                else -> Unit
            }
        }
        addAll(userFlags.toList())
    }
}

/**
 * Uses only the first value of a repeated header; a blank or whitespace-only value becomes null.
 */
internal fun Message.firstHeader(name: String): String? =
    getHeader(name)?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Only the first From address is considered, and any exception while reading From yields null.
 */
internal fun Message.senderEmailOrNull(): String? =
    runCatching { from?.firstOrNull()?.emailAddressOrNull() }.getOrNull()

/**
 * Collects TO then CC; a failure reading one type contributes nothing and does not lose the other.
 * Addresses are normalised and deduplicated in first-seen order, so one address in both TO and CC
 * that differs only in case gives a single entry.
 */
internal fun Message.recipientEmails(): List<String> {
    val recipients = buildList {
        listOf(Message.RecipientType.TO, Message.RecipientType.CC).forEach { type ->
            addAll(runCatching { getRecipients(type)?.toList().orEmpty() }.getOrDefault(emptyList()))
        }
    }
    return recipients.mapNotNull { it.emailAddressOrNull() }.distinct()
}

/**
 * An InternetAddress contributes its bare address without the display name, and other Address
 * types use toString. The result is trimmed and lowercased with Locale.US, so comparisons do not
 * depend on the device locale, and a blank result becomes null.
 */
private fun Address.emailAddressOrNull(): String? {
    val rendered = when (this) {
        is InternetAddress -> address
        else -> toString()
    }
    return rendered!!.trim().takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
}

/**
 * Surrounding whitespace is ignored, and any string that UUID.fromString rejects gives null.
 */
internal fun String.toUuidOrNull(): UUID? =
    runCatching { UUID.fromString(trim()) }.getOrNull()

/**
 * Example: " Yes " gives true, "0" gives false, and any word outside the six listed, such as "on",
 * gives null.
 */
internal fun String.toEmailChatBoolean(): Boolean? =
    when (trim().lowercase(Locale.US)) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }

// Part paths are dot-separated, 1-based section numbers such as "1.2".
internal fun Part.resolvePart(partPath: String): Part? {
    // Segments that are not integers are skipped, so "1.x.2" resolves like "1.2". A path with no
    // numeric segment returns null rather than this part.
    val indices = partPath.split('.').mapNotNull { it.toIntOrNull() }
    if (indices.isEmpty()) return null
    return resolvePart(indices)
}

private fun Part.resolvePart(indices: List<Int>): Part? {
    if (indices.isEmpty()) return this
    val content = content
    if (content is Multipart) {
        // Each Multipart level consumes one 1-based index; an index outside the part count returns
        // null.
        val idx = indices.first() - 1
        if (idx !in 0 until content.count) return null
        return content.getBodyPart(idx).resolvePart(indices.drop(1))
    }
    // Content that is itself a Part, such as an embedded message, is descended into without
    // consuming an index.
    if (content is Part) {
        return content.resolvePart(indices)
    }
    // A single-part leaf answers only to the final index 1, so the path "1" on a plain text
    // message returns that message itself.
    return if (indices.size == 1 && indices.first() == 1) this else null
}

/**
 * Builds an insertion-ordered map and skips items whose transform returns null; a repeated key
 * keeps the last value but its first position.
 */
private inline fun <T, K, V> Iterable<T>.associateNotNull(transform: (T) -> Pair<K, V>?): Map<K, V> {
    val destination = linkedMapOf<K, V>()
    for (item in this) {
        val pair = transform(item) ?: continue
        destination[pair.first] = pair.second
    }
    return destination
}
