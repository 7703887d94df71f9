/*
 * Checks keys shaped RC-xxxx-xxxx-xxxx-xxxx. validate() normalises and splits the key, reads the
 * tier letter from the last segment, signs the tier plus the first three segments with
 * HMAC-SHA256, base32-encodes two signature bytes and compares the result with the last segment.
 * Nothing is stored between calls.
 */
package com.cyvinia

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object LicenseValidator {

    // HMAC key used to sign license keys
    private val SECRET = "REPLACE_WITH_LICENSE_SIGNING_SECRET".toByteArray()

    // Tier letters
    private const val TIER_PRO = 'P'
    private const val TIER_ANNUAL = 'A'

    // Base32 alphabet
    private const val BASE32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    data class ValidationResult(val valid: Boolean, val tier: String? = null)

    /**
     * Any failed check returns valid=false with a null tier; a match yields "pro" or "annual".
     */
    fun validate(rawKey: String): ValidationResult {
        val key = rawKey.trim().uppercase()
        val parts = key.split("-")

        /**
         * Trimming and uppercasing above let lowercase or padded input pass; any other dash count
         * fails here.
         */
        if (parts.size != 5 || parts[0] != "RC") return ValidationResult(false)

        val segments = arrayOf(parts[1], parts[2], parts[3], parts[4])

        // Every segment must be length 4
        if (segments.any { it.length != 4 }) return ValidationResult(false)

        // First char of segment 4 is the tier letter (P or A)
        val tierLetter = segments[3][0]
        if (tierLetter != TIER_PRO && tierLetter != TIER_ANNUAL) {
            return ValidationResult(false)
        }

        // Reconstruct the portion we need to verify:
        // tierLetter + segment1 + segment2 + segment3
        val payload = "$tierLetter${segments[0]}${segments[1]}${segments[2]}"

        val expectedSig = hmacSha256(SECRET, payload.toByteArray())
        val expectedEncoded = encodeSegment(expectedSig)
        /**
         * Only three encoded characters, 15 of the 16 signature bits, follow the tier letter in
         * the checksum.
         */
        val expectedChecksum = "$tierLetter" + expectedEncoded.take(3)

        return if (segments[3] == expectedChecksum) {
            val tier = if (tierLetter == TIER_PRO) "pro" else "annual"
            ValidationResult(true, tier)
        } else {
            ValidationResult(false)
        }
    }

    private fun hmacSha256(secret: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(data)
    }

    private fun encodeSegment(data: ByteArray): String {
        // First 2 bytes of HMAC, base32 encoded, truncated to 4 chars
        val truncated = data.take(2).toByteArray()
        val encoded = base32Encode(truncated)
        return encoded.replace("=", "").take(4)
    }

    /**
     * Emits 5-bit groups most significant first. With two bytes, the first byte emits one
     * character and leaves 3 bits, and the second emits two and leaves 1. The tail shifts that bit
     * left by 4 into a fourth character, and four '=' then pad the result to 8.
     */
    private fun base32Encode(input: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bitsLeft = 0

        for (b in input) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bitsLeft += 8
            while (bitsLeft >= 5) {
                bitsLeft -= 5
                sb.append(BASE32_CHARS[(buffer shr bitsLeft) and 0x1F])
            }
        }
        if (bitsLeft > 0) {
            buffer = buffer shl (5 - bitsLeft)
            sb.append(BASE32_CHARS[buffer and 0x1F])
        }
        // Pad to multiple of 8
        while (sb.length % 8 != 0) sb.append('=')
        return sb.toString()
    }
}
