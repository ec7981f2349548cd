/*
 * Builds the Gson used for remote JSON: field names are written and read in
 * lower_case_with_underscores, Instant values travel as ISO offset date-time strings, and URI
 * values are read from plain strings. get() returns a new Gson on each call, built from the two
 * adapter properties the object holds.
 */
package com.brisavik.location.library.datalayer.datasource.remote.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal object GsonFactory {

    fun get(): Gson {
        return GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Instant::class.java, instantTypeAdapter)
            .registerTypeAdapter(URI::class.java, uriDeserializer)
            .create()
    }

    /**
     * Uses the JVM default zone at call time, so the written offset follows the device's zone
     * setting.
     */
    fun Instant.atCurentZone(): ZonedDateTime = atZone(ZoneId.systemDefault())

    private val instantTypeAdapter: TypeAdapter<Instant> = object : TypeAdapter<Instant>() {
        override fun write(out: JsonWriter, value: Instant?) {
            if (value == null) {
                out.nullValue()
            } else {
                // The same instant written on devices in different zones differs only in its
                // offset text.
                out.value(
                    value
                        .atCurentZone()
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                )
            }
        }

        override fun read(reader: JsonReader): Instant? {
            return if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                null
            } else {
                val time = reader.nextString()
                // The text must carry an offset; a string without one makes parse throw and fails
                // the whole deserialization.
                val zonedDateTime = ZonedDateTime.parse(time, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                // toInstant drops the offset, so equal instants written with any offset read back
                // equal.
                zonedDateTime.toInstant()
            }
        }
    }

    /**
     * The URI constructor throws URISyntaxException on a malformed string, failing the parse.
     */
    private val uriDeserializer = JsonDeserializer<URI> { element, _, _ -> URI(element.asString) }
}
