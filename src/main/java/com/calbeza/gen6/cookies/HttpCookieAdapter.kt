/*
 * Converts java.net.HttpCookie to and from a flat JSON object for Gson, with one key per cookie
 * property. write emits ten keys, or nine below Android N, where httpOnly is skipped. read
 * collects whichever keys appear into local defaults, then builds the cookie in one step. The
 * private whenCreated field is read and written by reflection, so a restored cookie keeps its
 * original creation time rather than the time it was rebuilt.
 */
package com.calbeza.gen6.cookies

import android.annotation.SuppressLint
import android.os.Build
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Field
import java.net.HttpCookie

class HttpCookieAdapter: TypeAdapter<HttpCookie>() {
    
    companion object {
        private const val DOMAIN_KEY = "domain"
        private const val HTTP_ONLY_KEY = "httpOnly"
        private const val MAX_AGE_KEY = "maxAge"
        private const val NAME_KEY = "name"
        private const val PATH_KEY = "path"
        private const val SECURE_KEY = "secure"
        private const val TO_DISCARD_KEY = "toDiscard"
        private const val VALUE_KEY = "value"
        private const val VERSION_KEY = "version"
        private const val WHEN_CREATED_KEY = "whenCreated"
    }

    /**
     * Resolved once per adapter instance; getDeclaredField throws if this HttpCookie lacks the
     * field, so that case fails construction rather than each read or write.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private val whenCreatedField: Field = HttpCookie::class.java.getDeclaredField("whenCreated").apply {
        isAccessible = true
    }

    override fun read(reader: JsonReader?): HttpCookie? {
        if (reader == null) return null

        reader.beginObject() //begin object
        // Defaults for keys absent from the JSON; an absent name stays empty, which HttpCookie's
        // constructor rejects.
        var name: String = ""
        var value: String = ""
        var domain: String = ""
        var path: String = ""
        var isHttpOnly: Boolean = false
        var isSecure: Boolean = false
        var isToDiscard: Boolean = false
        var version: Int = 0
        var maxAge: Long = 0L
        var whenCreated: Long = 0L

        var nextName: String? = null

        while (reader.hasNext()) {

            // A key is read only when the next token is a name; the remembered key then selects
            // which typed read consumes the value.
            if (reader.peek() == JsonToken.NAME) {
                nextName = reader.nextName()
                reader.peek()
            }


            nextName?.let { nextName ->
                when (nextName) {
                    DOMAIN_KEY -> domain = reader.nextString()
                    HTTP_ONLY_KEY -> isHttpOnly = reader.nextBoolean()
                    MAX_AGE_KEY -> maxAge = reader.nextLong()
                    NAME_KEY -> name = reader.nextString()
                    PATH_KEY -> path = reader.nextString()
                    SECURE_KEY -> isSecure = reader.nextBoolean()
                    TO_DISCARD_KEY -> isToDiscard = reader.nextBoolean()
                    VALUE_KEY -> value = reader.nextString()
                    VERSION_KEY -> version = reader.nextInt()
                    WHEN_CREATED_KEY -> whenCreated = reader.nextLong()
                }
            }
        }

        reader.endObject() //end object

        val cookie = HttpCookie(name, value)
        cookie.domain = domain
        // setHttpOnly exists only from API 24, so on older devices the stored flag is parsed but
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cookie.isHttpOnly = isHttpOnly
        }
        cookie.maxAge = maxAge
        cookie.path = path
        cookie.secure = isSecure
        cookie.discard = isToDiscard
        cookie.version = version
        // Overwrites the creation time the constructor just set with the serialized one.
        whenCreatedField.setLong(cookie, whenCreated)
        return cookie
    }

    override fun write(writer: JsonWriter?, cookie: HttpCookie?) {

    // A null cookie or writer produces no output at all, not a JSON null.
    if (cookie == null) return

    if (writer == null) return

        writer.beginObject() //begin object

        writer.name(DOMAIN_KEY).value(cookie.domain)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            writer.name(HTTP_ONLY_KEY).value(cookie.isHttpOnly)
        }
        writer.name(MAX_AGE_KEY).value(cookie.maxAge)
        writer.name(NAME_KEY).value(cookie.name)
        writer.name(PATH_KEY).value(cookie.path)
        writer.name(SECURE_KEY).value(cookie.secure)
        writer.name(TO_DISCARD_KEY).value(cookie.discard)
        writer.name(VALUE_KEY).value(cookie.value.toString())
        // Written as a double, so version 1 appears as 1.0; JsonReader.nextInt in read accepts
        // that because the value is whole.
        writer.name(VERSION_KEY).value(cookie.version.toDouble())
        writer.name(WHEN_CREATED_KEY).value(whenCreatedField.getLong(cookie))
        writer.endObject() //end object

    }
}
