package de.renlevo.cardlinkAndroidFramework.utils

import java.nio.charset.Charset
import java.util.zip.GZIPInputStream

object XmlUtils {
    private val ISO_8859_15: Charset = Charset.forName("ISO-8859-15")

    /**
     * Splits text that holds several XML documents back to back at each XML declaration; blank
     * pieces (and padding such as NUL bytes around them) are dropped.
     */
    fun splitConcatenatedXml(xml: String): List<String> {
        val starts = (listOf(0) + Regex("<\\?xml").findAll(xml).map { it.range.first }).distinct()
        return (starts + xml.length).zipWithNext { start, end -> xml.substring(start, end).trim { it <= ' ' } }
            .filter { it.isNotEmpty() }
    }

    /**
     * Unpacks a gzip-packed XML file of the card and decodes it as ISO-8859-15. [headerLength] 2
     * (PD file): a two-byte length of the packed data follows; 8 (VD file): the packed VD lies
     * between the first two big-endian offsets (start, end inclusive).
     */
    fun decodeCompressedXml(headerLength: Int, data: ByteArray): String {
        fun u16(index: Int) = ((data[index].toInt() and 0xFF) shl 8) or (data[index + 1].toInt() and 0xFF)
        val packed = if (headerLength == 2) {
            data.copyOfRange(2, 2 + u16(0))
        } else {
            data.copyOfRange(u16(0), u16(2) + 1)
        }
        return GZIPInputStream(packed.inputStream()).use { String(it.readBytes(), ISO_8859_15) }
    }
}
