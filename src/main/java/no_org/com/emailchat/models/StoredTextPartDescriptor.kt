/*
 * Describes a stored text part: its path, subtype, encoding, optional charset and disposition, and
 * whether it is in multipart/alternative or has a filename.
 */
package no_org.com.emailchat.models

data class StoredTextPartDescriptor(
    val pathString: String,
    val subtype: String,
    val encoding: String,
    val charset: String?,
    val isInMultipartAlternative: Boolean,
    val disposition: String?,
    val hasFilename: Boolean
)
