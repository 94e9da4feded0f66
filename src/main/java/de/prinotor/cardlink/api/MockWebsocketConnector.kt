/*
 * Stands in for the websocket connection. Nothing is sent; each outgoing message type looks up a
 * scripted list of frames, and those frames are replayed into a state flow that callers observe.
 * establishWebSocketConnection should run first so that collectors see READY. sendWebSocketMessage
 * then returns at once while a background coroutine emits the scripted frames.
 */
package de.prinotor.cardlink.api

import de.prinotor.cardlink.api.models.MessageType
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MockWebsocketConnector(private val useMockApiAnswer: MockApiAnswer) : WebsocketConnector {

    /**
     * Each entry maps an outgoing type to the frames sent back, in array order; a type missing
     * from the map gets no reply at all.
     */
    enum class MockApiAnswer(val mockApiAnswer: Map<MessageType, Array<Frame>>) {
        UNLINKED_MOCK_ANSWER(
            mapOf(MessageType.REGISTER_EGK to arrayOf(MockApiMessage.UNLINKED,MockApiMessage.SEND_APDU),
                  MessageType.SEND_APDU_RESPONSE to arrayOf(MockApiMessage.PROGRESS_INFO1,MockApiMessage.PROGRESS_INFO2,MockApiMessage.ERX))),
        HAPPYPATH_ANSWER(
            mapOf(MessageType.REGISTER_EGK to arrayOf(MockApiMessage.SEND_APDU),
                  MessageType.SEND_APDU_RESPONSE to arrayOf(MockApiMessage.PROGRESS_INFO1,MockApiMessage.PROGRESS_INFO2,MockApiMessage.ERX))),
        TASKLIST_ERROR_ANSWER(
            mapOf(MessageType.REGISTER_EGK to arrayOf(MockApiMessage.TASKLIST_ERROR))),
        TASKLIST_ERROR500_ANSWER(
            mapOf(MessageType.REGISTER_EGK to arrayOf(MockApiMessage.TASKLIST_ERROR_500))),
        GENERIC_ERROR_ANSWER(
            mapOf(MessageType.REGISTER_EGK to arrayOf(MockApiMessage.GENERIC_ERROR))),
    }

    private var connected: Boolean = false

    /**
     * Holds only the latest frame, so a collector slower than the 500 ms spacing can miss
     * intermediate frames.
     */
    private val _websocketState: MutableStateFlow<Frame> = MutableStateFlow(Frame.Text(""))
    override val websocketState: StateFlow<Frame>
        get() = _websocketState.asStateFlow()

    private val apiScope = CoroutineScope(Dispatchers.IO)
    override suspend fun establishWebSocketConnection() {
        connected = true
        _websocketState.value = MockApiMessage.READY
    }

    override fun isWebSocketConnected(): Boolean {
        return connected
    }

    override suspend fun sendWebSocketMessage(message: String, type: MessageType): Boolean {
        // The message text is ignored and connected is not checked; the replies depend only on
        // type and the chosen answer.
        apiScope.launch {
            // Example: HAPPYPATH_ANSWER with SEND_APDU_RESPONSE emits PROGRESS_INFO1 at about 500
            // ms, PROGRESS_INFO2 at about 1000 ms and ERX at about 1500 ms after the call.
            delay(500)
            useMockApiAnswer.mockApiAnswer[type]?.forEach {
                _websocketState.value = it
                delay(500)
            }
        }
        return true
    }

    override suspend fun closeWebSocketConnection(): Boolean {
        // Only flips the flag; replies already launched keep emitting.
        connected = false
        return true
    }
}
