/*
 * Sends Exchange Web Services SOAP calls over OkHttp. Each public operation builds a request body
 * with the SOAP builder, passes it to `execute` along with a SOAP action, and hands the response
 * bytes to the matching parser method. `execute` runs on the IO dispatcher and picks the auth
 * scheme: the account's receive scheme, or its send scheme for item creation. It then attaches a
 * Bearer or Basic header, or routes the call through a cached NTLM-enabled client, and turns
 * non-2xx responses into `EwsError` values. `getItems` adds a fallback chain of full properties,
 * then compatibility mode, then one item per call; the NTLM client cache is the only mutable state
 * the calls share.
 */
package no_org.com.emailchat.services.exchange

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.TransportAuthScheme
import no_org.com.emailchat.services.exchange.ntlm.NtCredentialIdentity
import no_org.com.emailchat.services.exchange.ntlm.NtlmAuthenticator

import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * `httpClient` carries OAuth and Basic requests directly and is also the base from which each NTLM
 * client is derived.
 */
class EwsClient(
    private val httpClient: OkHttpClient,
    private val soapBuilder: EwsSoapBuilder = EwsSoapBuilder(),
    private val soapParser: EwsSoapParser = EwsSoapParser()
) : EwsClientApi {
    /**
     * Being a data class, equal endpoint, user and password triples map to the same cached client,
     * so a changed password produces a separate client.
     */
    private data class NtlmClientKey(
        val endpoint: String,
        val credentialUser: String,
        val password: String
    )

    /**
     * `computeIfAbsent` on this concurrent map builds at most one client per key even when calls
     * overlap.
     */
    private val ntlmClients = ConcurrentHashMap<NtlmClientKey, OkHttpClient>()

    override suspend fun findFolders(
        account: AccountEntity,
        credential: String,
        parentFolder: EwsFolderTarget,
        traversal: EwsFolderTraversal
    ): List<EwsFolder> {
        val request = soapBuilder.makeFindFoldersRequest(parentFolder, traversal, serverVersion(account))
        return execute(EwsSoapAction.FIND_FOLDER, request, account, credential) { body ->
            soapParser.parseFindFoldersResponse(body)
        }
    }

    override suspend fun getFolders(
        account: AccountEntity,
        credential: String,
        folderIds: List<EwsFolderTarget>
    ): List<EwsFolder> {
        // An empty id list returns at once, so no request with zero folder ids is ever sent.
        if (folderIds.isEmpty()) return emptyList()
        val request = soapBuilder.makeGetFoldersRequest(folderIds, serverVersion(account))
        return execute(EwsSoapAction.GET_FOLDER, request, account, credential) { body ->
            soapParser.parseGetFoldersResponse(body)
        }
    }

    override suspend fun getFolder(
        account: AccountEntity,
        credential: String,
        folderId: EwsFolderTarget
    ): EwsFolder? {
        // Yields null when the parser returns no folder for the single id.
        return getFolders(account, credential, listOf(folderId)).firstOrNull()
    }

    override suspend fun findItems(
        account: AccountEntity,
        credential: String,
        folder: EwsFolderTarget,
        offset: Int,
        maxEntries: Int
    ): EwsFindItemsResult {
        // `offset` and `maxEntries` are passed through unchanged for paging; the server version
        // comes from the account hint or the default.
        val request = soapBuilder.makeFindItemsRequest(folder, offset = offset, maxEntries = maxEntries, serverVersion = serverVersion(account))
        return execute(EwsSoapAction.FIND_ITEM, request, account, credential) { body ->
            soapParser.parseFindItemsResponse(body)
        }
    }

    override suspend fun getItems(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        includeBody: Boolean,
        includeInternetHeaders: Boolean
    ): List<EwsMessageItem> {
        if (itemIds.isEmpty()) return emptyList()
        // The first attempt asks for the full property set; only an invalid-request fault moves on
        // to compatibility mode, and any other error propagates unchanged.
        return try {
            fetchItems(account, credential, itemIds, includeBody, includeInternetHeaders, EwsGetItemPropertyMode.FULL)
        } catch (error: Throwable) {
            if (!shouldRetryGetItemsInCompatibilityMode(error)) throw error
            try {
                fetchItems(account, credential, itemIds, includeBody, includeInternetHeaders, EwsGetItemPropertyMode.COMPATIBILITY)
            } catch (retryError: Throwable) {
                // A compatibility-mode failure with a single id has nothing left to split, so it
                // is rethrown; the same happens for faults that are not invalid-request ones.
                if (!shouldRetryGetItemsInCompatibilityMode(retryError) || itemIds.size <= 1) throw retryError
                // Fetch items one by one, skipping the ones the server rejects
                val partialResults = mutableListOf<EwsMessageItem>()
                // Example: with ids A, B and C where only B is rejected, this loop returns the
                // items for A and C.
                itemIds.forEach { itemId ->
                    try {
                        partialResults += fetchItems(
                            account,
                            credential,
                            listOf(itemId),
                            includeBody,
                            includeInternetHeaders,
                            EwsGetItemPropertyMode.COMPATIBILITY
                        )
                    } catch (itemError: Throwable) {
                        // Per-item invalid-request faults are skipped, but any other error aborts
                        // the whole call.
                        if (!shouldRetryGetItemsInCompatibilityMode(itemError)) throw itemError
                    }
                }
                if (partialResults.isNotEmpty()) return partialResults
                // When every single-item call was rejected, the batch compatibility-mode error is
                // what the caller sees.
                throw retryError
            }
        }
    }

    override suspend fun syncFolderItems(
        account: AccountEntity,
        credential: String,
        folder: EwsFolderTarget,
        syncState: String?,
        maxChangesReturned: Int
    ): EwsSyncFolderItemsResult {
        // `syncState` is handed to the builder as given, null included; how it is encoded is left
        // to the builder.
        val request = soapBuilder.makeSyncFolderItemsRequest(
            folder = folder,
            syncState = syncState,
            maxChangesReturned = maxChangesReturned,
            serverVersion = serverVersion(account)
        )
        return execute(EwsSoapAction.SYNC_FOLDER_ITEMS, request, account, credential) { body ->
            soapParser.parseSyncFolderItemsResponse(body)
        }
    }

    private suspend fun fetchItems(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        includeBody: Boolean,
        includeInternetHeaders: Boolean,
        propertyMode: EwsGetItemPropertyMode
    ): List<EwsMessageItem> {
        // `propertyMode` selects which property set the builder requests; it is the only thing
        // that differs between the `getItems` attempts.
        val request = soapBuilder.makeGetItemsRequest(
            itemIds = itemIds,
            includeBody = includeBody,
            includeInternetHeaders = includeInternetHeaders,
            propertyMode = propertyMode,
            serverVersion = serverVersion(account)
        )
        return execute(EwsSoapAction.GET_ITEM, request, account, credential) { body ->
            soapParser.parseGetItemsResponse(body)
        }
    }

    override suspend fun getAttachments(
        account: AccountEntity,
        credential: String,
        attachmentIds: List<String>
    ): List<EwsAttachmentContent> {
        if (attachmentIds.isEmpty()) return emptyList()
        val request = soapBuilder.makeGetAttachmentsRequest(attachmentIds, serverVersion(account))
        return execute(EwsSoapAction.GET_ATTACHMENT, request, account, credential) { body ->
            soapParser.parseGetAttachmentsResponse(body)
        }
    }

    override suspend fun moveItems(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        destination: EwsFolderTarget
    ) {
        // No request is sent for an empty id list; the call simply returns.
        if (itemIds.isEmpty()) return
        val request = soapBuilder.makeMoveItemsRequest(itemIds, destination, serverVersion(account))
        execute(EwsSoapAction.MOVE_ITEM, request, account, credential) { body ->
            soapParser.parseMoveItemResponse(body)
        }
    }

    override suspend fun updateReadState(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        isRead: Boolean
    ) {
        // As with moving, an empty id list makes this a no-op.
        if (itemIds.isEmpty()) return
        val request = soapBuilder.makeUpdateReadStateRequest(itemIds, isRead, serverVersion(account))
        execute(EwsSoapAction.UPDATE_ITEM, request, account, credential) { body ->
            soapParser.parseUpdateItemResponse(body)
        }
    }

    override suspend fun createItem(
        account: AccountEntity,
        credential: String,
        messageData: ByteArray,
        messageDisposition: String
    ): EwsItemIdentifier? {
        val request = soapBuilder.makeCreateItemRequest(messageData, messageDisposition, serverVersion(account))
        // Passing `sendAuthScheme` as the override means item creation can authenticate
        // differently from every read operation, which uses `receiveAuthScheme`.
        return execute(
            action = EwsSoapAction.CREATE_ITEM,
            requestBody = request,
            account = account,
            credential = credential,
            authSchemeOverride = account.sendAuthScheme
        ) { body ->
            soapParser.parseCreateItemResponse(body)
        }
    }

    private suspend fun <T> execute(
        action: EwsSoapAction,
        requestBody: ByteArray,
        account: AccountEntity,
        credential: String,
        authSchemeOverride: TransportAuthScheme? = null,
        parse: (ByteArray) -> T
    ): T = withContext(Dispatchers.IO) {
        // A null or whitespace-only endpoint throws `InvalidEndpoint` before any request is built
        // or sent.
        val endpoint = account.ewsEndpointUrl?.trim().orEmpty().ifEmpty { throw EwsError.InvalidEndpoint }
        val authScheme = authSchemeOverride ?: account.receiveAuthScheme
        val request = Request.Builder()
            .url(endpoint)
            .post(requestBody.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .header("Content-Type", "text/xml; charset=utf-8")
            .header("Accept", "text/xml")
            .header("SOAPAction", action.raw)
        when (authScheme) {
            // NTLM needs no header here; the authenticator on the NTLM client answers the server's
            // 401 challenge.
            TransportAuthScheme.EWS_NTLM -> Unit
            TransportAuthScheme.EWS_OAUTH -> request.header("Authorization", "Bearer $credential")
            // The Basic user is the trimmed login name, or the email address when that is missing
            // or blank.
            TransportAuthScheme.EWS_BASIC -> request.header(
                "Authorization",
                Credentials.basic(credentialUser(account), credential)
            )
            else -> throw EwsError.UnsupportedAuthScheme(authScheme)
        }
        // Only NTLM uses a per-account client; every other accepted scheme shares `httpClient`.
        val clientForRequest = if (authScheme == TransportAuthScheme.EWS_NTLM) {
            ntlmClient(account, credential)
        } else {
            httpClient
        }
        // `use` closes the response on every path, including the thrown errors.
        clientForRequest.newCall(request.build()).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            if (response.code !in 200..299) {
                // 401 and 403 are reported as rejected credentials before the body is inspected
                // for a fault.
                if (response.code == 401 || response.code == 403) throw EwsError.CredentialRejected
                // Other failures prefer a SOAP fault parsed from the body. For example, a 500
                // carrying a fault becomes that error, while a 502 page the parser cannot read
                // becomes `HttpStatus(502)`.
                soapParser.parseStructuredErrorResponse(bytes)?.let { throw it }
                throw EwsError.HttpStatus(response.code)
            }
            // Only 2xx bodies reach the operation's parser, which may itself throw on a fault.
            parse(bytes)
        }
    }

    /**
     * A null, empty or whitespace-only hint falls back to the default; for example, "  " yields
     * `Exchange2010_SP2`.
     */
    private fun serverVersion(account: AccountEntity): String {
        return account.exchangeMetadata
            ?.exchangeServerVersionHint
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_SERVER_VERSION
    }

    private fun credentialUser(account: AccountEntity): String {
        // The login name is trimmed first, so a name made only of spaces also falls back to the
        // email address.
        return account.loginUsername?.trim().takeIf { !it.isNullOrEmpty() } ?: account.emailAddress
    }

    private fun ntlmClient(account: AccountEntity, credential: String): OkHttpClient {
        val user = credentialUser(account)
        // The endpoint is trimmed the same way as in `execute`, so the cache key matches the URL
        // actually requested.
        val endpoint = account.ewsEndpointUrl?.trim().orEmpty()
        return ntlmClients.computeIfAbsent(NtlmClientKey(endpoint, user, credential)) {
            // A user string the NT identity parser cannot handle fails as rejected credentials.
            // Because `computeIfAbsent` stores nothing when its function throws, the next call
            // tries the parse again.
            val identity = NtCredentialIdentity.parse(user) ?: throw EwsError.CredentialRejected
            // The derived client keeps the base settings but gets its own pool of at most one idle
            // connection kept for 60 seconds, so NTLM-authenticated connections stay apart from
            // the shared pool.
            httpClient.newBuilder()
                .authenticator(NtlmAuthenticator(identity, credential))
                .connectionPool(ConnectionPool(1, 60, TimeUnit.SECONDS))
                .build()
        }
    }

    /**
     * Only SOAP faults and server errors qualify. Code and text are compared in lowercase, so
     * "ErrorInvalidRequest" matches, as do the English and Russian invalid-request messages.
     */
    private fun shouldRetryGetItemsInCompatibilityMode(error: Throwable): Boolean {
        val fault = when (error) {
            is EwsError.SoapFault -> error.code to error.text
            is EwsError.ServerError -> error.code to error.text
            else -> return false
        }
        val code = fault.first?.lowercase().orEmpty()
        val text = fault.second?.lowercase().orEmpty()
        return code.contains("errorinvalidrequest") ||
            text.contains("invalid request") ||
            text.contains("недопустимый запрос")
    }

    private companion object {
        /**
         * Used whenever the account carries no usable server version hint.
         */
        const val DEFAULT_SERVER_VERSION = "Exchange2010_SP2"
    }
}
