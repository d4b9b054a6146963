/*
 * Kinds of attachment; AttachmentEntity defaults to FILE when none is given.
 */
package no_org.com.emailchat.models

enum class AttachmentType {
    IMAGE,
    AUDIO,
    VIDEO,
    FILE
}
