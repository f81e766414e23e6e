/*
 * Seals and unseals connection code text with a secret held in the app. encode draws a random
 * 16-byte nonce and XORs the text with a keystream of SHA-256 blocks made from the secret, the
 * nonce and a counter. It then tags nonce plus ciphertext with HMAC-SHA256 cut to 16 bytes and
 * returns the prefix plus Base64url. decode checks the prefix, the length and the tag, then runs
 * the same XOR, which undoes itself.
 */
package ru.garvatix.app.data.sync

import android.util.Base64
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ConnectionCodeCrypto {
    private const val VERSION_PREFIX = ""
    private val secretBytes = "CONNECTION_CODE_SECRET_PLACEHOLDER".toByteArray(Charsets.UTF_8)
    private val secureRandom = SecureRandom()

    fun encode(rawCode: String): String {
        // A fresh nonce on each call changes the keystream, so sealing the same text twice gives
        // different codes.
        val nonce = ByteArray(16).also { secureRandom.nextBytes(it) }
        val plain = rawCode.toByteArray(Charsets.UTF_8)
        val cipher = xorWithKeystream(plain, nonce)
        val tag = hmac(nonce + cipher).copyOf(16)
        // Layout: 16-byte nonce, 16-byte truncated HMAC tag, ciphertext.
        val packed = nonce + tag + cipher
        return VERSION_PREFIX + Base64.encodeToString(
            packed,
            Base64.URL_SAFE or Base64.NO_WRAP,
        ).trimEnd(*charArrayOf())
    }

    fun decode(code: String): String? {
        if (!code.startsWith(VERSION_PREFIX)) return null

        val packed = runCatching {
            Base64.decode(
                code.removePrefix(VERSION_PREFIX).normalizeBase64Url(),
                Base64.URL_SAFE or Base64.NO_WRAP,
            )
        }.getOrNull() ?: return null

        // At least 33 bytes are needed (16 nonce, 16 tag and at least one ciphertext byte), so a
        // code sealed from empty text returns null here.
        if (packed.size <= 32) return null

        val nonce = packed.copyOfRange(0, 16)
        val tag = packed.copyOfRange(16, 32)
        val cipher = packed.copyOfRange(32, packed.size)
        val expectedTag = hmac(nonce + cipher).copyOf(16)
        // The tag is checked with MessageDigest.isEqual before any decryption, so an altered code
        // returns null.
        if (!MessageDigest.isEqual(tag, expectedTag)) return null

        return runCatching {
            String(xorWithKeystream(cipher, nonce), Charsets.UTF_8)
        }.getOrNull()
    }

    private fun xorWithKeystream(data: ByteArray, nonce: ByteArray): ByteArray {
        val output = ByteArray(data.size)
        var offset = 0
        var counter = 0
        while (offset < data.size) {
            // Block n is SHA-256 of secret, nonce and n as four big-endian bytes; 70 data bytes
            // use counters 0, 1 and 2, with blocks of 32, 32 and 6 bytes.
            val digest = MessageDigest.getInstance("SHA-256").digest(
                secretBytes + nonce + ByteBuffer.allocate(4).putInt(counter).array(),
            )
            val blockSize = minOf(digest.size, data.size - offset)
            repeat(blockSize) { index ->
                output[offset + index] = (data[offset + index].toInt() xor digest[index].toInt()).toByte()
            }
            offset += blockSize
            counter++
        }
        return output
    }

    private fun hmac(data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretBytes, "HmacSHA256"))
        return mac.doFinal(data)
    }

    private fun String.normalizeBase64Url(): String {
        val padding = (4 - length % 4) % 4
        return this + "=".repeat(padding)
    }
}
