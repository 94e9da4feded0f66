/*
 * STAND-IN for the CardLink server (it commands the card, so it is not rebuilt): a small ktor
 * server on 127.0.0.1. It opens a card session for a phone number when the JWT has the form of one,
 * "sends" a fresh random 6-digit SMS code by printing it, confirms the code, and on the WebSocket
 * says "ready", then answers each message with the frames that the SDK's MockApiAnswer for its type
 * lists. The answer set comes from the setting cardlink.standin.answer (HAPPYPATH_ANSWER unless
 * set). The SDK finds it through the setting SdkEnvironment.settingName, which start() sets.
 */
package de.talbetec.meineapotheke

import de.prinotor.cardlink.api.MockWebsocketConnector.MockApiAnswer
import de.prinotor.cardlink.api.SdkEnvironment
import de.prinotor.cardlink.api.serializers.WebSocketObjectSerializer

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CardLinkServerStandIn {
    private val answer = MockApiAnswer.valueOf(System.getProperty("cardlink.standin.answer", "HAPPYPATH_ANSWER"))
    private val smsCodes = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private var server: EmbeddedServer<*, *>? = null

    /** The last SMS code "sent", or null. */
    @Volatile var lastSmsCode: String? = null
        private set

    /** The decoded payloads of the messages the app sent over the WebSocket, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()

    /** WebSockets open now. */
    val openSockets = AtomicInteger()

    /** Starts on a free port and points [environment]'s setting at it; returns the base URL. */
    fun start(environment: SdkEnvironment): String {
        val started = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                post("/cardsession") {
                    val jwt = call.request.headers["Authorization"]?.removePrefix("Bearer ")
                    val phone = field(call.receiveText(), "phoneNumber")
                    when {
                        jwt == null || jwt.split('.').let { it.size != 3 || it.any(String::isEmpty) } ->
                            call.respondText("", status = HttpStatusCode.Unauthorized)
                        phone == null || !phone.matches(Regex("\\+?[0-9 ]{6,20}")) ->
                            call.respondText("", status = HttpStatusCode.BadRequest)
                        else -> {
                            val id = UUID.randomUUID().toString()
                            val code = "%06d".format(random.nextInt(1_000_000))
                            smsCodes[id] = code
                            call.respondText("{\"cardSessionId\":\"$id\"}", ContentType.Application.Json, HttpStatusCode.Created)
                            println("CardLink stand-in: SMS code for $phone: $code")
                            lastSmsCode = code
                        }
                    }
                }
                post("/cardsession/{id}/verify") {
                    val id = call.parameters["id"]!!
                    val code = field(call.receiveText(), "smsCode")
                    when (smsCodes[id]) {
                        null -> call.respondText("", status = HttpStatusCode.NotFound)
                        code -> call.respondText("{\"cardSessionId\":\"$id\"}", ContentType.Application.Json)
                        else -> call.respondText("", status = HttpStatusCode.Forbidden)
                    }
                }
                webSocket("/websocket") {
                    openSockets.incrementAndGet()
                    try {
                        send(Frame.Text("ready"))
                        for (frame in incoming) {
                            if (frame !is Frame.Text) continue
                            val message = Json.decodeFromString(WebSocketObjectSerializer, frame.readText())
                            received.add(String(Base64.getDecoder().decode(message.payload)))
                            answer.mockApiAnswer[message.type]?.forEach {
                                delay(300)
                                send(Frame.Text((it as Frame.Text).readText()))
                            }
                        }
                    } finally {
                        openSockets.decrementAndGet()
                    }
                }
            }
        }.start(wait = false)
        server = started
        val url = "http://127.0.0.1:" + runBlocking { started.engine.resolvedConnectors().first().port }
        System.setProperty(environment.settingName, url)
        return url
    }

    fun stop() {
        server?.stop(100, 500)
    }

    private fun field(body: String, name: String): String? =
        runCatching { Json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.content }.getOrNull()
}
