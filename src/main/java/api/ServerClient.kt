/*
 * Fetches JSON from a Lanreza server over HTTP(S) and turns every failure into an
 * HttpStatusException whose message can be shown to the user. getJson hands a parsing callback to
 * request. request checks the path, builds the connection and sends the request, and it maps bad
 * statuses through errorMessage and network exceptions to fixed texts. Bodies are read through a
 * size-capped readText. Status 0 marks failures that have no HTTP status.
 */
package api

import app.lanreza.HttpStatusException
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * HTTP(S)/JSON client for a Lanreza server. Sends the session cookie, if any,
 * with every request and turns failures into [HttpStatusException]s with a
 * message for the user.
 */
class ServerClient(
    private val serverUrl: String,
    private val cookie: String?,
) {

    /** Perform a GET and parse the JSON body. Throws [HttpStatusException]. */
    fun getJson(path: String): JSONObject = request(path, null, emptyMap()) { connection ->
        val body = connection.inputStream.use { it.readText() }
        // A body that reads fully but is not valid JSON becomes a status-0 error instead of
        // leaking a JSONException.
        try {
            JSONObject(body)
        } catch (e: JSONException) {
            throw HttpStatusException(0, "The server's answer can't be read.")
        }
    }

    /** Sends a GET, or a POST when [body] is given, and hands a 2xx response to [parse]. */
    fun <T> request(
        path: String,
        body: JSONObject?,
        headers: Map<String, String>,
        parse: (HttpURLConnection) -> T,
    ): T {
        // Only paths on this server: absolute, not protocol-relative, no whitespace or control characters.
        if (!path.startsWith("/") || path.startsWith("//") ||
            path.any { it.isWhitespace() || Character.isISOControl(it) }
        ) {
            // For example, "/api/movies" passes, but "api/movies", "//other.host/x" and "/a b" are
            // rejected before any connection is opened.
            throw HttpStatusException(0, "The server gave an address that isn't on it.")
        }
        // The path is appended directly to serverUrl, so the check above keeps the host fixed to
        // serverUrl's.
        val url = URL(serverUrl + path)
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = CONNECT_MS
            connection.readTimeout = READ_MS
            // Redirects are not followed, so a 3xx reaches the status check and errorMessage
            // reports it as a login problem.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            // A null or empty cookie sends no Cookie header at all.
            if (!cookie.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", cookie)
            }
            // These are set after Accept and Cookie, so a header with the same name replaces those
            // values.
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            // Only a non-null body switches the method to POST. Otherwise the default GET is used.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request, and any network failure surfaces here as an
            // IOException caught below.
            val status = connection.responseCode
            if (status !in 200..299) {
                throw HttpStatusException(status, errorMessage(status, connection))
            }
            parse(connection)
        } catch (e: HttpStatusException) {
            throw e
        } catch (e: SSLException) {
            throw HttpStatusException(0, "The server's HTTPS certificate isn't trusted by this device.")
        } catch (e: UnknownHostException) {
            throw HttpStatusException(0, "Can't reach your Lanreza server.")
        } catch (e: SocketTimeoutException) {
            throw HttpStatusException(0, "Your Lanreza server isn't answering.")
        } catch (e: IOException) {
            val detail = e.message ?: e.javaClass.simpleName
            throw HttpStatusException(0, "Can't reach your Lanreza server ($detail).")
        } finally {
            // The connection is closed after parse returns, so parse must finish reading the body
            // inside the callback.
            connection.disconnect()
        }
    }

    companion object {
        private const val CONNECT_MS = 15_000
        private const val READ_MS = 15_000
        /**
         * 8 MiB, which is 8,388,608 bytes, is the most readText accepts from one body.
         */
        private const val MAX_BODY_BYTES = 8 * 1024 * 1024

        /** A 401 or a redirect is reported as not being logged in. */
        private fun errorMessage(status: Int, connection: HttpURLConnection): String {
            if (status == 401 || status in 300..399) {
                return "You aren't logged in. Open Lanreza, log in, and try again."
            }
            // For example, a 500 with body {"error":"Disk full"} yields "Disk full". A missing,
            // blank or unreadable error body falls back to "The server answered with an error
            // (HTTP 500)."
            val serverMessage = try {
                connection.errorStream?.use { it.readText() }?.let {
                    val json = try {
                        JSONObject(it)
                    } catch (e: JSONException) {
                        throw HttpStatusException(0, "The server's answer can't be read.")
                    }
                    json.optString("error")
                }
            } catch (e: IOException) {
                null
            }
            return serverMessage?.takeIf { it.isNotBlank() }
                ?: "The server answered with an error (HTTP $status)."
        }

        /**
         * Reads the stream in 16 KiB chunks. After 512 full chunks the total is exactly 8,388,608
         * and still allowed, and the 513th chunk pushes it over the cap and throws.
         */
        @JvmStatic @JvmName("readBody")
        fun InputStream.readText(): String {
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val read = read(chunk)
                if (read < 0) break
                total += read
                if (total > MAX_BODY_BYTES) {
                    throw HttpStatusException(0, "The server's answer is too large.")
                }
                buffer.write(chunk, 0, read)
            }
            // Decoding happens once at the end, so multi-byte UTF-8 characters split across chunks
            // are still decoded correctly.
            return buffer.toString("UTF-8")
        }
    }
}
