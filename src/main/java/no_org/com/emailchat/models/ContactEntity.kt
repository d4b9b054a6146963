package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** Contacts are shared by all accounts and keyed by their normalized e-mail address. */
@Entity(tableName = "contacts", indices = [Index(value = ["emailAddress"], unique = true)])
data class ContactEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val emailAddress: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarData: ByteArray? = null,
)
