/*
 * Holds what was gathered for one fetched message. Only uid is required, and every other property
 * defaults to null or an empty collection, so a caller can fill in just the parts it actually
 * fetched.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.RemoteMessageReference

/**
 * As a data class it supports copy(), which can add fields to a partial result and leaves every
 * other property unchanged.
 */
data class MessageFetchResult(
    val uid: Int,
    val mailboxName: String? = null,
    val internalDate: Instant? = null,
    val flags: List<String> = emptyList(),
    val subject: String? = null,
    val senderEmail: String? = null,
    val recipientEmails: List<String> = emptyList(),
    val envelope: String? = null,
    val bodyStructure: String? = null,
    val bodyStructureAnalysis: BodyStructureAnalysis = BodyStructureAnalysis(),
    val bodyParts: Map<String, ByteArray> = emptyMap(),
    val messageId: String? = null,
    val inReplyTo: String? = null,
    val references: String? = null,
    val emailChatType: String? = null,
    val emailChatChannelId: UUID? = null,
    val emailChatChannelName: String? = null,
    val emailChatChannelDescription: String? = null,
    val emailChatChannelIsPublic: Boolean? = null,
    val emailChatReplyTo: String? = null,
    val remoteMessageReference: RemoteMessageReference? = null,
    val bodyHydrationDescriptor: BodyHydrationDescriptor? = null
)
