/*
 * Encodes and decodes the three NTLM handshake messages as little-endian byte arrays: buildType1
 * emits a fixed 32-byte request, parseType2 pulls the flags, the 8-byte server nonce, the target
 * name and the target-info block out of the server's reply, and buildType3 turns that parsed
 * challenge plus an identity and password into the final response. Callers use them in that order,
 * feeding parseType2's result into buildType3. Variable-length fields are located through 8-byte
 * security-buffer headers (length, repeated length, 32-bit offset) kept by the read and write
 * helpers. The SecureRandom for default client nonces is the only state kept between calls.
 */
package no_org.com.emailchat.services.exchange.ntlm

import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * NTLMv2 message construction. Builds the NEGOTIATE (type 1) message, parses the CHALLENGE
 * (type 2), and builds the AUTHENTICATE (type 3) using NTLMv2 ([ntowfV2], [hmacMd5], [buildTemp]).
 */
object NtlmMessages {

    /**
     * Eight-byte signature that starts every message, ending in a zero byte; messageType compares
     * incoming bytes against it and both builders copy it to offset 0.
     */
    private val SIGNATURE = byteArrayOf('N'.code.toByte(), 'T'.code.toByte(), 'L'.code.toByte(),
        'M'.code.toByte(), 'S'.code.toByte(), 'S'.code.toByte(), 'P'.code.toByte(), 0)

    /**
     * Type 1 has no payload, so its empty security buffers point at this end offset.
     */
    private const val TYPE1_SIZE = 32
    /**
     * Fixed header of the AUTHENTICATE message: six 8-byte security buffers from offset 12 plus
     * the flags at 60; payloads are appended from here.
     */
    private const val TYPE3_HEADER_SIZE = 64

    private const val NEGOTIATE_UNICODE = 1
    private const val REQUEST_TARGET = 4
    private const val NEGOTIATE_NTLM = 512
    private const val NEGOTIATE_ALWAYS_SIGN = 32768
    private const val NEGOTIATE_EXTENDED_SESSIONSECURITY = 524288
    private const val NEGOTIATE_128 = 536870912
    private const val NEGOTIATE_56 = 1 shl 31
    private const val NEGOTIATE_TARGET_INFO = 8388608

    // Flags for the NEGOTIATE (type 1) message:
    // Unicode | Request-Target | NTLM | Always-Sign | ExtSec | Target-Info | 128 | 56.
    private val DEFAULT_FLAGS = NEGOTIATE_UNICODE or REQUEST_TARGET or NEGOTIATE_NTLM or
        NEGOTIATE_ALWAYS_SIGN or NEGOTIATE_EXTENDED_SESSIONSECURITY or NEGOTIATE_TARGET_INFO or
        NEGOTIATE_128 or NEGOTIATE_56

    /** The `MsvAvTimestamp` AvId inside a CHALLENGE target-info block. */
    private const val AV_PAIR_TIMESTAMP = 7
    /**
     * An AvPair with this id ends the list, so timestampFromTargetInfo stops searching there.
     */
    private const val AV_PAIR_EOL = 0

    /** Milliseconds between the FILETIME epoch (1601-01-01) and the Unix epoch (1970-01-01). */
    private const val FILETIME_EPOCH_OFFSET_MS = 11_644_473_600_000L

    /**
     * Shared by every default buildType3 call through randomClientChallenge.
     */
    private val secureRandom = SecureRandom()

    /** A parsed CHALLENGE (type 2) message. */
    data class NtlmChallenge(
        val flags: Int,
        /** The 8-byte server challenge nonce. */
        val serverChallenge: ByteArray,
        /** Raw AvPair target-info block (may be empty). */
        val targetInfo: ByteArray,
        /** The target/domain name advertised by the server, or null if absent. */
        val targetName: String?,
    )

    /**
     * Returns null unless there are at least 12 bytes and the signature matches; otherwise the
     * 32-bit little-endian type at offset 8 (1, 2 or 3 for the messages handled here).
     */
    fun messageType(bytes: ByteArray): Int? {
        if (bytes.size < 12) return null
        for (i in SIGNATURE.indices) if (bytes[i] != SIGNATURE[i]) return null
        return readIntLe(bytes, 8)
    }

    /** Build a minimal NTLM SSPI NEGOTIATE (type 1) message (32 bytes, no payloads). */
    fun buildType1(): ByteArray {
        val message = ByteArray(TYPE1_SIZE)
        SIGNATURE.copyInto(message)
        // Message type 1, followed by the flags at offset 12.
        writeIntLe(message, 8, 1)
        writeIntLe(message, 12, DEFAULT_FLAGS)
        // domain/workstation security buffers: empty, pointing at the end of the message
        writeSecurityBuffer(message, 16, 0, TYPE1_SIZE)
        writeSecurityBuffer(message, 24, 0, TYPE1_SIZE)
        return message
    }

    /** Parse an NTLM CHALLENGE (type 2) message into [NtlmChallenge]. */
    fun parseType2(bytes: ByteArray): NtlmChallenge {
        // The check also rejects input shorter than 12 bytes, because messageType returns null for
        // it.
        require(messageType(bytes) == 2) { "Not an NTLM CHALLENGE message." }
        // The server nonce occupies bytes 24 to 31, so anything shorter cannot be parsed.
        if (bytes.size < 32) throw IllegalArgumentException("NTLM CHALLENGE message is truncated.")

        val flags = readIntLe(bytes, 20)
        val serverChallenge = bytes.copyOfRange(24, 32)

        var targetName: String? = null
        // The target-name buffer header sits at offset 12; an empty buffer leaves targetName null,
        // and an out-of-range one throws.
        readSecurityBuffer(bytes, 12)?.let { name ->
            if (name.isNotEmpty()) {
                // The challenge's own Unicode flag picks UTF-16LE; without it the name is read as
                // US-ASCII.
                targetName = if (flags and NEGOTIATE_UNICODE != 0) name.toString(Charsets.UTF_16LE)
                else name.toString(Charsets.US_ASCII)
            }
        }

        var targetInfo = ByteArray(0)
        // The target-info header at offset 40 is only read if the whole 8-byte header fits;
        // otherwise targetInfo stays empty.
        if (bytes.size >= 48) {
            readSecurityBuffer(bytes, 40)?.let { targetInfo = it }
        }
        return NtlmChallenge(flags, serverChallenge, targetInfo, targetName)
    }

    /**
     * Build the NTLMv2 AUTHENTICATE (type 3) message for [password] against [challenge].
     * [workstation] is the NTLM workstation name. [clientChallenge] defaults to a random 8-byte
     * nonce; [timestamp] defaults to the server's target-info timestamp or the current time.
     */
    fun buildType3(
        challenge: NtlmChallenge,
        identity: NtCredentialIdentity,
        password: String,
        workstation: String = "",
        clientChallenge: ByteArray = randomClientChallenge(),
        timestamp: Long? = null,
    ): ByteArray {
        // A caller-supplied nonce of the wrong length fails here, before any hashing.
        require(clientChallenge.size == 8) { "Client challenge must be 8 bytes." }
        // An explicit domain wins, then the server's advertised target name, then an empty string.
        val domain = identity.domain ?: challenge.targetName ?: ""
        val user = identity.username

        val ntowfv2 = ntowfV2(password, user, domain)
        // 16-byte HMAC of server nonce plus client nonce, followed by the 8-byte client nonce,
        // giving 24 bytes.
        val lmv2 = hmacMd5(ntowfv2, challenge.serverChallenge + clientChallenge) + clientChallenge
        // Order of precedence is the explicit timestamp, the server's timestamp AvPair, then the
        // clock converted to 100-ns ticks; at Unix time 0 that gives (0 + 11_644_473_600_000) *
        // 10_000 = 116_444_736_000_000_000.
        val filetime = timestamp
            ?: timestampFromTargetInfo(challenge.targetInfo)
            ?: ((System.currentTimeMillis() + FILETIME_EPOCH_OFFSET_MS) * 10_000L)
        val temp = buildTemp(filetime, clientChallenge, challenge.targetInfo)
        // HMAC over server nonce plus the blob, followed by the blob itself, so its size is 16 +
        // 32 + targetInfo.size.
        val ntv2Response = hmacMd5(ntowfv2, challenge.serverChallenge + temp) + temp

        val domainBytes = domain.toByteArray(Charsets.UTF_16LE)
        val usernameBytes = user.toByteArray(Charsets.UTF_16LE)
        val workstationBytes = workstation.toByteArray(Charsets.UTF_16LE)
        // The session-key buffer is written with zero length, pointing at the end of the message.
        val sessionKey = ByteArray(0)
        // Keeps only the server's flags that were also requested, then forces NTLM and Unicode on,
        // since all strings here are UTF-16LE.
        val negotiateFlags = (challenge.flags and DEFAULT_FLAGS) or NEGOTIATE_NTLM or NEGOTIATE_UNICODE

        // Example: empty target info, domain "D", user "u", no workstation gives 64 + 24 + 48 + 2
        // + 2 + 0 = 140 bytes.
        val total = TYPE3_HEADER_SIZE + lmv2.size + ntv2Response.size + domainBytes.size +
            usernameBytes.size + workstationBytes.size + sessionKey.size
        val message = ByteArray(total)
        SIGNATURE.copyInto(message)
        writeIntLe(message, 8, 3)

        // Each appendField call returns the next free offset, so payloads follow one another in
        // header order; for the example above lmv2 lands at 64, the NT response at 88, the domain
        // at 136 and the user at 138.
        var offset = TYPE3_HEADER_SIZE
        offset = appendField(message, 12, lmv2, offset)
        offset = appendField(message, 20, ntv2Response, offset)
        offset = appendField(message, 28, domainBytes, offset)
        offset = appendField(message, 36, usernameBytes, offset)
        offset = appendField(message, 44, workstationBytes, offset)
        offset = appendField(message, 52, sessionKey, offset)
        writeIntLe(message, 60, negotiateFlags)
        return message
    }

    /** NTOWFv2 = HMAC_MD5(MD4(UTF-16LE(password)), UTF-16LE(Upper(user) + domain)). */
    internal fun ntowfV2(password: String, user: String, domain: String): ByteArray {
        // The password digest from Md4 becomes the HMAC key; only the user name is uppercased, the
        // domain keeps its case.
        val nt = Md4.digest(password.toByteArray(Charsets.UTF_16LE))
        val identity = (user.uppercase(Locale.ROOT) + domain).toByteArray(Charsets.UTF_16LE)
        return hmacMd5(nt, identity)
    }

    internal fun hmacMd5(key: ByteArray, data: ByteArray): ByteArray {
        // A new Mac is obtained per call, so nothing is shared between threads; the result is
        // always 16 bytes.
        val mac = Mac.getInstance("HmacMD5")
        mac.init(SecretKeySpec(key, "HmacMD5"))
        return mac.doFinal(data)
    }

    private fun buildTemp(timestamp: Long, clientChallenge: ByteArray, targetInfo: ByteArray): ByteArray {
        // 28 fixed bytes, then the target info, then 4 trailing zero bytes; bytes 2 to 7 and 20 to
        // 27 also stay zero.
        val temp = ByteArray(28 + targetInfo.size + 4)
        temp[0] = 1
        temp[1] = 1
        writeLongLe(temp, 8, timestamp)
        clientChallenge.copyInto(temp, 16)
        targetInfo.copyInto(temp, 28)
        return temp
    }

    private fun timestampFromTargetInfo(targetInfo: ByteArray): Long? {
        var offset = 0
        // Walks id/length AvPairs; for example a pair with id 2 and length 6 at offset 0 moves the
        // scan to offset 10.
        while (offset + 4 <= targetInfo.size) {
            val id = readShortLe(targetInfo, offset)
            val length = readShortLe(targetInfo, offset + 2)
            if (id == AV_PAIR_EOL) return null
            // Only an 8-byte value that fits wholly inside the block is returned; others are
            // skipped like any other pair.
            if (id == AV_PAIR_TIMESTAMP && length == 8 && offset + 12 <= targetInfo.size) {
                return readLongLe(targetInfo, offset + 4)
            }
            offset += 4 + length
        }
        return null
    }

    private fun randomClientChallenge() = ByteArray(8).also { secureRandom.nextBytes(it) }

    private fun appendField(message: ByteArray, fieldOffset: Int, payload: ByteArray, payloadOffset: Int): Int {
        // Both length fields get the payload size and the offset field gets where it is copied.
        writeSecurityBuffer(message, fieldOffset, payload.size, payloadOffset)
        payload.copyInto(message, payloadOffset)
        return payloadOffset + payload.size
    }

    private fun writeSecurityBuffer(message: ByteArray, fieldOffset: Int, length: Int, offset: Int) {
        writeShortLe(message, fieldOffset, length)
        writeShortLe(message, fieldOffset + 2, length)
        writeIntLe(message, fieldOffset + 4, offset)
    }

    private fun readSecurityBuffer(bytes: ByteArray, fieldOffset: Int): ByteArray? {
        // A header that does not fit returns null rather than throwing.
        if (fieldOffset + 8 > bytes.size) return null
        val length = readShortLe(bytes, fieldOffset)
        val offset = readIntLe(bytes, fieldOffset + 4)
        // Zero length returns empty without checking the offset.
        if (length == 0) return ByteArray(0)
        if (offset < 0 || offset + length > bytes.size) {
            throw IllegalArgumentException("NTLM security buffer out of bounds.")
        }
        return bytes.copyOfRange(offset, offset + length)
    }

    private fun readShortLe(bytes: ByteArray, offset: Int) =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    private fun writeShortLe(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value and 0xff).toByte()
        bytes[offset + 1] = ((value ushr 8) and 0xff).toByte()
    }

    private fun readIntLe(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)

    private fun writeIntLe(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value and 0xff).toByte()
        bytes[offset + 1] = ((value ushr 8) and 0xff).toByte()
        bytes[offset + 2] = ((value ushr 16) and 0xff).toByte()
        bytes[offset + 3] = ((value ushr 24) and 0xff).toByte()
    }

    private fun readLongLe(bytes: ByteArray, offset: Int): Long {
        var result = 0L
        // Starts from the most significant byte at offset + 7 and shifts it up, so byte offset
        // ends up as the lowest 8 bits.
        for (i in 7 downTo 0) {
            result = (result shl 8) or (bytes[offset + i].toLong() and 0xff)
        }
        return result
    }

    private fun writeLongLe(bytes: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) {
            bytes[offset + i] = ((value ushr (i * 8)) and 0xff).toByte()
        }
    }
}
