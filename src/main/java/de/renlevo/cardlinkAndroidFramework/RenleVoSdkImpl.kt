/*
 * Runs the CardLink flow on the device and reports every outcome as an SdkState in one replaying
 * shared flow instead of throwing. Two POSTs, serialized by a mutex, create a card session and
 * verify it, and they keep the server's card session id. A WebSocket connector feeds frames into
 * onFrame, which decodes them into states, except sendAPDU. For sendAPDU it passes the APDU to the
 * card channel that onTag stored and sends the card's answer back. onTag reads street and
 * insurance begin from the card and registers its HCV, so a card must have been read before APDUs
 * arrive. The jwt must be set before startCardLinkSession.
 */
package de.renlevo.cardlinkAndroidFramework

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep

import de.prinotor.cardlink.api.MockWebsocketConnector
import de.prinotor.cardlink.api.PlatformHttpClient
import de.prinotor.cardlink.api.SdkEnvironment
import de.prinotor.cardlink.api.WebsocketConnector
import de.prinotor.cardlink.api.WebsocketConnectorImpl
import de.prinotor.cardlink.api.dto.toDTO
import de.prinotor.cardlink.api.models.CardSessionId
import de.prinotor.cardlink.api.models.ErrorResponse
import de.prinotor.cardlink.api.models.ErxRoot
import de.prinotor.cardlink.api.models.MessageType
import de.prinotor.cardlink.api.models.ProgressInfoPayload
import de.prinotor.cardlink.api.models.ReceiveTaskListErrorPayload
import de.prinotor.cardlink.api.models.UnlinkMessage
import de.prinotor.cardlink.api.models.WebSocketError
import de.prinotor.cardlink.api.models.WebSocketObject
import de.prinotor.cardlink.api.serializers.WebSocketObjectSerializer
import de.renlevo.cardlinkAndroidFramework.card.HcvUtils
import de.renlevo.cardlinkAndroidFramework.card.retrieveBeginFromVd
import de.renlevo.cardlinkAndroidFramework.card.retrieveStreetFromPd
import de.renlevo.cardlinkAndroidFramework.nfc.NfcStatus
import de.renlevo.egk.card.ICardChannel

import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.io.IOException
import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The SDK behind [RenleVoSdkProvider]. Server calls and card exchanges run on the IO dispatcher;
 * their results arrive as [SdkState]s.
 */
internal class RenleVoSdkImpl(
    private val environment: SdkEnvironment,
    private val mockApiAnswer: MockWebsocketConnector.MockApiAnswer?,
) : RenleVoSdk {

    /**
     * Lenient decoding with unknown keys ignored lets server payloads carry fields the models
     * lack; explicitNulls off leaves null fields out when encoding.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the other requests, collectors and
     * card reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val serverCalls = Mutex()
    /**
     * replay 1 hands a new collector the latest state. The 256-slot buffer lets tryEmit succeed
     * while collectors lag; once it is full, tryEmit returns false and the state is dropped.
     */
    private val states = MutableSharedFlow<SdkState>(replay = 1, extraBufferCapacity = 256)
    /**
     * A WebSocket that fails to open or breaks becomes a WebSocketErrorState in the flow.
     */
    private val platformHttpClient = PlatformHttpClient { emit(SdkState.WebSocketErrorState(WebSocketError.fromThrowable(it))) }
    /**
     * The client is built on first use, at the first POST or WebSocket connect.
     */
    private val httpClient by lazy { platformHttpClient.createHttpClient(json) }

    /**
     * Empty until the app sets it; an empty jwt stops startCardLinkSession before any request.
     */
    private var jwt = ""
    private var customerId = ""
    private var can = ""
    /**
     * Volatile because these are written on IO coroutines or the NFC callback and read on other
     * threads.
     */
    @Volatile private var cardSessionId: String? = null
    @Volatile private var connector: WebsocketConnector? = null
    @Volatile private var card: ICardChannel? = null

    init {
        // Emitted at construction, so the replay slot holds Initial before any call.
        emit(SdkState.Initial)
    }

    private fun emit(state: SdkState) {
        // tryEmit never suspends, so states can be emitted from plain callbacks such as the NFC
        // reader and the failure handler.
        states.tryEmit(state)
    }

    private fun error(error: SdkErrors, cause: Throwable? = null) {
        // The code and the text come from the enum entry; a cause is attached only as its DTO
        // form.
        emit(SdkState.Error(error.code, error.message, cause?.toDTO()))
    }

    override fun getUiStateFlow(): SharedFlow<SdkState> = states

    override fun setJwtCustomerToken(token: String) {
        jwt = token
    }

    override fun setCustomerId(customerId: String) {
        this.customerId = customerId
    }

    /** Kept for the session; PACE, which would use it, is not part of this SDK. */
    override fun setCan(can: String, activity: Activity) {
        this.can = can
    }

    override fun startCardLinkSession(phoneNumber: String) {
        // customerId is not checked, so an unset id is sent as an empty string.
        if (jwt.isEmpty()) {
            error(SdkErrors.AUTHORIZATION_TOKEN_MISSING_ERROR)
            return
        }
        // The path is a lambda so it is evaluated inside the lock, after earlier requests have
        // finished.
        post({ "/cardsession" }, buildJsonObject {
            put("phoneNumber", phoneNumber)
            put("customerId", customerId)
        }, SdkErrors.PHONE_NUMBER_VERIFICATION_ERROR) { response ->
            cardSessionId = response.body<CardSessionId>().cardSessionId
        }
    }

    override fun phoneNumberVerification(verificationCode: String) {
        // A null path, when no session exists yet, reports INVALID_SMS_CODE_ERROR without a
        // request; because of the lock, a verification issued right after startCardLinkSession
        // sees the id that call stored.
        post({ cardSessionId?.let { "/cardsession/$it/verify" } }, buildJsonObject { put("smsCode", verificationCode) },
            SdkErrors.INVALID_SMS_CODE_ERROR) {
            // Reports the session id that was just verified as established.
            emit(SdkState.CardSessionEstablished(CardSessionId(cardSessionId!!)))
        }
    }

    /**
     * Posts [body] to the server, one request after the other, so a verification waits for the
     * session it verifies. A success goes to [onSuccess], 401 and 5xx and an unreachable server to
     * their errors; no path (no session yet) and any other refusal to [refused].
     */
    private fun post(path: () -> String?, body: JsonObject, refused: SdkErrors,
                     onSuccess: suspend (HttpResponse) -> Unit) {
        scope.launch {
            serverCalls.withLock {
                // error returns Unit, so its result can end the locked block.
                val target = path() ?: return@withLock error(refused)
                try {
                    // baseUrl is read on every call; a missing setting throws
                    // IllegalStateException, which the catch below reports as BAD_GATEWAY.
                    val response = httpClient.post(environment.baseUrl + target) {
                        bearerAuth(jwt)
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                    when {
                        // The checks run in order: 2xx, then 401, then any status of 500 or more;
                        // e.g. 404 gives the refused error and 503 gives BAD_GATEWAY.
                        response.status.isSuccess() -> onSuccess(response)
                        response.status == HttpStatusCode.Unauthorized -> error(SdkErrors.AUTHENTICATION_FAILURE_ERROR)
                        response.status.value >= 500 -> error(SdkErrors.BAD_GATEWAY)
                        else -> error(refused)
                    }
                } catch (e: Exception) {
                    // Exceptions from onSuccess, such as a body that does not decode, also end up
                    // here as BAD_GATEWAY.
                    error(SdkErrors.BAD_GATEWAY, e)
                }
            }
        }
    }

    override fun establishWebSocketConnection() {
        // The mock or the real connector is chosen by the constructor argument, once per call.
        val newConnector = if (mockApiAnswer != null) {
            MockWebsocketConnector(mockApiAnswer)
        } else {
            WebsocketConnectorImpl(platformHttpClient, customerId, httpClient, environment)
        }
        // Replaces any earlier connector reference; only the newest one receives sent messages.
        connector = newConnector
        // Each frame the connector publishes goes through onFrame in this collecting coroutine.
        scope.launch { newConnector.websocketState.collect { onFrame(it) } }
        scope.launch { newConnector.establishWebSocketConnection() }
    }

    override fun closeWebSocketConnection() {
        val current = connector ?: return
        // Cleared before closing, so send stops using this connector at once.
        connector = null
        scope.launch {
            current.closeWebSocketConnection()
            // Disconnected is emitted only after the close has returned.
            emit(SdkState.WebSocketDisconnected)
        }
    }

    private suspend fun onFrame(frame: Frame) {
        // Binary and control frames are ignored, and so are empty texts.
        if (frame !is Frame.Text) return
        val text = frame.readText()
        if (text.isEmpty()) return
        // The plain text "ready" marks an open connection rather than a JSON message.
        if (text == "ready") {
            emit(SdkState.WebSocketConnected)
            return
        }
        try {
            val message = json.decodeFromString(WebSocketObjectSerializer, text)
            // Every payload is Base64 of UTF-8 JSON; the message type selects the model it is
            // decoded into.
            val payload = String(Base64.getDecoder().decode(message.payload), Charsets.UTF_8)
            when (message.type) {
                MessageType.ERX -> emit(SdkState.ResponseMessages(message.type, json.decodeFromString<ErxRoot>(payload)))
                MessageType.GENERIC_ERROR -> emit(SdkState.ResponseMessages(message.type, json.decodeFromString<ErrorResponse>(payload)))
                MessageType.PROGRESS_INFO -> emit(SdkState.ResponseMessages(message.type, json.decodeFromString<ProgressInfoPayload>(payload)))
                MessageType.RECEIVE_TASKLIST_ERROR -> emit(SdkState.ResponseMessages(message.type, json.decodeFromString<ReceiveTaskListErrorPayload>(payload)))
                MessageType.UNLINKED -> {
                    val unlink = json.decodeFromString<UnlinkMessage>(payload)
                    emit(SdkState.UnlinkMessage(message.type, unlink.cardSessionId, unlink.date))
                }
                // sendAPDU is the only type that triggers a reply to the server.
                MessageType.SEND_APDU -> answerApdu(message, payload)
                else -> Napier.w("Unexpected message type ${message.type}")
            }
        } catch (e: Exception) {
            // A frame that fails to decode is logged and dropped; no state is emitted for it.
            Napier.e("Frame could not be read: $text", e)
        }
    }

    /** Hands the server's APDU to the card and sends the card's answer back. */
    private suspend fun answerApdu(message: WebSocketObject, payload: String) {
        // The payload is expected to be {"apdu": Base64}; a missing key throws, and onFrame's
        // catch logs it.
        val apdu = Base64.getDecoder().decode(json.parseToJsonElement(payload).jsonObject.getValue("apdu").jsonPrimitive.content)
        // The communication status is emitted before the check for a card.
        emit(SdkState.NfcStatusCommunication(NfcStatus.Communication("APDU an die Karte")))
        // Without a card read by onTag, the APDU is answered with NFC_TAG_LOST_ERROR instead of a
        // reply.
        val channel = card ?: return error(SdkErrors.NFC_TAG_LOST_ERROR)
        try {
            val response = channel.transmit(apdu)
            // The reply carries the server's correlation id so the server can match it to its
            // request.
            send(MessageType.SEND_APDU_RESPONSE, buildJsonObject {
                put("cardSessionId", cardSessionId)
                put("response", Base64.getEncoder().encodeToString(response))
            }, message.correlationId)
        } catch (e: IOException) {
            error(SdkErrors.NFC_TAG_LOST_ERROR, e)
        }
    }

    /**
     * The payload JSON is sent as Base64 of its text; with no correlation id, as for REGISTER_EGK,
     * a random UUID is used.
     */
    private suspend fun send(type: MessageType, payload: JsonObject, correlationId: String?) {
        val message = json.encodeToString(WebSocketObjectSerializer, WebSocketObject(
            type = type,
            payload = Base64.getEncoder().encodeToString(payload.toString().toByteArray()),
            cardSessionId = cardSessionId,
            correlationId = correlationId ?: UUID.randomUUID().toString(),
        ))
        // The sending state is emitted even when no connector is set; in that case nothing is
        // sent.
        emit(SdkState.WebSocketSending(type, message))
        connector?.sendWebSocketMessage(message, type)
    }

    override fun startListeningForTag(activity: Activity) {
        // Without NFC hardware, listening does not start and no state is emitted.
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        // Reader mode for NFC-A and NFC-B skips the NDEF check, so the system does not probe the
        // card before onTag receives it.
        adapter.enableReaderMode(activity, { onTag(it) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        emit(SdkState.StartListeningForTag)
    }

    override fun stopListeningForTag(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
        emit(SdkState.StopListeningForTag)
    }

    /**
     * Reads street (PD) and insurance begin (VD) from the card, derives the HCV and registers the
     * card with the server. The card stays connected for the server's APDUs.
     */
    private fun onTag(tag: Tag) {
        // Tags that do not support IsoDep are ignored.
        val isoDep = IsoDep.get(tag) ?: return
        emit(SdkState.TagFound)
        // The card exchange runs on the IO dispatcher, so the NFC callback returns at once.
        scope.launch {
            try {
                isoDep.connect()
                val channel = object : ICardChannel {
                    override fun transmit(command: ByteArray): ByteArray = isoDep.transceive(command)
                }
                val street = channel.retrieveStreetFromPd()
                val begin = channel.retrieveBeginFromVd()
                // The channel is stored only after both reads succeed, so a failed read leaves any
                // earlier card in place.
                card = channel
                send(MessageType.REGISTER_EGK, buildJsonObject {
                    put("cardSessionId", cardSessionId)
                    // The HCV bytes are sent Base64 encoded.
                    put("hcv", Base64.getEncoder().encodeToString(HcvUtils.generateHcv(begin, street)))
                }, null)
            } catch (e: IOException) {
                // An IOException means the tag was lost.
                error(SdkErrors.NFC_TAG_LOST_ERROR, e)
            } catch (e: Exception) {
                // Other failures, such as a status other than 90 00 or bad card data, are reported
                // as an Error with only a message and a cause.
                emit(SdkState.Error(message = "Card could not be read: ${e.message}", cause = e.toDTO()))
            }
        }
    }
}
