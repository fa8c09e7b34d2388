package app.shared.contracts.richdata

import app.shared.contracts.http.RichDataMessageDto
import kotlinx.serialization.json.Json

/**
 * The one wire form of a rich-data message. Decoding is strict: an unknown field (rows, a
 * snapshot, anything a model might use to smuggle values) or an unknown enum fails, so a model can
 * only ever name a dataset and views, never supply data.
 */
object RichDataCodec {
    /** Longest message text a model may send; longer prose belongs in the conversation. */
    const val MAX_TEXT_LENGTH = 4000

    /**
     * ignoreUnknownKeys = false is what makes decoding strict. encodeDefaults writes defaulted
     * fields explicitly, so an encoded message always shows every field.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }

    fun encode(message: RichDataMessageDto): String = json.encodeToString(RichDataMessageDto.serializer(), message)

    /** Throws on anything that is not exactly one well-formed message. */
    fun decode(text: String): RichDataMessageDto {
        val message = json.decodeFromString(RichDataMessageDto.serializer(), text)
        // Length is counted in UTF-16 chars, so characters outside the BMP count twice toward the
        // limit.
        require(message.text.length <= MAX_TEXT_LENGTH) { "Message text exceeds $MAX_TEXT_LENGTH characters." }
        return message
    }
}
