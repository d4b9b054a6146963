package no_org.com.emailchat.ui.views.media

class PdfPagesItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    // All pages share the same (null) content type; the lookup only validates the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
