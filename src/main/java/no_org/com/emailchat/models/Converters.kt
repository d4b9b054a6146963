/*
 * Translates model values that Room cannot store into String or Long columns and back, with one
 * annotated method for each direction. UUIDs become their string form, Instants become epoch
 * milliseconds and enums become their constant names, while lists and maps become JSON through one
 * shared Gson instance. Sealed types are first flattened into private Stored classes that carry a
 * "kind" tag of "imap" or "ews", and the reader picks the subtype from that tag. Most JSON readers
 * turn a parse error into null, and the tagged readers do the same for blank input, an unknown tag
 * or a missing required field. The string-list reader and the enum readers let their exceptions
 * through. Each write and read pair must agree on its JSON shape, because stored rows can only be
 * read back through the matching reader.
 */
package no_org.com.emailchat.models

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.util.UUID

/**
 * Room TypeConverters for complex types.
 */
class Converters {
    /**
     * Every JSON converter below shares this one instance. It has no custom adapters, so classes
     * are written field by field under their Kotlin field names, and null fields are left out of
     * the output.
     */
    private val gson = Gson()

    /**
     * Stores the canonical hyphenated text. The matching toUUID throws on text that is not in that
     * form instead of returning null.
     */
    @TypeConverter
    fun fromUUID(uuid: UUID?): String? = uuid?.toString()

    @TypeConverter
    fun toUUID(uuid: String?): UUID? = uuid?.let { UUID.fromString(it) }

    /**
     * Only millisecond precision is kept. An Instant 1.5 ms after the epoch is stored as 1 and
     * read back as exactly 1 ms, so finer values do not come back equal.
     */
    @TypeConverter
    fun fromInstant(instant: Instant?): Long? = instant?.toEpochMilli()

    @TypeConverter
    fun toInstant(millis: Long?): Instant? = millis?.let { Instant.ofEpochMilli(it) }

    /**
     * Written as a JSON array such as ["a","b"]. An empty list becomes [] and stays distinct from
     * a null column.
     */
    @TypeConverter
    fun fromStringList(list: List<String>?): String? = list?.let { gson.toJson(it) }

    /**
     * Unlike the other JSON readers there is no runCatching here, so malformed text makes Gson
     * throw out of the Room read.
     */
    @TypeConverter
    fun toStringList(data: String?): List<String>? {
        return data?.let {
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // drop, so Gson builds a List of String.
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(it, type)
        }
    }

    @TypeConverter
    fun fromStringIntMap(value: Map<String, Int>?): String? = value?.let { gson.toJson(it) }

    /**
     * A corrupt value yields null instead of failing the whole row read.
     */
    @TypeConverter
    fun toStringIntMap(value: String?): Map<String, Int>? {
        return value?.let {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            runCatching { gson.fromJson<Map<String, Int>>(it, type) }.getOrNull()
        }
    }

    /**
     * The JSON keys are the field names of EWSSyncFolderState, so renaming one of its fields
     * leaves older rows with that value missing when read.
     */
    @TypeConverter
    fun fromEwsFolderStateMap(value: Map<String, EWSSyncFolderState>?): String? = value?.let { gson.toJson(it) }

    @TypeConverter
    fun toEwsFolderStateMap(value: String?): Map<String, EWSSyncFolderState>? {
        return value?.let {
            val type = object : TypeToken<Map<String, EWSSyncFolderState>>() {}.type
            runCatching { gson.fromJson<Map<String, EWSSyncFolderState>>(it, type) }.getOrNull()
        }
    }

    /**
     * Each StoredTextPartDescriptor is written by reflection. The same element type is also
     * embedded in the IMAP body hydration descriptor JSON.
     */
    @TypeConverter
    fun fromStoredTextPartDescriptorList(value: List<StoredTextPartDescriptor>?): String? = value?.let { gson.toJson(it) }

    @TypeConverter
    fun toStoredTextPartDescriptorList(value: String?): List<StoredTextPartDescriptor>? {
        return value?.let {
            val type = object : TypeToken<List<StoredTextPartDescriptor>>() {}.type
            runCatching { gson.fromJson<List<StoredTextPartDescriptor>>(it, type) }.getOrNull()
        }
    }

    /**
     * The value is copied into a string-only shape first. The selected auth scheme goes by
     * constant name, and validatedAt goes by Instant.toString, which is ISO-8601 text that
     * Instant.parse reads back.
     */
    @TypeConverter
    fun fromExchangeBootstrapMetadata(value: ExchangeBootstrapMetadata?): String? =
        value?.let {
            gson.toJson(
                StoredExchangeBootstrapMetadata(
                    autodiscoverUrl = it.autodiscoverUrl,
                    ewsUrl = it.ewsUrl,
                    advertisedAuthSchemes = it.advertisedAuthSchemes,
                    selectedAuthScheme = it.selectedAuthScheme.name,
                    loginUsernameHint = it.loginUsernameHint,
                    exchangeServerVersionHint = it.exchangeServerVersionHint,
                    validatedAt = it.validatedAt.toString()
                )
            )
        }

    /**
     * Blank or null text gives null. A renamed auth scheme constant, an unparsable timestamp or
     * malformed JSON all throw inside runCatching and also give null.
     */
    @TypeConverter
    fun toExchangeBootstrapMetadata(value: String?): ExchangeBootstrapMetadata? =
        value?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                // Keys absent from the JSON come back null even in fields declared non-null,
                // because Gson fills this class without running its constructor. The valueOf or
                // parse calls that then fail are caught.
                val stored = gson.fromJson(json, StoredExchangeBootstrapMetadata::class.java)
                ExchangeBootstrapMetadata(
                    autodiscoverUrl = stored.autodiscoverUrl,
                    ewsUrl = stored.ewsUrl,
                    advertisedAuthSchemes = stored.advertisedAuthSchemes,
                    selectedAuthScheme = TransportAuthScheme.valueOf(stored.selectedAuthScheme),
                    loginUsernameHint = stored.loginUsernameHint,
                    exchangeServerVersionHint = stored.exchangeServerVersionHint,
                    validatedAt = Instant.parse(stored.validatedAt)
                )
            }.getOrNull()
        }

    /**
     * The when has no else branch, so a new AccountSyncState subtype will not compile until it
     * gets a tag here and a branch in toAccountSyncState.
     */
    @TypeConverter
    fun fromAccountSyncState(value: AccountSyncState?): String? =
        when (value) {
            null -> null
            is AccountSyncState.Imap -> gson.toJson(StoredAccountSyncState(kind = "imap", imap = value.checkpoint.toStored()))
            is AccountSyncState.Ews -> gson.toJson(StoredAccountSyncState(kind = "ews", ews = value.checkpoint.toStored()))
        }

    /**
     * Returns null for an unrecognised kind. It also returns null when the tag says imap but no
     * imap checkpoint is present, and likewise for ews.
     */
    @TypeConverter
    fun toAccountSyncState(value: String?): AccountSyncState? =
        value?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                val stored = gson.fromJson(json, StoredAccountSyncState::class.java)
                when (stored.kind) {
                    "imap" -> stored.imap?.let { AccountSyncState.Imap(it.toCheckpoint()) }
                    "ews" -> stored.ews?.let { AccountSyncState.Ews(it.toCheckpoint()) }
                    else -> null
                }
            }.getOrNull()
        }

    /**
     * Only the fields of the chosen subtype are set, and Gson omits the nulls. An IMAP reference
     * is therefore stored as just kind, uid and mailbox.
     */
    @TypeConverter
    fun fromRemoteMessageReference(value: RemoteMessageReference?): String? =
        when (value) {
            null -> null
            is RemoteMessageReference.Imap -> gson.toJson(
                StoredRemoteMessageReference(
                    kind = "imap",
                    uid = value.uid,
                    mailbox = value.mailbox
                )
            )
            is RemoteMessageReference.Ews -> gson.toJson(
                StoredRemoteMessageReference(
                    kind = "ews",
                    itemId = value.itemId,
                    changeKey = value.changeKey,
                    folderId = value.folderId,
                    folderName = value.folderName
                )
            )
        }

    /**
     * takeIf, let and runCatching are inline, so each return null below leaves this whole function
     * at once. For example, {"kind":"imap","uid":5} has no mailbox and reads as null. An EWS
     * reference needs itemId and folderId, but changeKey and folderName may be absent.
     */
    @TypeConverter
    fun toRemoteMessageReference(value: String?): RemoteMessageReference? =
        value?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                val stored = gson.fromJson(json, StoredRemoteMessageReference::class.java)
                when (stored.kind) {
                    "imap" -> RemoteMessageReference.Imap(
                        uid = stored.uid ?: return null,
                        mailbox = stored.mailbox ?: return null
                    )
                    "ews" -> RemoteMessageReference.Ews(
                        itemId = stored.itemId ?: return null,
                        changeKey = stored.changeKey,
                        folderId = stored.folderId ?: return null,
                        folderName = stored.folderName
                    )
                    else -> null
                }
            }.getOrNull()
        }

    /**
     * IMAP attachments are located by uid, mailbox and partPath, plus an optional encoding. EWS
     * attachments are located by itemId and attachmentId, with fileName and contentType.
     */
    @TypeConverter
    fun fromRemoteAttachmentReference(value: RemoteAttachmentReference?): String? =
        when (value) {
            null -> null
            is RemoteAttachmentReference.Imap -> gson.toJson(
                StoredRemoteAttachmentReference(
                    kind = "imap",
                    uid = value.uid,
                    mailbox = value.mailbox,
                    partPath = value.partPath,
                    encoding = value.encoding
                )
            )
            is RemoteAttachmentReference.Ews -> gson.toJson(
                StoredRemoteAttachmentReference(
                    kind = "ews",
                    itemId = value.itemId,
                    attachmentId = value.attachmentId,
                    fileName = value.fileName,
                    contentType = value.contentType
                )
            )
        }

    /**
     * For imap, uid, mailbox and partPath are required and encoding may be absent. For ews all
     * four fields are required, and any gap returns null from the function.
     */
    @TypeConverter
    fun toRemoteAttachmentReference(value: String?): RemoteAttachmentReference? =
        value?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                val stored = gson.fromJson(json, StoredRemoteAttachmentReference::class.java)
                when (stored.kind) {
                    "imap" -> RemoteAttachmentReference.Imap(
                        uid = stored.uid ?: return null,
                        mailbox = stored.mailbox ?: return null,
                        partPath = stored.partPath ?: return null,
                        encoding = stored.encoding
                    )
                    "ews" -> RemoteAttachmentReference.Ews(
                        itemId = stored.itemId ?: return null,
                        attachmentId = stored.attachmentId ?: return null,
                        fileName = stored.fileName ?: return null,
                        contentType = stored.contentType ?: return null
                    )
                    else -> null
                }
            }.getOrNull()
        }

    /**
     * IMAP descriptors keep their text part list. EWS descriptors keep the item id, an optional
     * change key and the body kind by its constant name.
     */
    @TypeConverter
    fun fromBodyHydrationDescriptor(value: BodyHydrationDescriptor?): String? =
        when (value) {
            null -> null
            is BodyHydrationDescriptor.Imap -> gson.toJson(
                StoredBodyHydrationDescriptor(
                    kind = "imap",
                    textParts = value.textParts
                )
            )
            is BodyHydrationDescriptor.Ews -> gson.toJson(
                StoredBodyHydrationDescriptor(
                    kind = "ews",
                    itemId = value.itemId,
                    changeKey = value.changeKey,
                    bodyKind = value.bodyKind.name
                )
            )
        }

    /**
     * The imap branch passes textParts on without a presence check, exactly as Gson left it. The
     * ews branch returns null when itemId or bodyKind is missing, and an unknown bodyKind name
     * throws inside runCatching, which also gives null.
     */
    @TypeConverter
    fun toBodyHydrationDescriptor(value: String?): BodyHydrationDescriptor? =
        value?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                val stored = gson.fromJson(json, StoredBodyHydrationDescriptor::class.java)
                when (stored.kind) {
                    "imap" -> BodyHydrationDescriptor.Imap(textParts = stored.textParts)
                    "ews" -> BodyHydrationDescriptor.Ews(
                        itemId = stored.itemId ?: return null,
                        changeKey = stored.changeKey,
                        bodyKind = EWSBodyKind.valueOf(stored.bodyKind ?: return null)
                    )
                    else -> null
                }
            }.getOrNull()
        }

    /**
     * Enums are stored by constant name, so renaming or removing a constant makes existing rows
     * unreadable. Reordering constants does not affect stored values.
     */
    @TypeConverter
    fun fromReceiveTransportType(value: ReceiveTransportType?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException for an unknown name, and none of these enum readers
     * catch it.
     */
    @TypeConverter
    fun toReceiveTransportType(value: String?): ReceiveTransportType? = value?.let { ReceiveTransportType.valueOf(it) }

    @TypeConverter
    fun fromSendTransportType(value: SendTransportType?): String? = value?.name

    @TypeConverter
    fun toSendTransportType(value: String?): SendTransportType? = value?.let { SendTransportType.valueOf(it) }

    @TypeConverter
    fun fromServerFamily(value: ServerFamily?): String? = value?.name

    @TypeConverter
    fun toServerFamily(value: String?): ServerFamily? = value?.let { ServerFamily.valueOf(it) }

    @TypeConverter
    fun fromTransportAuthScheme(value: TransportAuthScheme?): String? = value?.name

    @TypeConverter
    fun toTransportAuthScheme(value: String?): TransportAuthScheme? = value?.let { TransportAuthScheme.valueOf(it) }

    @TypeConverter
    fun fromCredentialKind(value: CredentialKind?): String? = value?.name

    @TypeConverter
    fun toCredentialKind(value: String?): CredentialKind? = value?.let { CredentialKind.valueOf(it) }

    @TypeConverter
    fun fromAuthType(value: AuthType?): String? = value?.name

    @TypeConverter
    fun toAuthType(value: String?): AuthType? = value?.let { AuthType.valueOf(it) }

    @TypeConverter
    fun fromProviderType(value: ProviderType?): String? = value?.name

    @TypeConverter
    fun toProviderType(value: String?): ProviderType? = value?.let { ProviderType.valueOf(it) }

    @TypeConverter
    fun fromUserPlan(value: UserPlan?): String? = value?.name

    @TypeConverter
    fun toUserPlan(value: String?): UserPlan? = value?.let { UserPlan.valueOf(it) }

    @TypeConverter
    fun fromCreatorPlan(value: CreatorPlan?): String? = value?.name

    @TypeConverter
    fun toCreatorPlan(value: String?): CreatorPlan? = value?.let { CreatorPlan.valueOf(it) }

    @TypeConverter
    fun fromConversationType(value: ConversationType?): String? = value?.name

    @TypeConverter
    fun toConversationType(value: String?): ConversationType? = value?.let { ConversationType.valueOf(it) }

    @TypeConverter
    fun fromConversationOptOutType(value: ConversationOptOutType?): String? = value?.name

    @TypeConverter
    fun toConversationOptOutType(value: String?): ConversationOptOutType? =
        value?.let { ConversationOptOutType.valueOf(it) }

    @TypeConverter
    fun fromParticipantRole(value: ParticipantRole?): String? = value?.name

    @TypeConverter
    fun toParticipantRole(value: String?): ParticipantRole? = value?.let { ParticipantRole.valueOf(it) }

    @TypeConverter
    fun fromMessageType(value: MessageType?): String? = value?.name

    @TypeConverter
    fun toMessageType(value: String?): MessageType? = value?.let { MessageType.valueOf(it) }

    @TypeConverter
    fun fromMessageStatus(value: MessageStatus?): String? = value?.name

    @TypeConverter
    fun toMessageStatus(value: String?): MessageStatus? = value?.let { MessageStatus.valueOf(it) }

    @TypeConverter
    fun fromBodyHydrationState(value: BodyHydrationState?): String? = value?.name

    @TypeConverter
    fun toBodyHydrationState(value: String?): BodyHydrationState? = value?.let { BodyHydrationState.valueOf(it) }

    @TypeConverter
    fun fromNotificationDeliveryState(value: NotificationDeliveryState?): String? = value?.name

    @TypeConverter
    fun toNotificationDeliveryState(value: String?): NotificationDeliveryState? =
        value?.let { NotificationDeliveryState.valueOf(it) }

    @TypeConverter
    fun fromEWSBodyKind(value: EWSBodyKind?): String? = value?.name

    @TypeConverter
    fun toEWSBodyKind(value: String?): EWSBodyKind? = value?.let { EWSBodyKind.valueOf(it) }

    @TypeConverter
    fun fromAttachmentType(value: AttachmentType?): String? = value?.name

    @TypeConverter
    fun toAttachmentType(value: String?): AttachmentType? = value?.let { AttachmentType.valueOf(it) }

    /**
     * Flattens the IMAP checkpoint for JSON. The per-mailbox maps are kept as they are, and each
     * optional Instant becomes nullable epoch milliseconds.
     */
    private fun SyncCheckpoint.toStored(): StoredSyncCheckpoint =
        StoredSyncCheckpoint(
            highestUidPerMailbox = highestUidPerMailbox,
            uidValidityPerMailbox = uidValidityPerMailbox,
            initialSyncStartedAtEpochMillis = initialSyncStartedAt?.toEpochMilli(),
            initialSyncCutoffDateEpochMillis = initialSyncCutoffDate?.toEpochMilli(),
            initialSyncCompletedAtEpochMillis = initialSyncCompletedAt?.toEpochMilli(),
            lastSyncDateEpochMillis = lastSyncDate?.toEpochMilli(),
            lastExpungeReconcileDateEpochMillis = lastExpungeReconcileDate?.toEpochMilli(),
            lastFullExpungeReconcileDateEpochMillis = lastFullExpungeReconcileDate?.toEpochMilli()
        )

    /**
     * Reverses toStored. A null millisecond field gives a null Instant, so an unset timestamp
     * survives the round trip.
     */
    private fun StoredSyncCheckpoint.toCheckpoint(): SyncCheckpoint =
        SyncCheckpoint(
            highestUidPerMailbox = highestUidPerMailbox,
            uidValidityPerMailbox = uidValidityPerMailbox,
            initialSyncStartedAt = initialSyncStartedAtEpochMillis?.let(Instant::ofEpochMilli),
            initialSyncCutoffDate = initialSyncCutoffDateEpochMillis?.let(Instant::ofEpochMilli),
            initialSyncCompletedAt = initialSyncCompletedAtEpochMillis?.let(Instant::ofEpochMilli),
            lastSyncDate = lastSyncDateEpochMillis?.let(Instant::ofEpochMilli),
            lastExpungeReconcileDate = lastExpungeReconcileDateEpochMillis?.let(Instant::ofEpochMilli),
            lastFullExpungeReconcileDate = lastFullExpungeReconcileDateEpochMillis?.let(Instant::ofEpochMilli)
        )

    /**
     * Applies the same flattening to the EWS checkpoint. Per-folder sync states and imported
     * folder ids are stored as they are.
     */
    private fun EWSSyncCheckpoint.toStored(): StoredEwsSyncCheckpoint =
        StoredEwsSyncCheckpoint(
            folderSyncStates = folderSyncStates,
            initialSyncStartedAtEpochMillis = initialSyncStartedAt?.toEpochMilli(),
            initialSyncCutoffDateEpochMillis = initialSyncCutoffDate?.toEpochMilli(),
            initialSyncCompletedAtEpochMillis = initialSyncCompletedAt?.toEpochMilli(),
            initialSyncImportedFolderIds = initialSyncImportedFolderIds,
            lastSyncDateEpochMillis = lastSyncDate?.toEpochMilli()
        )

    /**
     * Missing millisecond fields come back as null Instants, matching what toStored wrote for
     * unset timestamps.
     */
    private fun StoredEwsSyncCheckpoint.toCheckpoint(): EWSSyncCheckpoint =
        EWSSyncCheckpoint(
            folderSyncStates = folderSyncStates,
            initialSyncStartedAt = initialSyncStartedAtEpochMillis?.let(Instant::ofEpochMilli),
            initialSyncCutoffDate = initialSyncCutoffDateEpochMillis?.let(Instant::ofEpochMilli),
            initialSyncCompletedAt = initialSyncCompletedAtEpochMillis?.let(Instant::ofEpochMilli),
            initialSyncImportedFolderIds = initialSyncImportedFolderIds,
            lastSyncDate = lastSyncDateEpochMillis?.let(Instant::ofEpochMilli)
        )

    /**
     * This is the envelope written by fromAccountSyncState. The kind value selects which of imap
     * or ews is expected to be non-null.
     */
    private data class StoredAccountSyncState(
        val kind: String,
        val imap: StoredSyncCheckpoint? = null,
        val ews: StoredEwsSyncCheckpoint? = null
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson uses.
     * Keys missing from older JSON then take these defaults: empty maps and null timestamps.
     */
    private data class StoredSyncCheckpoint(
        val highestUidPerMailbox: Map<String, Int> = emptyMap(),
        val uidValidityPerMailbox: Map<String, Int> = emptyMap(),
        val initialSyncStartedAtEpochMillis: Long? = null,
        val initialSyncCutoffDateEpochMillis: Long? = null,
        val initialSyncCompletedAtEpochMillis: Long? = null,
        val lastSyncDateEpochMillis: Long? = null,
        val lastExpungeReconcileDateEpochMillis: Long? = null,
        val lastFullExpungeReconcileDateEpochMillis: Long? = null
    )

    /**
     * Gson can also apply these defaults, because every parameter has one.
     * initialSyncImportedFolderIds defaults to null rather than an empty list, so an absent list
     * and an empty one stay distinguishable.
     */
    private data class StoredEwsSyncCheckpoint(
        val folderSyncStates: Map<String, EWSSyncFolderState> = emptyMap(),
        val initialSyncStartedAtEpochMillis: Long? = null,
        val initialSyncCutoffDateEpochMillis: Long? = null,
        val initialSyncCompletedAtEpochMillis: Long? = null,
        val initialSyncImportedFolderIds: List<String>? = null,
        val lastSyncDateEpochMillis: Long? = null
    )

    /**
     * These fields have no defaults, so there is no no-argument constructor and Gson leaves absent
     * keys null even in non-null fields. Failures caused by such nulls are caught by runCatching
     * in toExchangeBootstrapMetadata.
     */
    private data class StoredExchangeBootstrapMetadata(
        val autodiscoverUrl: String?,
        val ewsUrl: String?,
        val advertisedAuthSchemes: List<String>,
        val selectedAuthScheme: String,
        val loginUsernameHint: String?,
        val exchangeServerVersionHint: String?,
        val validatedAt: String
    )

    /**
     * One flat shape serves both reference kinds. Fields belonging to the other kind stay null and
     * are not written to the JSON.
     */
    private data class StoredRemoteMessageReference(
        val kind: String,
        val uid: Int? = null,
        val mailbox: String? = null,
        val itemId: String? = null,
        val changeKey: String? = null,
        val folderId: String? = null,
        val folderName: String? = null
    )

    /**
     * Holds the union of IMAP and EWS attachment fields. The reader decides from kind which of
     * them are required.
     */
    private data class StoredRemoteAttachmentReference(
        val kind: String,
        val uid: Int? = null,
        val mailbox: String? = null,
        val partPath: String? = null,
        val encoding: String? = null,
        val itemId: String? = null,
        val attachmentId: String? = null,
        val fileName: String? = null,
        val contentType: String? = null
    )

    /**
     * kind has no default, so Gson cannot use the other defaults here. An absent textParts key
     * therefore stays null rather than becoming an empty list.
     */
    private data class StoredBodyHydrationDescriptor(
        val kind: String,
        val textParts: List<StoredTextPartDescriptor> = emptyList(),
        val itemId: String? = null,
        val changeKey: String? = null,
        val bodyKind: String? = null
    )
}
