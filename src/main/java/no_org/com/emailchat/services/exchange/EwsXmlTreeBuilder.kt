/*
 * Turns an XML byte array into an EwsXmlNode tree and exposes its top element as root. parse reads
 * pull-parser events in a single pass and keeps a stack of open elements. Each start tag becomes a
 * node attached to the element on top of the stack. Text goes to that same element, and each end
 * tag pops the stack. Names are stored as "prefix:local", so the node's local-name lookups can
 * match them.
 */
package no_org.com.emailchat.services.exchange

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.HashMap
import kotlin.collections.ArrayDeque
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Lightweight XML tree builder using a namespace-aware XmlPullParser.
 * Supports elements, attributes, text and CDATA, with local-name matching on the nodes.
 */
class EwsXmlTreeBuilder {
    /**
     * Stays null until parse meets the first start tag.
     */
    var root: EwsXmlNode? = null
        private set

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(data: ByteArray) {
        val parser = factory.newPullParser()
        // With a null encoding, the parser works out the charset itself.
        parser.setInput(ByteArrayInputStream(data), null)
        
        // The last entry is the innermost open element, which parents new nodes and receives text.
        val stack = ArrayDeque<EwsXmlNode>()
        
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // XmlPullParser reports -1 for attributeCount outside START_TAG, and the clamp
                    // keeps the map capacity from going negative.
                    val attributes = HashMap<String, String>(parser.attributeCount.coerceAtLeast(0))
                    for (i in 0 until parser.attributeCount) {
                        val prefix = parser.getAttributePrefix(i)
                        // Prefix "t" and name "Id" give the key "t:Id".
                        val attrName = if (!prefix.isNullOrEmpty()) "$prefix:${parser.getAttributeName(i)}" else parser.getAttributeName(i)
                        attributes[attrName] = parser.getAttributeValue(i)
                    }
                    
                    val prefix = parser.prefix
                    val name = if (!prefix.isNullOrEmpty()) "$prefix:${parser.name}" else parser.name
                    
                    val node = EwsXmlNode(name, attributes)
                    // The stack is empty only for the outermost element, which becomes root.
                    if (stack.isEmpty()) {
                        root = node
                    } else {
                        stack.last().children.add(node)
                    }
                    stack.addLast(node)
                }
                XmlPullParser.END_TAG -> {
                    // Guarded so that an unmatched end event cannot fail on an empty stack.
                    if (stack.isNotEmpty()) stack.removeLast()
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    if (stack.isNotEmpty()) {
                        // Text may arrive in several pieces, so it is appended. Whitespace between
                        // child elements also lands here, and trimmedText removes it on read.
                        parser.text?.let { stack.last().textBuilder.append(it) }
                    }
                }
            }
            eventType = parser.next()
        }
    }

    companion object {
        /**
         * One shared factory is created on first use, and every parse call gets its own parser
         * from it.
         */
        private val factory by lazy { XmlPullParserFactory.newInstance().apply { isNamespaceAware = true } }
    }
}
