/*
 * Keeps IMAP connections for mail accounts on top of the Angus IMAP store. Each account has one
 * pooled read session and one separate watch session, and each session is tagged with a random
 * generation UUID. Callers get leases. Read and watch leases are random ids mapped to a backing
 * lease that names the account and generation. A release or invalidate that arrives after its
 * session was replaced therefore finds a different generation and does nothing. All map state is
 * guarded by stateMutex, and each AngusImapSession runs its IMAP commands one at a time and keeps
 * one selected folder open between calls.
 */
package no_org.com.emailchat.services

import android.util.Log
import jakarta.mail.FetchProfile
import jakarta.mail.Folder
import jakarta.mail.Session
import jakarta.mail.UIDFolder
import jakarta.mail.event.MessageChangedEvent
import jakarta.mail.event.MessageChangedListener
import jakarta.mail.internet.MimeMessage
import jakarta.mail.search.ComparisonTerm
import jakarta.mail.search.ReceivedDateTerm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.models.TransportAuthScheme
import org.eclipse.angus.mail.imap.IMAPFolder
import org.eclipse.angus.mail.imap.IMAPMessage
import org.eclipse.angus.mail.imap.IMAPStore
import java.util.Date
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Implements both the read and the watch transport over the same state. Read sessions are shared
 * and kept open after release, while a watch session is owned by one watcher and is replaced
 * whenever a new one is acquired for the account.
 */
class ImapConnectionManager : MailboxReadTransport, MailboxWatchTransport {
    private val stateMutex = Mutex()
    /**
     * At most one pooled read session per account id; an entry is replaced only when its session
     * stops being usable or is invalidated.
     */
    private val connections = mutableMapOf<UUID, PooledConnection>()
    private val watchSessions = mutableMapOf<UUID, WatchConnection>()
    /**
     * Transport lease id to backing lease; entries are dropped on release, on invalidate, or when
     * their generation is purged, so a second release of the same id returns early.
     */
    private val readTransportLeases = mutableMapOf<UUID, ImapConnectionLease>()
    private val watchTransportLeases = mutableMapOf<UUID, ImapConnectionLease>()

    /**
     * Connects with the draft's settings and returns the sent-folder path found from its mailbox
     * list, or null. Connection failures are rethrown as provider-specific auth errors. The
     * session is disconnected in every case, so nothing from validation stays in the pool.
     */
    suspend fun validateConnectivity(draft: AuthSessionDraft): String? = withContext(Dispatchers.IO) {
        val authentication = ImapAuthenticationPlanner.plan(draft)
        val session = try {
            connect(
                host = draft.providerConfig.imapHost,
                port = draft.providerConfig.imapPort,
                useTls = draft.imapUseTls,
                authScheme = authentication.transportAuthScheme,
                loginIdentity = authentication.loginIdentity,
                credential = authentication.credential,
            )
        } catch (exception: Exception) {
            throw ProviderAuthErrorMapper.mapValidationFailure(exception, draft.providerConfig.providerType)
        }
        try {
            detectSentFolder(
                mailboxes = session.listMailboxes(),
                providerType = draft.providerConfig.providerType,
            )
        } finally {
            session.disconnect()
        }
    }

    /**
     * The whole check-or-create runs under stateMutex, so concurrent callers for one account wait
     * for a single connect rather than each opening a session. Note that the network connect
     * happens while the lock is held.
     */
    suspend fun acquireConnection(account: AccountEntity, credential: String): ImapConnectionLease {
        stateMutex.withLock {
            connections[account.id]?.let { pooled ->
                if (pooled.session.isUsable()) {
                    // Reuse only refreshes the last-used time; the generation stays the same, so
                    // leases handed out earlier for this session remain valid.
                    val refreshed = pooled.copy(lastUsedAtMillis = System.currentTimeMillis())
                    connections[account.id] = refreshed
                    return ImapConnectionLease(
                        accountId = account.id,
                        generation = refreshed.generation,
                        session = refreshed.session,
                    )
                }
                // A dead session is dropped along with every read lease id bound to its
                // generation, so later releases of those ids are ignored.
                connections.remove(account.id)
                purgeReadTransportLeases(account.id, pooled.generation)
                pooled.session.disconnect()
            }
            return createNewConnectionLocked(account, credential)
        }
    }

    override suspend fun acquire(
        account: AccountEntity,
        credential: String,
    ): MailboxReadLease {
        // The backing lease is taken first, then a second locked step registers a fresh id for it;
        // callers only ever see that id, not the generation.
        val lease = acquireConnection(account, credential)
        return stateMutex.withLock {
            val transportLeaseId = UUID.randomUUID()
            readTransportLeases[transportLeaseId] = lease
            MailboxReadLease(
                id = transportLeaseId,
                session = lease.session,
            )
        }
    }

    override suspend fun release(lease: MailboxReadLease) {
        // An unknown or already-removed id returns without touching the pool.
        val backingLease = stateMutex.withLock { readTransportLeases.remove(lease.id) } ?: return
        release(backingLease)
    }

    override suspend fun invalidate(lease: MailboxReadLease) {
        val backingLease = stateMutex.withLock { readTransportLeases.remove(lease.id) } ?: return
        invalidate(backingLease)
    }

    /**
     * The new session replaces any earlier watch session for the account, which is disconnected
     * first, so at most one watch session per account is open. The connect happens under
     * stateMutex.
     */
    override suspend fun acquireWatchSession(
        account: AccountEntity,
        credential: String,
    ): MailboxWatchLease {
        val lease = stateMutex.withLock {
            watchSessions.remove(account.id)?.let { existing ->
                purgeWatchTransportLeases(account.id, existing.generation)
                // The old watch session may be inside idle(). Its disconnect ends that idle before
                // the new session is created.
                existing.session.disconnect()
            }
            // A fresh generation makes leases from the replaced watch session stale for
            // invalidate.
            val generation = UUID.randomUUID()
            val session = createSession(account, credential)
            watchSessions[account.id] = WatchConnection(session = session, generation = generation)
            ImapConnectionLease(
                accountId = account.id,
                generation = generation,
                session = session,
            )
        }
        return stateMutex.withLock {
            val transportLeaseId = UUID.randomUUID()
            watchTransportLeases[transportLeaseId] = lease
            MailboxWatchLease(
                id = transportLeaseId,
                session = lease.session,
            )
        }
    }

    override suspend fun invalidate(lease: MailboxWatchLease) {
        val backingLease = stateMutex.withLock { watchTransportLeases.remove(lease.id) } ?: return
        invalidate(backingLease)
    }

    /**
     * Release never closes anything; it only marks the pooled session as recently used. A lease
     * whose generation no longer matches the pool, because the session was replaced or
     * invalidated, is logged and ignored.
     */
    suspend fun release(lease: ImapConnectionLease) {
        stateMutex.withLock {
            val pooled = connections[lease.accountId]
            if (pooled?.generation != lease.generation) {
                Log.d(TAG, "Ignoring release for stale IMAP lease accountId=${lease.accountId}")
                return
            }
            connections[lease.accountId] = pooled.copy(lastUsedAtMillis = System.currentTimeMillis())
        }
    }

    /**
     * Looks for the lease's generation first in the read pool and then among watch sessions, and
     * removes whichever matches. The disconnect runs after the lock is released, because
     * disconnect waits for the session's running command and would otherwise block all other state
     * changes.
     */
    suspend fun invalidate(lease: ImapConnectionLease) {
        val session = stateMutex.withLock {
            val pooledSession = connections[lease.accountId]
            if (pooledSession?.generation == lease.generation) {
                connections.remove(lease.accountId)
                purgeReadTransportLeases(lease.accountId, lease.generation)
                return@withLock pooledSession.session
            }
            val watchSession = watchSessions[lease.accountId]
            if (watchSession?.generation == lease.generation) {
                watchSessions.remove(lease.accountId)
                purgeWatchTransportLeases(lease.accountId, lease.generation)
                return@withLock watchSession.session
            }
            null
        }
        session?.disconnect()
    }

    /**
     * Empties every map under the lock and disconnects the collected sessions afterwards. Lease
     * ids held by callers then resolve to nothing.
     */
    suspend fun closeAll() {
        val activeSessions = stateMutex.withLock {
            buildList {
                addAll(connections.values.map(PooledConnection::session))
                addAll(watchSessions.values.map(WatchConnection::session))
                connections.clear()
                watchSessions.clear()
                readTransportLeases.clear()
                watchTransportLeases.clear()
            }
        }
        activeSessions.forEach { it.disconnect() }
    }

    /**
     * Does nothing when the account has no watch session; otherwise removes it and its lease ids
     * before disconnecting outside the lock.
     */
    suspend fun closeWatchSession(accountId: UUID) {
        val session = stateMutex.withLock {
            val existing = watchSessions.remove(accountId) ?: return@withLock null
            purgeWatchTransportLeases(accountId, existing.generation)
            existing.session
        }
        session?.disconnect()
    }

    /**
     * Must be called with stateMutex held, as its name says; it writes to connections directly.
     */
    private suspend fun createNewConnectionLocked(
        account: AccountEntity,
        credential: String,
    ): ImapConnectionLease {
        Log.d(TAG, "Creating new IMAP session account=${account.emailAddress}")
        val generation = UUID.randomUUID()
        // The initial auth and last-used times are both taken at creation.
        val session = createSession(account, credential)
        connections[account.id] = PooledConnection(
            session = session,
            generation = generation,
            authenticatedAtMillis = System.currentTimeMillis(),
            lastUsedAtMillis = System.currentTimeMillis(),
        )
        return ImapConnectionLease(
            accountId = account.id,
            generation = generation,
            session = session,
        )
    }

    /**
     * Rejects unsupported auth schemes before any network work. TLS is inferred from the port
     * alone: for example, port 993 gives implicit TLS, while port 143 gives plain IMAP without
     * STARTTLS. The login name falls back to the email address when no login username is stored.
     */
    private suspend fun createSession(
        account: AccountEntity,
        credential: String,
    ): ImapSession {
        validateSupportedScheme(account.receiveAuthScheme)
        return withContext(Dispatchers.IO) {
            connect(
                host = account.imapHost,
                port = account.imapPort,
                useTls = account.imapPort == IMPLICIT_TLS_PORT,
                authScheme = account.receiveAuthScheme,
                loginIdentity = account.loginUsername ?: account.emailAddress,
                credential = credential,
            )
        }
    }

    /**
     * Builds a fresh mail session per connection and authenticates with the credential as the
     * password. For XOAUTH2 this is the token, since the properties allow only that mechanism.
     */
    internal fun connect(
        host: String,
        port: Int,
        useTls: Boolean,
        authScheme: TransportAuthScheme,
        loginIdentity: String,
        credential: String,
    ): AngusImapSession {
        val config = buildImapConfig(
            host = host,
            port = port,
            useTls = useTls,
            authScheme = authScheme,
        )
        val store = config.session.getStore(config.protocol) as IMAPStore
        try {
            store.connect(host, port, loginIdentity, credential)
        } catch (exception: Exception) {
            // A failed login still may have opened a socket, so the store is closed quietly before
            // the original exception is rethrown.
            runCatching { store.close() }
            throw exception
        }
        return AngusImapSession(store = store, mailSession = config.session)
    }

    private fun buildImapConfig(
        host: String,
        port: Int,
        useTls: Boolean,
        authScheme: TransportAuthScheme,
    ): ImapSessionConfig {
        // Implicit TLS is used only when TLS is wanted and the port is 993. For example, useTls
        // true on port 143 gives protocol "imap" with STARTTLS required below, while useTls true
        // on port 993 gives "imaps".
        val protocol = if (useTls && port == IMPLICIT_TLS_PORT) "imaps" else "imap"
        val properties = Properties().apply {
            put("mail.store.protocol", protocol)
            put("mail.$protocol.host", host)
            put("mail.$protocol.port", port.toString())
            put("mail.$protocol.connectiontimeout", SOCKET_TIMEOUT_MS.toString())
            put("mail.$protocol.timeout", SOCKET_TIMEOUT_MS.toString())
            put("mail.$protocol.writetimeout", SOCKET_TIMEOUT_MS.toString())
            // Peek fetches body content without setting the \Seen flag on the server.
            put("mail.$protocol.peek", "true")
            // One pooled protocol connection per store, so folder operations share a single server
            // connection.
            put("mail.$protocol.connectionpoolsize", "1")
            // Lets a READ_WRITE open succeed even when the server grants the folder only read-only
            // access.
            put("mail.$protocol.allowreadonlyselect", "true")
            put("mail.$protocol.ssl.checkserveridentity", "true")
            // Required STARTTLS means the connection fails rather than continuing unencrypted if
            // the server does not offer it.
            if (protocol == "imap" && useTls) {
                put("mail.imap.starttls.enable", "true")
                put("mail.imap.starttls.required", "true")
            }
            // With XOAUTH2, the password-based LOGIN and PLAIN mechanisms are disabled so the
            // token is never sent as a plain password.
            if (authScheme == TransportAuthScheme.XOAUTH2) {
                put("mail.$protocol.auth.mechanisms", "XOAUTH2")
                put("mail.$protocol.auth.xoauth2.disable", "false")
                put("mail.$protocol.auth.login.disable", "true")
                put("mail.$protocol.auth.plain.disable", "true")
            }
        }
        return ImapSessionConfig(
            protocol = protocol,
            session = Session.getInstance(properties),
        )
    }

    /**
     * Accepts only IMAP_PASSWORD and XOAUTH2; any other scheme throws ProviderNotSupported.
     */
    internal fun validateSupportedScheme(authScheme: TransportAuthScheme) {
        if (authScheme == TransportAuthScheme.IMAP_PASSWORD) return
        if (authScheme == TransportAuthScheme.XOAUTH2) return
        Log.w(TAG, "Unsupported IMAP auth scheme authScheme=$authScheme")
        throw AuthError.ProviderNotSupported("IMAP does not support $authScheme authentication.")
    }

    /**
     * Tries three sources in order and returns the first hit. First comes a mailbox flagged as
     * sent. Next comes the first mailbox, in list order, whose display or full name contains one
     * of the listed words ignoring case; for example, "[Gmail]/Sent Mail" contains "sent". Last
     * comes the known path for the provider, which may be null.
     */
    internal fun detectSentFolder(
        mailboxes: List<MailboxListing>,
        providerType: ProviderType,
    ): String? {
        val detectedSent = mailboxes.firstOrNull { it.isSent }
        if (detectedSent != null) return detectedSent.selectableName

        val normalizedNameMatch = mailboxes.firstOrNull { mailbox ->
            sequenceOf(
                mailbox.displayName,
                mailbox.selectableName,
            ).any { candidate ->
                listOf(
                    "sent",
                    "sent mail",
                    "sent messages",
                    "sent items",
                    "gesendet",
                    "envoyes",
                    "envoyés",
                    "enviados",
                    "отправ",
                ).any { needle -> candidate.contains(needle, ignoreCase = true) }
            }
        }
        if (normalizedNameMatch != null) return normalizedNameMatch.selectableName

        return KnownProviders.knownSentFolderPath(providerType)
    }

    private data class ImapSessionConfig(
        val protocol: String,
        val session: Session,
    )

    /**
     * Generation identifies one created session, so a lease taken on an earlier session cannot
     * release or invalidate its replacement.
     */
    private data class PooledConnection(
        val session: ImapSession,
        val generation: UUID,
        val authenticatedAtMillis: Long,
        val lastUsedAtMillis: Long,
    )

    private data class WatchConnection(
        val session: ImapSession,
        val generation: UUID,
    )

    /**
     * Called whenever a read session leaves the pool, so ids for that session stop resolving;
     * leases of other generations for the same account survive.
     */
    private fun purgeReadTransportLeases(accountId: UUID, generation: UUID) {
        readTransportLeases.entries.removeIf { (_, lease) ->
            lease.accountId == accountId && lease.generation == generation
        }
    }

    private fun purgeWatchTransportLeases(accountId: UUID, generation: UUID) {
        watchTransportLeases.entries.removeIf { (_, lease) ->
            lease.accountId == accountId && lease.generation == generation
        }
    }

    /**
     * Wraps one connected store. All server commands except isUsable and disconnect go through
     * commandGate, because the store uses one connection and the selected folder is shared state.
     */
    internal class AngusImapSession(
        internal val store: IMAPStore,
        private val mailSession: Session,
    ) : ImapSession {
        private val commandGate = Mutex()
        private val bodyStructureAnalyzer = BodyStructureAnalyzer()
        /**
         * The folder currently open for commands and its name; openFolder reuses it, and
         * disconnect clears it.
         */
        internal var selectedFolder: IMAPFolder? = null
        internal var selectedMailboxName: String? = null
        // The folder a running idle() waits on; disconnect touches it to end that IDLE.
        @Volatile private var idlingFolder: IMAPFolder? = null

        /**
         * Not gated, so it can answer while another command runs; any exception counts as not
         * usable.
         */
        override suspend fun isUsable(): Boolean = withContext(Dispatchers.IO) {
            runCatching { store.isConnected }.getOrDefault(false)
        }

        override suspend fun listMailboxes(): List<MailboxListing> = withCommandGate {
            listMailboxesFromStore()
        }

        /**
         * force reopens the folder so the UIDVALIDITY is current rather than cached; negative
         * values are turned into null.
         */
        override suspend fun mailboxUidValidity(mailbox: String): Long? = withCommandGate {
            openFolder(mailbox, force = true).uidValidity.takeIf { it >= 0L }
        }

        /**
         * All lists every message in the folder, while Since asks the server to search on received
         * date, inclusive. Messages whose UID cannot be read as an Int are dropped.
         */
        override suspend fun searchMessages(
            query: ImapSearchQuery,
            mailbox: String,
        ): List<Int> = withCommandGate {
            val folder = openFolder(mailbox)
            val messages = when (query) {
                ImapSearchQuery.All -> folder.messages.toList()
                is ImapSearchQuery.Since -> folder.search(
                    ReceivedDateTerm(
                        ComparisonTerm.GE,
                        Date.from(query.date),
                    ),
                ).toList()
            }
            messages.mapNotNull { message -> folder.uidAsInt(message) }
        }

        override suspend fun searchMessagesSinceUid(
            sinceUid: Int?,
            mailbox: String,
        ): List<Int> = withCommandGate {
            val folder = openFolder(mailbox)
            // A null or non-positive start becomes 1, so the whole folder is listed. The range is
            // inclusive, so sinceUid 120 returns UID 120 itself if it exists.
            val startUid = sinceUid?.takeIf { it > 0 }?.toLong() ?: 1L
            folder.getMessagesByUID(startUid, UIDFolder.LASTUID)
                .filterNotNull()
                .mapNotNull { message -> folder.uidAsInt(message) }
        }

        override suspend fun updateFlags(
            uids: List<Int>,
            flags: List<String>,
            add: Boolean,
            mailbox: String,
        ) = withCommandGate {
            // Empty UIDs or flags return early without opening the folder. add true sets the
            // flags, and false clears them.
            if (uids.isEmpty() || flags.isEmpty()) return@withCommandGate
            val folder = openFolder(mailbox)
            val messages = folder.messagesByUids(uids)
            if (messages.isEmpty()) return@withCommandGate
            folder.setFlags(messages.toTypedArray(), flags.toJakartaFlags(), add)
        }

        override suspend fun moveMessages(
            uids: List<Int>,
            sourceMailbox: String,
            destinationMailbox: String,
        ): Map<Int, Int> = withCommandGate {
            if (uids.isEmpty()) return@withCommandGate emptyMap()
            val folder = openFolder(sourceMailbox)
            val messages = folder.messagesByUids(uids)
            if (messages.isEmpty()) return@withCommandGate emptyMap()
            // The move is done by UID in one call. The result is paired with the requested UIDs by
            // zipAppendUids, and a null pairing becomes an empty map.
            val destination = store.getFolder(destinationMailbox)
            val appendUids = folder.moveUIDMessages(messages.toTypedArray(), destination)
            uids.zipAppendUids(appendUids).orEmpty()
        }

        override suspend fun appendMessage(
            mailbox: String,
            messageData: ByteArray,
            flags: List<String>,
        ): Int? = withCommandGate {
            val folder = openFolder(mailbox)
            // The raw bytes are parsed with this session so the append uses its properties.
            val message = MimeMessage(mailSession, messageData.inputStream())
            message.setFlags(flags.toJakartaFlags(), true)
            // Returns the server-assigned UID of the appended message, or null when the server
            // reports none.
            folder.appendUIDMessages(arrayOf(message)).firstOrNull()?.uid?.toIntOrNull()
        }

        override suspend fun fetchMessagesMetadataOnly(
            uids: List<Int>,
            mailbox: String,
        ): List<MessageFetchResult> = withCommandGate {
            if (uids.isEmpty()) return@withCommandGate emptyList()
            val folder = openFolder(mailbox)
            val messages = folder.messagesByUids(uids)
            if (messages.isEmpty()) return@withCommandGate emptyList()

            // One batched FETCH brings envelope, flags, content info, internal date and the listed
            // headers for all messages, so the reads of those values below come from the fetched
            // data.
            val fetchProfile = FetchProfile().apply {
                add(FetchProfile.Item.ENVELOPE)
                add(FetchProfile.Item.FLAGS)
                add(FetchProfile.Item.CONTENT_INFO)
                add(IMAPFolder.FetchProfileItem.INTERNALDATE)
                METADATA_HEADER_NAMES.forEach { headerName -> add(headerName) }
            }
            folder.fetch(messages.toTypedArray(), fetchProfile)

            messages.mapNotNull { message ->
                val uid = folder.uidAsInt(message) ?: return@mapNotNull null
                (message as? IMAPMessage)?.setPeek(true)
                // A failure in structure analysis yields an empty analysis instead of failing the
                // whole batch; subject decoding and content type are guarded in the same way.
                val structure = runCatching { bodyStructureAnalyzer.analyze(message) }
                    .getOrDefault(BodyStructureAnalysis())
                MessageFetchResult(
                    uid = uid,
                    mailboxName = mailbox,
                    internalDate = (message.receivedDate ?: message.sentDate)?.toInstant(),
                    flags = message.flags.toImapFlagStrings(),
                    subject = runCatching { message.subject?.let(MimeTextDecoder::decodeHeader) }.getOrNull(),
                    senderEmail = message.senderEmailOrNull(),
                    recipientEmails = message.recipientEmails(),
                    bodyStructure = runCatching { message.contentType }.getOrNull(),
                    bodyStructureAnalysis = structure,
                    messageId = message.firstHeader("Message-ID"),
                    inReplyTo = message.firstHeader("In-Reply-To"),
                    references = message.firstHeader("References"),
                    emailChatType = message.firstHeader("X-EmailChat-Type"),
                    emailChatChannelId = message.firstHeader("X-EmailChat-Channel-ID")?.toUuidOrNull(),
                    emailChatChannelName = message.firstHeader("X-EmailChat-Channel-Name")?.let(MimeTextDecoder::decodeHeader),
                    emailChatChannelDescription = message.firstHeader("X-EmailChat-Channel-Description")?.let(MimeTextDecoder::decodeHeader),
                    emailChatChannelIsPublic = message.firstHeader("X-EmailChat-Channel-IsPublic")?.toEmailChatBoolean(),
                    emailChatReplyTo = message.firstHeader("X-EmailChat-Reply-To"),
                )
            }
        }

        override suspend fun fetchSpecificParts(
            uid: Int,
            partPaths: List<String>,
            mailbox: String,
        ): Map<String, ByteArray> = withCommandGate {
            // Missing message or part gives an empty map rather than an error.
            fetchSpecificParts(openFolder(mailbox), listOf(uid), partPaths)[uid].orEmpty()
        }

        override suspend fun fetchSpecificParts(
            uids: List<Int>,
            partPaths: List<String>,
            mailbox: String,
        ): Map<Int, Map<String, ByteArray>> = withCommandGate {
            if (uids.isEmpty() || partPaths.isEmpty()) return@withCommandGate emptyMap()
            fetchSpecificParts(openFolder(mailbox), uids, partPaths)
        }

        override suspend fun fetchAttachmentPart(
            uid: Int,
            mailbox: String,
            partPath: String,
        ): ByteArray = withCommandGate {
            // Unlike the map-returning variants, a missing message or part here is an error.
            fetchSpecificParts(openFolder(mailbox), listOf(uid), listOf(partPath))[uid]
                ?.get(partPath)
                ?: throw TransportError.InvalidResponse("Part $partPath not found for UID $uid.")
        }

        /**
         * Blocks until the server reports a change or the timeout passes, and returns the events
         * the listeners collected. Without IDLE support it reads the message count once and
         * returns no events, leaving polling to the caller.
         */
        override suspend fun idle(mailbox: String, timeoutMillis: Long): List<ImapWatchEvent> = withCommandGate {
            val folder = openFolder(mailbox)
            val supportsIdle = runCatching { store.hasCapability("IDLE") }.getOrDefault(false)
            if (!supportsIdle) {
                folder.messageCount
                return@withCommandGate emptyList()
            }

            val events = mutableListOf<ImapWatchEvent>()
            val countListener = IdleCountListener(events, folder)
            val changedListener = MessageChangedListener { event ->
                if (event.messageChangeType == MessageChangedEvent.FLAGS_CHANGED) {
                    events += ImapWatchEvent.FlagsUpdated
                }
            }
            folder.addMessageCountListener(countListener)
            folder.addMessageChangedListener(changedListener)
            // folder.idle blocks its thread, so it runs on a separate single thread; the coroutine
            // waits on the task with a timeout. The listeners fill events while the idle runs.
            val executor = Executors.newSingleThreadExecutor()
            try {
                // Published before the task starts, so a concurrent disconnect can touch this
                // folder to end the IDLE.
                idlingFolder = folder
                val idleTask = executor.submit {
                    folder.idle(true)
                }
                try {
                    // The wait has a floor of one second; for example, a 200 ms request waits 1000
                    // ms.
                    idleTask.get(timeoutMillis.coerceAtLeast(1_000L), TimeUnit.MILLISECONDS)
                } catch (exception: TimeoutException) {
                    // Touch the folder to end IDLE, then give the task a moment to finish.
                    runCatching { folder.messageCount }
                    runCatching { idleTask.get(1, TimeUnit.SECONDS) }
                }
                events.toList()
            } finally {
                idlingFolder = null
                folder.removeMessageCountListener(countListener)
                folder.removeMessageChangedListener(changedListener)
                executor.shutdownNow()
            }
        }

        /**
         * The count read is the single server round trip; updates it brings back reach the
         * attached listeners before they are removed.
         */
        override suspend fun noop(mailbox: String): List<ImapWatchEvent> = withCommandGate {
            val folder = openFolder(mailbox)
            val events = mutableListOf<ImapWatchEvent>()
            val countListener = NoopCountListener(events, folder)
            val changedListener = MessageChangedListener { event ->
                if (event.messageChangeType == MessageChangedEvent.FLAGS_CHANGED) {
                    events += ImapWatchEvent.FlagsUpdated
                }
            }
            folder.addMessageCountListener(countListener)
            folder.addMessageChangedListener(changedListener)
            try {
                folder.messageCount
                events.toList()
            } finally {
                folder.removeMessageCountListener(countListener)
                folder.removeMessageChangedListener(changedListener)
            }
        }

        override suspend fun supportsIdle(): Boolean = withCommandGate {
            runCatching { store.hasCapability("IDLE") }.getOrDefault(false)
        }

        /**
         * Ends a running idle, as idle's own timeout does (a command on its folder makes the library
         * send DONE), then waits for any running command before closing the folder and then the
         * store.
         */
        override suspend fun disconnect() {
            // The idle may only be starting, so its folder is touched until the gate is free.
            withContext(Dispatchers.IO) {
                // Busy-waits in 50 ms steps while any command holds the gate. Only an idle sets
                // idlingFolder, so for other commands the loop simply waits for them to finish.
                while (commandGate.isLocked) {
                    runCatching { idlingFolder?.doCommand { null } }
                    delay(50)
                }
            }
            // Taking the gate here keeps any new command from running on a half-closed store.
            commandGate.withLock {
                withContext(Dispatchers.IO) {
                    // close(false) closes without expunging deleted messages; failures are ignored
                    // so the store close below still runs.
                    runCatching { selectedFolder?.close(false) }
                    selectedFolder = null
                    selectedMailboxName = null
                    runCatching { store.close() }
                }
            }
        }

        /**
         * The gate is taken before switching to the IO dispatcher, so blocking calls never run
         * concurrently on one session; block itself cannot suspend.
         */
        private suspend fun <T> withCommandGate(block: () -> T): T = commandGate.withLock {
            withContext(Dispatchers.IO) {
                block()
            }
        }

        private fun listMailboxesFromStore(): List<MailboxListing> {
            // "*" lists every folder at any depth. Folders that are not IMAP folders get no
            // attributes, and listings the mapper rejects are dropped.
            return store.defaultFolder.list("*")
                .mapNotNull { folder ->
                    val imapFolder = folder as? IMAPFolder
                    mailboxListingFromImapAttributes(
                        selectableName = folder.fullName,
                        displayName = folder.name,
                        attributes = (imapFolder?.attributes ?: emptyArray()).asIterable(),
                    )
                }
        }

        /**
         * Reuses the open selected folder when the name matches and force is false. Otherwise it
         * closes the previous one without expunging, ignoring errors, and opens the requested
         * mailbox read-write. Every gated command uses this path.
         */
        fun openFolder(mailbox: String, force: Boolean = false): IMAPFolder {
            // Reuse the currently selected folder while it is still open.
            if (!force && selectedMailboxName == mailbox && selectedFolder?.isOpen == true) {
                return selectedFolder!!
            }
            runCatching { selectedFolder?.close(false) }
            val folder = store.getFolder(mailbox) as IMAPFolder
            folder.open(Folder.READ_WRITE)
            selectedFolder = folder
            selectedMailboxName = mailbox
            return folder
        }

        /**
         * Must run inside the command gate, since it uses the open folder. Messages whose UID is
         * unreadable and parts that resolvePart cannot find are left out. For example, UIDs [5, 9]
         * with paths ["1", "2"], where 9 no longer exists, yield {5: {"1": ..., "2": ...}}.
         */
        private fun fetchSpecificParts(
            folder: IMAPFolder,
            uids: List<Int>,
            partPaths: List<String>,
        ): Map<Int, Map<String, ByteArray>> {
            if (uids.isEmpty() || partPaths.isEmpty()) return emptyMap()
            val messages = folder.messagesByUids(uids)
            return messages.mapNotNull { message ->
                val uid = folder.uidAsInt(message) ?: return@mapNotNull null
                uid to partPaths.mapNotNull { partPath ->
                    val part = message.resolvePart(partPath) ?: return@mapNotNull null
                    // Each part is read fully into memory; the stream from the part gives the
                    // content with its transfer encoding decoded.
                    val bytes = part.inputStream.use { it.readBytes() }
                    partPath to bytes
                }.toMap()
            }.toMap()
        }
    }

    private companion object {
        private const val TAG = "EmailChatIMAP"
        private const val IMPLICIT_TLS_PORT = 993
        /**
         * Applied to connect, read and write alike, in milliseconds.
         */
        private const val SOCKET_TIMEOUT_MS = 10_000
        private const val INBOX = "INBOX"
        /**
         * Requested in the metadata fetch so firstHeader lookups need no extra round trip per
         * message.
         */
        private val METADATA_HEADER_NAMES = listOf(
            "Message-ID",
            "In-Reply-To",
            "References",
            "X-EmailChat-Type",
            "X-EmailChat-Channel-ID",
            "X-EmailChat-Channel-Name",
            "X-EmailChat-Channel-Description",
            "X-EmailChat-Channel-IsPublic",
            "X-EmailChat-Reply-To",
        )
    }
}
