package no_org.com.emailchat.services.exchange.ntlm

/**
 * MD4 (RFC 1320) in plain Kotlin: Android ships no MD4 provider, and NTLM hashes the password
 * with it.
 */
object Md4 {
    fun digest(input: ByteArray): ByteArray {
        // Padding: a 1 bit, zeros up to 56 mod 64 bytes, then the bit length as 64-bit little endian.
        val padded = ByteArray(((input.size + 8) / 64 + 1) * 64)
        input.copyInto(padded)
        padded[input.size] = 0x80.toByte()
        val bitLength = input.size.toLong() * 8
        for (i in 0 until 8) padded[padded.size - 8 + i] = (bitLength ushr (8 * i)).toByte()

        var a = 0x67452301
        var b = 0xefcdab89.toInt()
        var c = 0x98badcfe.toInt()
        var d = 0x10325476
        val x = IntArray(16)
        for (block in padded.indices step 64) {
            for (i in 0 until 16) {
                val o = block + i * 4
                x[i] = (padded[o].toInt() and 0xff) or ((padded[o + 1].toInt() and 0xff) shl 8) or
                    ((padded[o + 2].toInt() and 0xff) shl 16) or ((padded[o + 3].toInt() and 0xff) shl 24)
            }
            val aa = a
            val bb = b
            val cc = c
            val dd = d
            // Round 1: F(x, y, z) = (x & y) | (~x & z)
            for (i in 0 until 16 step 4) {
                a = (a + ((b and c) or (b.inv() and d)) + x[i]).rotateLeft(3)
                d = (d + ((a and b) or (a.inv() and c)) + x[i + 1]).rotateLeft(7)
                c = (c + ((d and a) or (d.inv() and b)) + x[i + 2]).rotateLeft(11)
                b = (b + ((c and d) or (c.inv() and a)) + x[i + 3]).rotateLeft(19)
            }
            // Round 2: G(x, y, z) = (x & y) | (x & z) | (y & z), constant 0x5A827999
            for (i in 0 until 4) {
                a = (a + ((b and c) or (b and d) or (c and d)) + x[i] + 0x5a827999).rotateLeft(3)
                d = (d + ((a and b) or (a and c) or (b and c)) + x[i + 4] + 0x5a827999).rotateLeft(5)
                c = (c + ((d and a) or (d and b) or (a and b)) + x[i + 8] + 0x5a827999).rotateLeft(9)
                b = (b + ((c and d) or (c and a) or (d and a)) + x[i + 12] + 0x5a827999).rotateLeft(13)
            }
            // Round 3: H(x, y, z) = x ^ y ^ z, constant 0x6ED9EBA1
            for (i in intArrayOf(0, 2, 1, 3)) {
                a = (a + (b xor c xor d) + x[i] + 0x6ed9eba1).rotateLeft(3)
                d = (d + (a xor b xor c) + x[i + 8] + 0x6ed9eba1).rotateLeft(9)
                c = (c + (d xor a xor b) + x[i + 4] + 0x6ed9eba1).rotateLeft(11)
                b = (b + (c xor d xor a) + x[i + 12] + 0x6ed9eba1).rotateLeft(15)
            }
            a += aa
            b += bb
            c += cc
            d += dd
        }
        val out = ByteArray(16)
        intArrayOf(a, b, c, d).forEachIndexed { i, v ->
            for (j in 0 until 4) out[i * 4 + j] = (v ushr (8 * j)).toByte()
        }
        return out
    }
}
