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
private fun newPdDocumentBuilderFactory(): DocumentBuilderFactory {
    // A new factory per call means no shared parser state between calls.
    val dbf: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
    // Needed so local-name() drops namespace prefixes and the XPath matches prefixed Strasse
    // elements.
    dbf.isNamespaceAware = true
    for (feature in listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"
    )) {
        // Each feature is tried separately. An implementation that rejects one still gets the
        // others disabled.
        try {
            dbf.setFeature(feature, false)
        } catch (e: Exception) {
            // feature not supported by this parser implementation
        }
    }
    return dbf
}

/**
 * Extracts the street (strasse) from a concatenated PD XML string.
 * @param xmlString the concatenated XML string
 * @return the street or null if not found
 */
fun extractStreet(xmlString: String): String? {
    // The PD content may hold several XML documents back to back, and each needs its own parse.
    val xmlDocs = XmlUtils.splitConcatenatedXml(xmlString)
    for (doc in xmlDocs) {
        try {
            val dbf: DocumentBuilderFactory = newPdDocumentBuilderFactory()
            val db: DocumentBuilder = dbf.newDocumentBuilder()
            val byteArray: ByteArray = doc.toByteArray(Charset.forName("ISO-8859-15"))
            val document: Document = db.parse(ByteArrayInputStream(byteArray))
            val xpath: XPath = XPathFactory.newInstance().newXPath()
            val strasseExpression: XPathExpression = xpath.compile("//*[local-name()='StrassenAdresse']/*[local-name()='Strasse']")
            // No match yields an empty string, not null. An empty Strasse element is treated as
            // absent and the next document is tried.
            val result: String? = strasseExpression.evaluate(document, XPathConstants.STRING) as String?
            if (result.isNullOrEmpty()) continue
            // Returned untrimmed. The trimming happens in the HCV computation.
            return result
        } catch (e: Exception) {
            // ignore and try next document
        }
    }
    // Null when no document holds a non-empty street or none could be parsed.
    return null
}

/**
 * Decodes the PD (persoenliche daten) from the card data.
 * @param data the card data
 * @return the PD string or null if decoding fails
 */
fun decodePd(data: ByteArray): String? {
    return try {
        XmlUtils.decodeCompressedXml(2, data)
    } catch (e: Exception) {
        // Failures are folded into null so retrieveStreetFromPd raises a single exception type.
        null
    }
}

/**
 * Retrieves the street from the PD (persoenliche daten) file on the card.
 * @return the street string
 * @throws IllegalArgumentException if the PD or STRASSE cannot be extracted
 */
fun ICardChannel.retrieveStreetFromPd(): String {
    val applicationIdentifier = ApplicationIdentifier("D27600000102")
    // The application must be selected before the short-file-identifier read, which refers to the
    // current application.
    HealthCardCommand.select(applicationIdentifier).executeSuccessfulOn(this)
    val pdFile = HealthCardCommand.read(ShortFileIdentifier(1))
    val readResponse = pdFile.executeSuccessfulOn(this)
    val pdData = readResponse.apdu.data
    val pdStr = decodePd(pdData) ?: throw IllegalArgumentException("PD could not be decoded")
    return extractStreet(pdStr) ?: throw IllegalArgumentException("Street could not be extracted")
}
