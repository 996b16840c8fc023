package org.dalnevio.commonpass

import java.text.DateFormat
import java.text.SimpleDateFormat
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(ExperimentalSerializationApi::class)
@Serializable(with = Date.Companion::class)
@Suppress("UNUSED")
class Date(val date: java.util.Date) {
    /**
     * Milliseconds since the epoch, as held by java.util.Date.
     */
    fun toLongMillis(): Long {
        return date.time
    }

    companion object : KSerializer<Date> {
        /**
         * XXX writes the offset as "Z" or "+02:00". Formatting uses the JVM default time zone. One
         * instance is shared by every serialize and deserialize call.
         */
        private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")

        fun fromMillis(millis: Long): Date {
            return Date(java.util.Date(millis))
        }

        /**
         * Dates travel as a single string in the pattern above.
         */
        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Date) {
            val encoded = Companion.dateFormat.format(value.date)
            encoder.encodeString(encoded)
        }

        override fun deserialize(decoder: Decoder): Date {
            val decoded = decoder.decodeString()
            // Text that does not match the pattern makes parse throw instead of returning a date.
            return Date(Companion.dateFormat.parse(decoded)!!)
        }
    }
}
