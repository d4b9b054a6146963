/*
 * Immutable value record for a text part: its index path and string form, subtype, encoding,
 * optional charset and disposition flags.
 */
package no_org.com.emailchat.services

data class TextPartInfo(
    val path: List<Int>,
    val pathString: String,
    val subtype: String,
    val encoding: String,
    val charset: String?,
    val isInMultipartAlternative: Boolean = false,
    val disposition: String? = null,
    val hasFilename: Boolean = false
)
