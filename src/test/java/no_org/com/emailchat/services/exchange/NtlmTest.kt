/*
 * Checks the NTLM helpers against fixed expected values: the MD4 digest on three inputs, a type-3
 * message built from a fixed challenge, client challenge and timestamp so its bytes repeat
 * exactly, and how account strings are split into user and domain. The type-3 test reads fields
 * back out of the message's byte layout rather than through the builder's API.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.services.exchange.ntlm.Md4
import no_org.com.emailchat.services.exchange.ntlm.NtCredentialIdentity
import no_org.com.emailchat.services.exchange.ntlm.NtlmMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NtlmTest {
    /**
     * Formats each byte as two lowercase hex digits, so a negative byte such as -1 gives "ff", not
     * a sign.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    /**
     * Parses the string two characters at a time; toByte() wraps values over 127, so "ff" becomes
     * -1.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun md4MatchesTheRfc1320TestSuite() {
        // The empty input still produces a full digest, since padding alone fills one block.
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", Md4.digest(ByteArray(0)).hex())
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", Md4.digest("abc".toByteArray()).hex())
        // 80 bytes of input is more than one 64-byte MD4 block, so the multi-block path is
        // exercised.
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", Md4.digest("1234567890".repeat(8).toByteArray()).hex())
    }

    /** The NTLMv2 example of MS-NLMP 4.2.4: user "User", domain "Domain", password "Password". */
    @Test
    fun authenticateMessageCarriesTheSpecsNtlmV2Responses() {
        val targetInfo = hex("02000c0044006f006d00610069006e00" + "01000c0053006500720076006500720000000000")
        val challenge = NtlmMessages.NtlmChallenge(
            flags = 0xe28a8233.toInt(),
            serverChallenge = hex("0123456789abcdef"),
            targetInfo = targetInfo,
            targetName = "Domain",
        )
        // A zero timestamp and a fixed client challenge remove the values that would otherwise
        // change on each run.
        val message = NtlmMessages.buildType3(
            challenge,
            NtCredentialIdentity("User", "Domain"),
            "Password",
            clientChallenge = hex("aaaaaaaaaaaaaaaa"),
            timestamp = 0L,
        )
        // Follows a field descriptor at offset: a little-endian 16-bit length there and a 16-bit
        // start at offset + 4. For example, bytes 0x18 0x00 give a length of 24.
        fun field(offset: Int): ByteArray {
            val length = (message[offset].toInt() and 0xff) or ((message[offset + 1].toInt() and 0xff) shl 8)
            val start = (message[offset + 4].toInt() and 0xff) or ((message[offset + 5].toInt() and 0xff) shl 8)
            return message.copyOfRange(start, start + length)
        }
        assertEquals(3, NtlmMessages.messageType(message))
        // The 24 bytes end with the client challenge passed in above.
        assertEquals("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa", field(12).hex())
        // Only the leading 16 bytes are compared, the NTProofStr in MS-NLMP's layout; the rest of
        // the response follows it.
        assertEquals("68cd0ab851e51c96aabc927bebef6a1c", field(20).copyOfRange(0, 16).hex())
        assertEquals("User", String(field(36), Charsets.UTF_16LE))
    }

    @Test
    fun identityParsesDomainUserAndUserAtDomain() {
        // Maps a successful parse to a (username, domain) pair; a failed parse stays null.
        fun parsed(user: String) = NtCredentialIdentity.parse(user)?.let { it.username to it.domain }
        assertEquals("alice" to "CORP", parsed("CORP\\alice"))
        // Surrounding spaces are dropped before splitting at the @.
        assertEquals("alice" to "corp.example", parsed(" alice@corp.example "))
        // With no separator the domain stays null.
        assertEquals("alice" to null, parsed("alice"))
        assertNull(parsed("  "))
        // A domain with an empty user after the backslash is rejected, as is an empty user before
        // the @ below.
        assertNull(parsed("CORP\\"))
        assertNull(parsed("@corp.example"))
    }
}
