/*
 * Runs one blocking HTTP request on the IO dispatcher with a shared client and returns the body as
 * JSON. A non-null form makes it a URL-encoded POST; otherwise it stays a GET.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Shared by every call; connecting gives up after 10 seconds.
 */
private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

/**
 * Satu permintaan HTTP di luar thread UI: POST formulir bila [form] diberikan, selain itu GET.
 * Jawaban selain 2xx melempar Exception berisi pesan server.
 */
suspend fun mintaJson(url: String, form: Map<String, String>? = null, header: Map<String, String> = emptyMap()): JSONObject =
    withContext(Dispatchers.IO) {
        val b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
        header.forEach { (k, v) -> b.header(k, v) }
        if (form != null) {
            val isi = form.entries.joinToString("&") {
                URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8)
            }
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(isi))
        }
        val jawab = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        // A body that is not a JSON object becomes an empty one, so the status check still runs,
        // and a 2xx reply with such a body returns an empty object.
        val json = runCatching { JSONObject(jawab.body()) }.getOrElse { JSONObject() }
        if (jawab.statusCode() !in 200..299) {
            // For example, a 401 with no pesan field throws "Server menjawab 401".
            throw Exception(json.optString("pesan").ifBlank { "Server menjawab ${jawab.statusCode()}" })
        }
        json
    }
