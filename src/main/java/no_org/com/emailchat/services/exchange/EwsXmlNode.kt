/*
 * Represents one element of a parsed XML tree, filled in by EwsXmlTreeBuilder, which appends child
 * nodes and raw text as parse events arrive. Every lookup compares local names, so a namespace
 * prefix never affects a match. Text is trimmed and passed through
 * MimeTextDecoder.repairCommonMojibake only when it is read.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.services.MimeTextDecoder

class EwsXmlNode(
    val name: String,
    val attributes: Map<String, String>
) {
    val children = mutableListOf<EwsXmlNode>()
    val textBuilder = StringBuilder()

    /**
     * Drops the prefix: "t:ItemId" gives "ItemId", and a name with no colon is returned whole.
     */
    val localName: String get() = name.substringAfter(':')
    /**
     * Recomputed on every access, so text appended later is included.
     */
    val trimmedText: String get() = MimeTextDecoder.repairCommonMojibake(textBuilder.toString().trim())

    /**
     * Compares only the part after any prefix, so "t:Id" and "Id" both match "Id".
     */
    fun attribute(localName: String): String? =
        attributes.entries
            .firstOrNull { it.key.substringAfter(':') == localName }
            ?.value

    /**
     * Depth-first and pre-order, and the node itself counts, so a caller whose own local name
     * matches gets itself back.
     */
    fun firstDescendant(localName: String): EwsXmlNode? {
        if (this.localName == localName) return this
        children.forEach { child ->
            child.firstDescendant(localName)?.let { return it }
        }
        return null
    }

    /**
     * Includes this node when it matches, and lists results in document order.
     */
    fun descendants(localName: String): List<EwsXmlNode> {
        val result = mutableListOf<EwsXmlNode>()
        if (this.localName == localName) result.add(this)
        children.forEach { child -> result.addAll(child.descendants(localName)) }
        return result
    }

    fun descendants(predicate: (EwsXmlNode) -> Boolean): List<EwsXmlNode> {
        val result = mutableListOf<EwsXmlNode>()
        if (predicate(this)) result.add(this)
        children.forEach { child -> result.addAll(child.descendants(predicate)) }
        return result
    }

    /**
     * Direct children only, unlike descendants.
     */
    fun children(localName: String): List<EwsXmlNode> = children.filter { it.localName == localName }
}
