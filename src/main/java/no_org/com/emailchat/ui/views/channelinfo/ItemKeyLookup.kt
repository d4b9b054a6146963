/*
 * Maps a list index to its item's key by applying key to that item.
 */
package no_org.com.emailchat.ui.views.channelinfo

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
