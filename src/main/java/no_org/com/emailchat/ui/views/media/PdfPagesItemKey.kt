/*
 * Builds a lazy-list key for an index from that index and its item.
 */
package no_org.com.emailchat.ui.views.media

class PdfPagesItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
