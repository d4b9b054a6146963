/*
 * Reads email addresses and names from the device contacts provider on the IO dispatcher.
 * readContacts first scans every email row and keeps normalized addresses with their contact ids.
 * It then looks up structured names for those ids in batches and joins them back, giving one
 * ImportedContact per distinct address. Missing cursors or columns give empty results and do not
 * throw.
 */
package no_org.com.emailchat.services

import android.content.ContentResolver
import android.provider.ContactsContract
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactImporter(private val contentResolver: ContentResolver) {
    private data class DeviceEmailContact(
        val emailAddress: String,
        val contactId: Long?
    )

    private data class StructuredContactName(
        val givenName: String?,
        val familyName: String?
    )

    suspend fun readContacts(): List<ImportedContact> = withContext(Dispatchers.IO) {
        val deviceContacts = mutableListOf<DeviceEmailContact>()
        val emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Email.DATA1,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID
        )

        /**
         * A null cursor ends the import with an empty list, and the name lookup never runs.
         */
        contentResolver.query(
            emailUri,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)
            val contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
            // Without an email column no rows are collected, so the final list is empty.
            if (emailIndex < 0) {
                return@use
            }

            while (cursor.moveToNext()) {
                val email = cursor.getString(emailIndex)?.trim()?.lowercase(Locale.US)
                // Null, empty and @-less values are skipped.
                if (email.isNullOrEmpty() || "@" !in email) continue

                // The contact id is optional; an address without one is imported with no name.
                val contactId = if (contactIdIndex >= 0) cursor.getLong(contactIdIndex) else null
                deviceContacts.add(
                    DeviceEmailContact(
                        emailAddress = email,
                        contactId = contactId
                    )
                )
            }
        } ?: return@withContext emptyList()

        /**
         * Ids are deduplicated so a contact with several addresses is queried once.
         */
        val namesByContactId = structuredNamesForContactIds(
            contactIds = deviceContacts.mapNotNull { it.contactId }.distinct()
        )

        /**
         * distinctBy keeps the first row seen for each address, so an address shared by two
         * contacts takes the first contact's name.
         */
        deviceContacts
            .distinctBy { it.emailAddress }
            .map { contact ->
                val name = contact.contactId?.let(namesByContactId::get)
                ImportedContact(
                    emailAddress = contact.emailAddress,
                    firstName = name?.givenName,
                    lastName = name?.familyName
                )
            }
    }

    private fun structuredNamesForContactIds(
        contactIds: List<Long>
    ): Map<Long, StructuredContactName> {
        // Returning early avoids running a query with an empty IN () clause.
        if (contactIds.isEmpty()) return emptyMap()

        val namesByContactId = mutableMapOf<Long, StructuredContactName>()
        // Each batch binds one mimetype argument plus up to 500 ids, so 1200 ids run three queries
        // of 500, 500 and 200.
        contactIds.chunked(MAX_SELECTION_ARGS).forEach { contactIdBatch ->
            val placeholders = contactIdBatch.joinToString(",") { "?" }
            val projection = arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
            )
            val selection = buildString {
                append(ContactsContract.Data.MIMETYPE)
                append(" = ? AND ")
                append(ContactsContract.Data.CONTACT_ID)
                append(" IN (")
                append(placeholders)
                append(")")
            }
            // The mimetype fills the first ? in the selection, and the ids fill the IN
            // placeholders in order.
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) +
                contactIdBatch.map { it.toString() }

            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                val contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
                val givenNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                val familyNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                // Without the id column rows cannot be keyed, so this batch adds nothing.
                if (contactIdIndex < 0) {
                    return@use
                }

                while (cursor.moveToNext()) {
                    val contactId = cursor.getLong(contactIdIndex)
                    // If a contact has several name rows, the last one read wins; blank parts are
                    // stored as null.
                    namesByContactId[contactId] = StructuredContactName(
                        givenName = if (givenNameIndex >= 0) {
                            cursor.getString(givenNameIndex)?.trim()?.takeIf { it.isNotEmpty() }
                        } else null,
                        familyName = if (familyNameIndex >= 0) {
                            cursor.getString(familyNameIndex)?.trim()?.takeIf { it.isNotEmpty() }
                        } else null
                    )
                }
            }
        }

        return namesByContactId
    }

    private companion object {
        /**
         * Caps the ids per query; each query binds one more argument for the mimetype.
         */
        const val MAX_SELECTION_ARGS = 500
    }
}
