/*
 * Maps a list index to its item's content type by applying contentType to that item.
 */
package no_org.com.emailchat.ui.views.channelinfo

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
