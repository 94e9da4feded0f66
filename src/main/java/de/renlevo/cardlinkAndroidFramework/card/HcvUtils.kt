package de.renlevo.cardlinkAndroidFramework.card

import io.github.aakira.napier.Napier

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.experimental.and
import kotlin.text.toHexString

/**
 * Utility for generating HCV values for eGK cards.
 *
 * The HCV is a 5-byte hash generated from the insurance begin date (VB) and the street address (PD).
 */
object HcvUtils {
    /**
     * Length is counted in bytes after ISO-8859-15 encoding. That charset is single-byte, so this
     * equals the character count, e.g. eight digits give 8 bytes.
     */
    private const val BEGIN_LENGTH = 8

    /**
     * Concatenates multiple ByteArrays into one.
     * @param arrays variable number of byte arrays
     * @return concatenated byte array
     */
    private fun concatenateByteArrays(vararg arrays: ByteArray): ByteArray {
        val totalLength = arrays.sumOf { it.size }
        val result = ByteArray(totalLength)
        var currentIndex = 0
        arrays.forEach { array ->
            array.copyInto(result, currentIndex)
            currentIndex += array.size
        }
        return result
    }

    /**
     * Generates the HCV value for the given begin (VB) and street (PD).
     * @param begin the insurance begin date (VB), as ISO-8859-15 string of length 8
     * @param street the street address (PD), trimmed of whitespace
     * @return 5-byte HCV value
     * @throws IllegalArgumentException if VB is invalid or hash length is incorrect
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Throws(NoSuchAlgorithmException::class)
    fun generateHcv(begin: String, street: String): ByteArray {
        // Checked before the length check, so an 8-character begin containing a space is rejected
        // rather than hashed.
        if (begin.contains(" ")) {
            throw IllegalArgumentException("VB must not contain spaces")
        }
        val vbBytes = begin.toByteArray(Charset.forName("ISO-8859-15"))
        if (vbBytes.size != BEGIN_LENGTH) {
            throw IllegalArgumentException("VB must be $BEGIN_LENGTH bytes when encoded in ISO-8859-15")
        }

        // Trim whitespace and control characters from left and right for PD
        var left = 0
        // Trims every character up to U+0020 from both ends. The left side is finished before the
        // right side starts. For "\t Main St \n" the result is "Main St".
        var right = street.length - 1
        var leftDone = false
        while (left <= right) {
            val char = if (!leftDone) street[left] else street[right]
            val isWhitespaceOrControl = char <= ' ' // Unicode 0x20
            if (!leftDone) {
                if (isWhitespaceOrControl) left++ else leftDone = true
            } else {
                if (isWhitespaceOrControl) right-- else break
            }
        }
        // For an all-blank street, left ends at street.length and right stays at length - 1, so
        // the slice is empty and only VB is hashed.
        val pdBytesTrimmed = street.subSequence(left, right + 1).toString()
        val pdBytes = pdBytesTrimmed.toByteArray(Charset.forName("ISO-8859-15"))

        // Concatenate VB and PD
        val dataToHashed = concatenateByteArrays(vbBytes, pdBytes)

        // SHA-256 hash of the concatenated data
        val hash = MessageDigest.getInstance("SHA-256").digest(dataToHashed)
        if (hash.size != 32) {
            throw IllegalArgumentException("Concatenated length must be 32 bytes")
        }
        Napier.d("Data-to-hashed(hexdump): ${dataToHashed.toHexString()}")

        // Take the first 5 bytes as HCV
        val hcv = hash.copyOfRange(0, 5)
        if (hcv.size != 5) {
            throw IllegalArgumentException("h40 length must be 5 bytes")
        }

        // Ensure the most significant bit (leftmost bit) of the first byte is zero
        hcv[0] = hcv[0] and 0x7F.toByte()
        Napier.d("Generated hcv by VSDM-FD: ${hcv.toHexString()}")
        return hcv
    }
}
