/*
 * Room result pairing a participant row with its contact, whose columns arrive prefixed contact_
 * and may all be null.
 */
package no_org.com.emailchat.services

import androidx.room.Embedded

import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ParticipantEntity

data class ParticipantWithContact(
    @Embedded val participant: ParticipantEntity,
    @Embedded(prefix = "contact_") val contact: ContactEntity?,
)
