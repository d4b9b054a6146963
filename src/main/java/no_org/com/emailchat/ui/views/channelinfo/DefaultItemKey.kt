/*
 * Item-key function that returns null for every item it is given.
 */
package no_org.com.emailchat.ui.views.channelinfo

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
