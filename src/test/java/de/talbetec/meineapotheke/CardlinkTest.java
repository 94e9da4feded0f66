package de.talbetec.meineapotheke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import de.prinotor.cardlink.api.MockWebsocketConnector;
import de.prinotor.cardlink.api.SdkEnvironment;
import de.renlevo.cardlinkAndroidFramework.RenleVoSdkProvider;
import de.renlevo.cardlinkAndroidFramework.card.HcvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class CardlinkTest {
    static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJhcG90aGVrZSJ9.c2lnbmF0dXI";
    static final byte[] OK = {(byte) 0x90, 0x00};
    private CardLinkServerStandIn server;
    private PtAndroidJniActivity app;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        app = AppHost.start().get();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("cardlink.standin.answer");
        System.clearProperty(SdkEnvironment.INTEGRATION.getSettingName());
    }

    private void startServer(String answer) {
        if (answer != null) System.setProperty("cardlink.standin.answer", answer);
        server = new CardLinkServerStandIn();
        server.start(SdkEnvironment.INTEGRATION);
    }

    private static void call(String command, String value) {
        PtAndroidJniActivity.egkProcessUnitCall(command, value, "");
    }

    private static List<String> calls() {
        return ShadowPtJavaNativeMethods.calls();
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        assertTrue(what + " in " + calls(), condition.getAsBoolean());
    }

    /** Waits for a native callback that starts with the given text; returns it. */
    static String waitFor(String prefix) throws InterruptedException {
        waitUntil(prefix, () -> calls().stream().anyMatch(c -> c.startsWith(prefix)));
        return calls().stream().filter(c -> c.startsWith(prefix)).findFirst().get();
    }

    private static byte[] gzip(String xml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(xml.getBytes(Charset.forName("ISO-8859-15")));
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** The PD file: 2-byte length, then the packed personal data. */
    static byte[] pdFile(String street) throws IOException {
        byte[] packed = gzip("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><vsdp:UC_PersoenlicheVersichertendatenXML xmlns:vsdp=\"http://ws.gematik.de/fa/vsdm/vsd/v5.2\">"
                + "<vsdp:Versicherter><vsdp:Person><vsdp:StrassenAdresse><vsdp:Strasse>" + street + "</vsdp:Strasse></vsdp:StrassenAdresse></vsdp:Person></vsdp:Versicherter></vsdp:UC_PersoenlicheVersichertendatenXML>");
        return concat(new byte[]{(byte) (packed.length >> 8), (byte) packed.length}, packed);
    }

    /** The VD file: offsets of the packed VD (start, end) and GVD, then the data. */
    static byte[] vdFile(String begin) throws IOException {
        byte[] packed = gzip("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?><UC_AllgemeineVersicherungsdatenXML>"
                + "<Versicherter><Versicherungsschutz><Beginn>" + begin + "</Beginn></Versicherungsschutz></Versicherter></UC_AllgemeineVersicherungsdatenXML>");
        int end = 8 + packed.length - 1;
        return concat(new byte[]{0, 8, (byte) (end >> 8), (byte) end, 0, 0, 0, 0}, packed);
    }

    /** A card that answers the SDK's PD and VD reads and then the server's APDUs with 90 00. */
    static Tag card() throws IOException {
        return ShadowEgkCard.present(OK, concat(pdFile("Hauptstraße 5"), OK), OK, concat(vdFile("20200101"), OK), OK, OK);
    }

    private void openSession() throws InterruptedException {
        call("CARDLINK_ENVIRONMENT", "1");
        call("JWT", JWT);
        call("SET_CUSTOMER_ID", "apotheke-42");
        call("EGKPIN", "123456");
        call("PHONENUMBER", "+49 170 1234567");
        waitFor("processEgkEvent(SMSPIN_INPUT, )");
        waitUntil("SMS code", () -> server.getLastSmsCode() != null);
    }

    @Test
    public void cardSessionCardReadAndPrescriptions() throws Exception {
        startServer(null);
        openSession();
        assertTrue(calls().contains("processEgkEvent(JWT_GESETZT, )"));
        assertTrue(calls().contains("processEgkEvent(PHONENUMBER_INPUT, )"));
        call("SMSPIN", server.getLastSmsCode());
        waitFor("processEgkEvent(CARDLINK_READY, ");
        waitUntil("WebSocket open", () -> server.getOpenSockets().get() == 1);

        Tag tag = card();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag);
        waitFor("processEgkEvent(NFC_KARTE_ENTDECKT, )");
        String content = waitFor("processEgkEvent(KARTENINHALT, ");

        assertTrue(content, content.startsWith("processEgkEvent(KARTENINHALT, "
                + "\"Task/160.000.226.779.079.62/$accept?ac=ad5c90ef13a41904e13899f1782c59d9968e03e02d7d92a1a0aed30ff63b7599\","
                + "\"Task/160.000.226.779.097.08/$accept?ac=3ca23f65a73b56e8003b42378cc9bc4077e5bdc7b95af74a8a8473f78d383df6\","
                + "\"Task/160.000.226.779.132.97/$accept?ac=46cf440dcef4f8ff21babc90ef1ddf9ec444d0970df5780eb72d02d4a2aecace\"[orgmsg]"));
        String original = new String(Base64.getDecoder().decode(content.substring(content.indexOf("[orgmsg]") + 8, content.length() - 1)));
        assertTrue(original, original.startsWith("ErxRoot(erx=[Erx(accessCode=ad5c90ef"));

        String hcv = Base64.getEncoder().encodeToString(HcvUtils.INSTANCE.generateHcv("20200101", "Hauptstraße 5"));
        assertTrue(server.getReceived().get(0), server.getReceived().get(0).contains("\"hcv\":\"" + hcv + "\""));
        assertArrayEquals(Base64.getDecoder().decode("AIgAABiAJ2iDEQAAFZZYYWiUfyBwh13pX1k6f7IA"), ShadowEgkCard.commands(tag).get(4));
        assertTrue(server.getReceived().get(1).contains("\"response\":\"kAA=\""));
    }

    @Test
    public void wrongSmsCodeIsReported() throws Exception {
        startServer(null);
        openSession();
        String wrong = server.getLastSmsCode().equals("000000") ? "111111" : "000000";
        call("SMSPIN", wrong);
        waitFor("processEgkEvent(CARDLINK_PHONEPIN_ERROR, )");
    }

    @Test
    public void genericErrorAnswerIsAReadErrorAndCancelClosesTheSocket() throws Exception {
        startServer("GENERIC_ERROR_ANSWER");
        openSession();
        call("SMSPIN", server.getLastSmsCode());
        waitUntil("WebSocket open", () -> server.getOpenSockets().get() == 1);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(card());
        String error = waitFor("processEgkEvent(LESEFEHLER, ");
        assertTrue(error, error.contains("code=E003"));
        assertFalse(calls().contains("processEgkEvent(SESSION_ABGELAUFEN, )"));

        call("CANCEL_SDK_SCOPE", "");
        waitUntil("WebSocket closed", () -> server.getOpenSockets().get() == 0);
    }

    @Test
    public void sessionRequestErrorsAreMappedToTheirEvents() throws Exception {
        startServer(null);
        call("CARDLINK_ENVIRONMENT", "1");
        call("EGKPIN", "123456");
        call("PHONENUMBER", "+49 170 1234567");
        waitFor("processEgkEvent(TOKEN_REFRESH_NEEDED, )");

        call("JWT", "kein-jwt");
        call("PHONENUMBER", "+49 170 1234567");
        waitFor("processEgkEvent(AUTHENTICATION_FAILURE_ERROR, )");

        call("JWT", JWT);
        call("PHONENUMBER", "keine Nummer");
        waitFor("processEgkEvent(CARDLINK_PHONE_ERROR, )");

        server.stop();
        call("PHONENUMBER", "+49 170 1234567");
        assertTrue(waitFor("processEgkEvent(LESEFEHLER, ").contains("BAD_GATEWAY"));
    }

    @Test
    public void cardTakenAwayDuringTheReadIsATagLoss() throws Exception {
        call("CARDLINK_ENVIRONMENT", "1");
        call("START_LISTENING_FOR_TAG", "");
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(ShadowEgkCard.present(OK, null));
        waitFor("processEgkEvent(NFC_TAG_LOST, )");
    }

    /** The SDK in its own mock mode: the WebSocket answers with [answer]'s frames, no server. */
    private void readCardInMockMode(MockWebsocketConnector.MockApiAnswer answer) throws IOException {
        RenleVoSdkProvider.INSTANCE.init(SdkEnvironment.INTEGRATION, answer);
        CardlinkManager manager = new CardlinkManager();
        manager.fetchSdkStates();
        RenleVoSdkProvider.INSTANCE.getInstance().establishWebSocketConnection();
        manager.startListeningForTag();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(card());
    }

    @Test
    public void mockModeAnswersWithoutAServer() throws Exception {
        readCardInMockMode(MockWebsocketConnector.MockApiAnswer.UNLINKED_MOCK_ANSWER);
        waitFor("processEgkEvent(CARD_UNLINK_MESSAGE, 2024-11-07T13:16:45.349Z)");
        assertNotNull(waitFor("processEgkEvent(KARTENINHALT, \"Task/160.000.226.779.079.62/"));
    }

    @Test
    public void taskListErrorWithANumberForAStringIsStillRead() throws Exception {
        readCardInMockMode(MockWebsocketConnector.MockApiAnswer.TASKLIST_ERROR_ANSWER);
        String error = waitFor("processEgkEvent(LESEFEHLER, ");
        assertTrue(error, error.contains("status=8") && error.contains("Card Session timed out."));
    }

    @Test
    public void simulationInputsAreForwardedAndUnknownCommandsLogged() {
        call("CARDLINK_ENVIRONMENT", "0");
        PtAndroidJniActivity.egkProcessUnitCall("CARDLINK_SIMULATION", "EGKPIN_INPUT", "");
        PtAndroidJniActivity.egkProcessUnitCall("CARDLINK_SIMULATION", "CARDLINK_EGKPIN_ERROR", "PIN falsch");
        PtAndroidJniActivity.egkProcessUnitCall("CARDLINK_SIMULATION", "UNBEKANNT", "x");
        call("GIBT_ES_NICHT", "");
        assertEquals(List.of(
                "processEgkEvent(EGKPIN_INPUT, )",
                "processEgkEvent(LOGGING, ERROR: [EgkProcessUnit] CARDLINK_EGKPIN_ERROR PIN falsch)",
                "processEgkEvent(CARDLINK_EGKPIN_ERROR, PIN falsch)",
                "processEgkEvent(LOGGING, ERROR: [EgkProcessUnit] Unbekannte Aktion 'GIBT_ES_NICHT'-> -1)"),
                calls().subList(calls().size() - 4, calls().size()));
    }
}
