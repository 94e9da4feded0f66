/*
 * Robolectric unit tests for the frame serializer, the unpacking of card files, health-card reads,
 * HCV derivation and CardlinkManager's reaction to SDK states. The last test swaps
 * CardlinkManager's lazily created SDK for a fake whose flow it feeds directly. It then checks the
 * calls that ShadowPtJavaNativeMethods recorded.
 */
package de.talbetec.meineapotheke

import android.app.Activity

import de.prinotor.cardlink.api.MockApiMessage
import de.prinotor.cardlink.api.models.ErrorResponse
import de.prinotor.cardlink.api.models.Erx
import de.prinotor.cardlink.api.models.ErxRoot
import de.prinotor.cardlink.api.models.GenericError
import de.prinotor.cardlink.api.models.MessageType
import de.prinotor.cardlink.api.models.TaskListError
import de.prinotor.cardlink.api.models.WebSocketObject
import de.prinotor.cardlink.api.serializers.WebSocketObjectSerializer
import de.renlevo.cardlinkAndroidFramework.RenleVoSdk
import de.renlevo.cardlinkAndroidFramework.SdkState
import de.renlevo.cardlinkAndroidFramework.card.HcvUtils
import de.renlevo.cardlinkAndroidFramework.card.retrieveStreetFromPd
import de.renlevo.cardlinkAndroidFramework.utils.XmlUtils
import de.renlevo.egk.card.ICardChannel

import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.security.MessageDigest
import java.util.Base64

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardlinkRulesTest {
    /**
     * The cast fails if a mock message is not a text frame.
     */
    private fun decode(frame: Frame) = Json.decodeFromString(WebSocketObjectSerializer, (frame as Frame.Text).readText())

    @Test
    fun framesOfAllThreeShapesAreReadAndOutgoingOnesWritten() {
        // This mock frame carries both the card session id and the correlation id.
        val apdu = decode(MockApiMessage.SEND_APDU)
        assertEquals(MessageType.SEND_APDU, apdu.type)
        assertEquals("2f97380f-eedf-4dd4-b7b0-f867e331a361", apdu.cardSessionId)
        assertEquals("b2111279-0bad-4714-89d2-49312e7a5494", apdu.correlationId)

        // This frame has no ids, so the card session id stays null.
        val bare = decode(MockApiMessage.TASKLIST_ERROR)
        assertEquals(MessageType.RECEIVE_TASKLIST_ERROR, bare.type)
        assertNull(bare.cardSessionId)

        val generic = decode(MockApiMessage.GENERIC_ERROR)
        assertEquals(MessageType.GENERIC_ERROR, generic.type)
        assertEquals("123", generic.cardSessionId)
        assertEquals("d13224cb-e919-48e2-a11f-4fb714e0d97b", generic.correlationId)
        // The payload stays Base64 encoded, so it is decoded before the error code is searched.
        assertTrue(String(Base64.getDecoder().decode(generic.payload)).contains("LIMIT_OF_ICCSN_REACHED"))

        val outgoing = WebSocketObject(MessageType.SEND_APDU_RESPONSE, "cGF5", "s1", "c1")
        val text = Json.encodeToString(WebSocketObjectSerializer, outgoing)
        // Writing uses the array shape with the wire name of the type and both ids.
        assertEquals("""[{"type":"sendAPDUResponse","payload":"cGF5"},"s1","c1"]""", text)
        // Reading the written text gives back an equal object.
        assertEquals(outgoing, Json.decodeFromString(WebSocketObjectSerializer, text))
    }

    @Test
    fun cardFilesAreUnpackedAndSplit() {
        // ß and € check that the PD text is decoded as ISO-8859-15.
        val pd = CardlinkTest.pdFile("Lindenstraße €")
        assertTrue(XmlUtils.decodeCompressedXml(2, pd).contains("<vsdp:Strasse>Lindenstraße €</vsdp:Strasse>"))
        val vd = CardlinkTest.vdFile("19991231")
        // Header length 8 selects the VD layout with start and end offsets.
        assertTrue(XmlUtils.decodeCompressedXml(8, vd).contains("<Beginn>19991231</Beginn>"))

        val docs = XmlUtils.splitConcatenatedXml("<?xml version=\"1.0\"?><a/>\n<?xml version=\"1.0\"?><b/>\u0000\u0000")
        // The newline between documents and the trailing NUL bytes are trimmed away.
        assertEquals(listOf("<?xml version=\"1.0\"?><a/>", "<?xml version=\"1.0\"?><b/>"), docs)
    }

    @Test
    fun streetIsReadBySelectAndShortFileReadAndABadStatusThrows() {
        val sent = mutableListOf<ByteArray>()
        val card = object : ICardChannel {
            // Answers come in order: 90 00 for SELECT, then PD data followed by 90 00 for READ
            // BINARY.
            val answers = ArrayDeque(listOf(byteArrayOf(0x90.toByte(), 0), CardlinkTest.pdFile("Am Markt 1") + byteArrayOf(0x90.toByte(), 0)))
            override fun transmit(command: ByteArray): ByteArray = answers.removeFirst().also { sent.add(command) }
        }
        assertEquals("Am Markt 1", card.retrieveStreetFromPd())
        // SELECT of the six-byte AID D2 76 00 00 01 02 with no answer data.
        assertArrayEquals(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C, 0x06, 0xD2.toByte(), 0x76, 0, 0, 0x01, 0x02), sent[0])
        // P1 0x81 is 0x80 combined with short file identifier 1.
        assertArrayEquals(byteArrayOf(0x00, 0xB0.toByte(), 0x81.toByte(), 0, 0, 0, 0), sent[1])

        val missing = object : ICardChannel {
            // Status 6A 82 is not 90 00, so the read throws.
            override fun transmit(command: ByteArray) = byteArrayOf(0x6A, 0x82.toByte())
        }
        assertThrows(IllegalStateException::class.java) { missing.retrieveStreetFromPd() }
    }

    @Test
    fun hcvIsTheHashOfBeginAndTrimmedStreetWithTheTopBitCleared() {
        val hash = MessageDigest.getInstance("SHA-256").digest("20200101Hauptstraße 5".toByteArray(charset("ISO-8859-15")))
        // Expected value: the first 5 bytes of SHA-256 over begin plus trimmed street in
        // ISO-8859-15, with the top bit of the first byte cleared.
        val expected = hash.copyOfRange(0, 5).also { it[0] = (it[0].toInt() and 0x7F).toByte() }
        assertArrayEquals(expected, HcvUtils.generateHcv("20200101", " \tHauptstraße 5\n"))
        // A begin with a space, or one of only 7 characters, is rejected.
        assertThrows(IllegalArgumentException::class.java) { HcvUtils.generateHcv("2020 101", "x") }
        assertThrows(IllegalArgumentException::class.java) { HcvUtils.generateHcv("2020011", "x") }
    }

    /** An SDK whose states the test emits, so CardlinkManager's rules see chosen messages. */
    private class EmittingSdk : RenleVoSdk {
        /**
         * Same replay and buffer settings as the real SDK's flow, so tryEmit succeeds without a
         * collector.
         */
        val states = MutableSharedFlow<SdkState>(replay = 1, extraBufferCapacity = 16)
        override fun getUiStateFlow() = states
        override fun setJwtCustomerToken(token: String) {}
        override fun setCustomerId(customerId: String) {}
        override fun setCan(can: String, activity: Activity) {}
        override fun startCardLinkSession(phoneNumber: String) {}
        override fun phoneNumberVerification(verificationCode: String) {}
        override fun establishWebSocketConnection() {}
        override fun closeWebSocketConnection() {}
        override fun startListeningForTag(activity: Activity) {}
        override fun stopListeningForTag(activity: Activity) {}
    }

    private fun managerWith(sdk: RenleVoSdk) = CardlinkManager().also { manager ->
        CardlinkManager::class.java.getDeclaredField("renleVoSdk\$delegate").apply { isAccessible = true }.set(manager, lazyOf(sdk))
        manager.fetchSdkStates()
    }

    /**
     * Keeps only the recorded native calls for the given event name.
     */
    private fun events(name: String) = ShadowPtJavaNativeMethods.calls().filter { it.startsWith("processEgkEvent($name, ") }

    @Test
    fun kartenInhaltTakesUsableTokensAndErrorsAreSorted() {
        AppHost.start()
        val sdk = EmittingSdk()
        managerWith(sdk)
        val root = ErxRoot(listOf(
            Erx("X", null, null, null, "T1"),
            Erx("", null, null, null, "T2"),
            Erx("Y", null, null, null, null),
            Erx("Z", null, null, null, "T3/\$accept?ac=Z")), "s")
        sdk.states.tryEmit(SdkState.ResponseMessages(MessageType.ERX, root))
        AppHost.idle()
        sdk.states.tryEmit(SdkState.ResponseMessages(MessageType.ERX, ErxRoot(listOf(Erx("", null, null, null, "T2")), "s")))
        AppHost.idle()
        val encoded = Base64.getEncoder().encodeToString(root.toString().toByteArray())
        // Expected output: "T1" gets "/$accept?ac=X" added from its entry's first field. The entry
        // with an empty first field and the one with a null token add nothing. A token that
        // already holds the accept part stays unchanged. The list is followed by "[orgmsg]" and
        // Base64 of the whole root's text.
        assertEquals(listOf(
            "processEgkEvent(KARTENINHALT, \"T1/\$accept?ac=X\",\"T3/\$accept?ac=Z\"[orgmsg]$encoded)",
            "processEgkEvent(KARTENINHALT, [orgmsg]" + Base64.getEncoder().encodeToString(ErxRoot(listOf(Erx("", null, null, null, "T2")), "s").toString().toByteArray()) + ")"),
            events("KARTENINHALT"))

        sdk.states.tryEmit(SdkState.ResponseMessages(MessageType.GENERIC_ERROR, ErrorResponse(GenericError("abgelaufen", "E006", "X"), "s", MessageType.GENERIC_ERROR)))
        AppHost.idle()
        // Error code E006 counts as an expired session, not as a read error.
        assertEquals(1, events("SESSION_ABGELAUFEN").size)
        assertEquals(0, events("LESEFEHLER").size)

        sdk.states.tryEmit(SdkState.ResponseMessages(MessageType.RECEIVE_TASKLIST_ERROR, TaskListError(status = "8")))
        AppHost.idle()
        assertEquals(1, events("LESEFEHLER").size)
        sdk.states.tryEmit(SdkState.ResponseMessages(MessageType.PROGRESS_INFO, TaskListError()))
        AppHost.idle()
        // The same payload type under PROGRESS_INFO adds no read error, so the message type
        // decides the event.
        assertEquals(1, events("LESEFEHLER").size)
    }
}
