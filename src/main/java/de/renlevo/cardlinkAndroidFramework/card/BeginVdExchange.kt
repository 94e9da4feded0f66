package de.renlevo.cardlinkAndroidFramework.card

import de.renlevo.cardlinkAndroidFramework.utils.XmlUtils
import de.renlevo.egk.card.ICardChannel
import de.renlevo.egk.command.HealthCardCommand
import de.renlevo.egk.command.executeSuccessfulOn
import de.renlevo.egk.command.read
import de.renlevo.egk.command.select
import de.renlevo.egk.identifier.ApplicationIdentifier
import de.renlevo.egk.identifier.ShortFileIdentifier

import java.io.ByteArrayInputStream
import java.nio.charset.Charset

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpression
import javax.xml.xpath.XPathFactory

import org.w3c.dom.Document

/**
 * Creates a namespace aware DocumentBuilderFactory that does not resolve external entities.
 */
private fun newVdDocumentBuilderFactory(): DocumentBuilderFactory {
    // A fresh factory per call keeps feature settings from leaking between callers.
    val dbf: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
    // Namespace awareness makes local-name() return the name without its prefix, so the XPath
    // below matches prefixed elements.
    dbf.isNamespaceAware = true
    for (feature in listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"
    )) {
        // Parsers that do not know a feature throw. Catching per feature keeps the remaining
        // features applied and the factory usable.
        try {
            dbf.setFeature(feature, false)
        } catch (e: Exception) {
            // feature not supported by this parser implementation
        }
    }
    return dbf
}

/**
 * Extracts the begin (beginDate) from a concatenated VD XML string.
 * @param xmlString the concatenated XML string
 * @return the begin or null if not found
 */
fun extractBegin(xmlString: String): String? {
    // A DOM parser accepts only one root element, so each concatenated document is parsed on its
    // own.
    val xmlDocs = XmlUtils.splitConcatenatedXml(xmlString)
    for (doc in xmlDocs) {
        try {
            val dbf: DocumentBuilderFactory = newVdDocumentBuilderFactory()
            val db: DocumentBuilder = dbf.newDocumentBuilder()
            val byteArray: ByteArray = doc.toByteArray(Charset.forName("ISO-8859-15"))
            val document: Document = db.parse(ByteArrayInputStream(byteArray))
            val xpath: XPath = XPathFactory.newInstance().newXPath()
            val beginExpression: XPathExpression = xpath.compile("//*[local-name()='Versicherungsschutz']/*[local-name()='Beginn']")
            // STRING evaluation yields an empty string when nothing matches, so an empty result
            // means "not here". An empty Beginn element is skipped the same way.
            val result: String? = beginExpression.evaluate(document, XPathConstants.STRING) as String?
            if (result.isNullOrEmpty()) continue
            // The first document with a non-empty Beginn wins. Later documents are not parsed.
            return result
        } catch (e: Exception) {
            // ignore and try next document
        }
    }
    // Reached when no document matches or every document fails to parse.
    return null
}

/**
 * Decodes the VD (versicherungsdaten) from the card data.
 * @param data the card data
 * @return the VD string or null if decoding fails
 */
fun decodeVd(data: ByteArray): String? {
    return try {
        XmlUtils.decodeCompressedXml(8, data)
    } catch (e: Exception) {
        // Any decoding failure becomes null, so the caller reports one uniform
        // IllegalArgumentException.
        null
    }
}

/**
 * Retrieves the begin (beginDate) from the VD file on the card.
 * @return the begin string
 * @throws IllegalArgumentException if the VD or BEGIN cannot be extracted
 */
fun ICardChannel.retrieveBeginFromVd(): String {
    val applicationIdentifier = ApplicationIdentifier("D27600000102")
    // Reading by short file identifier addresses a file inside the selected application, so the
    // select must run first.
    HealthCardCommand.select(applicationIdentifier).executeSuccessfulOn(this)
    val vdFile = HealthCardCommand.read(ShortFileIdentifier(2))
    val readResponse = vdFile.executeSuccessfulOn(this)
    val vdData = readResponse.apdu.data
    val vdStr = decodeVd(vdData) ?: throw IllegalArgumentException("VD could not be decoded")
    return extractBegin(vdStr) ?: throw IllegalArgumentException("Begin could not be extracted")
}
