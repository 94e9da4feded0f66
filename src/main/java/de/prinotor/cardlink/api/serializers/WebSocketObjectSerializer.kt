/*
 * Turns CardLink WebSocket text frames into WebSocketObject and back, working on the parsed JSON
 * tree rather than on fields. deserialize looks at the shape of the decoded element and sends
 * plain objects and array heads through typed. typed maps the "type" string to a MessageType with
 * the decoder's own Json. serialize always writes the array shape. Both directions cast to the
 * JSON decoder or encoder, so the serializer works only with a Json format.
 */
package de.prinotor.cardlink.api.serializers

import de.prinotor.cardlink.api.models.MessageType
import de.prinotor.cardlink.api.models.WebSocketObject

import java.util.Base64

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the three frame shapes the CardLink server sends:
 * - `[{"type":…,"payload":…}, cardSessionId, correlationId]` (the ids may be missing),
 * - a bare `{"type":…,"payload":…}`,
 * - `[base64, correlationId]`, where the Base64 text is the payload and carries its own "type"
 *   (and card session id).
 * Writes outgoing messages in the first shape.
 */
object WebSocketObjectSerializer : KSerializer<WebSocketObject> {
    /**
     * The descriptor is that of a free-form JSON element, because a frame may be either an array
     * or an object.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): WebSocketObject {
        // With any format other than Json this cast throws ClassCastException.
        val input = decoder as JsonDecoder
        return when (val element = input.decodeJsonElement()) {
            is JsonObject -> typed(input.json, element)
            is JsonArray -> {
                // The head of the array holds the message; an empty array throws
                // IndexOutOfBoundsException here.
                val first = element[0]
                // Every element after the head is read as a string, e.g. ["…","s1","c1"] gives
                // ["s1","c1"]; a non-primitive element throws.
                val ids = element.drop(1).map { it.jsonPrimitive.content }
                if (first is JsonObject) {
                    typed(input.json, first).apply {
                        // In this shape the first id is the card session id and the second the
                        // correlation id; a missing one stays null.
                        cardSessionId = ids.getOrNull(0)
                        correlationId = ids.getOrNull(1)
                    }
                } else {
                    // The payload stays Base64 text; it is decoded only to read its "type" and
                    // "cardSessionId", with the default Json rather than the decoder's lenient
                    // one, and the sole trailing id is the correlation id.
                    val payload = first.jsonPrimitive.content
                    val inner = Json.parseToJsonElement(String(Base64.getDecoder().decode(payload))).jsonObject
                    WebSocketObject(
                        type = messageType(input.json, inner.getValue("type")),
                        payload = payload,
                        cardSessionId = inner["cardSessionId"]?.jsonPrimitive?.content,
                        correlationId = ids.getOrNull(0),
                    )
                }
            }
            else -> throw IllegalArgumentException("Unexpected WebSocket frame: $element")
        }
    }

    override fun serialize(encoder: Encoder, value: WebSocketObject) {
        val output = encoder as JsonEncoder
        output.encodeJsonElement(buildJsonArray {
            add(buildJsonObject {
                // Encoding through MessageType's serializer writes the serial name, e.g.
                // SEND_APDU_RESPONSE becomes "sendAPDUResponse".
                put("type", output.json.encodeToJsonElement(MessageType.serializer(), value.type))
                put("payload", JsonPrimitive(value.payload))
            })
            // A null id is left out, not written as JSON null.
            value.cardSessionId?.let { add(JsonPrimitive(it)) }
            value.correlationId?.let { add(JsonPrimitive(it)) }
        })
    }

    /**
     * getValue throws NoSuchElementException when "type" or "payload" is absent; the ids are left
     * for the caller to set.
     */
    private fun typed(json: Json, obj: JsonObject) = WebSocketObject(
        type = messageType(json, obj.getValue("type")),
        payload = obj.getValue("payload").jsonPrimitive.content,
    )

    /**
     * A type string that matches no serial name makes the decoding throw.
     */
    private fun messageType(json: Json, type: JsonElement) =
        json.decodeFromJsonElement(MessageType.serializer(), type)
}
