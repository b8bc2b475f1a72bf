/*
 * Wraps a JSON-over-HTTP API with one shared OkHttp client. Every public method goes through call,
 * which joins the base URL and path, adds a bearer token when one was given, runs the request
 * synchronously and parses the reply into a JSONObject. The public methods then map fields of that
 * object into User, Network, Target and ModeAudio values. Because execute() blocks, the calling
 * thread waits for each reply, up to the connect and read timeouts.
 */
package uk.draranex.app.data

import android.os.Build
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client for the server's JSON HTTP API. */
class Api(private val baseUrl: String, private val token: String? = null) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val json = "application/json".toMediaType()

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(baseUrl.trimEnd('/') + path)
        token?.let { req.header("Authorization", "Bearer $it") }
        // GET calls pass no body, so this stays null, which OkHttp requires for GET.
        req.method(method, body?.toString()?.toRequestBody(json))
        http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching covers error bodies that are not JSON, such as an HTML proxy page.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                // A blank or absent detail falls back to the status, e.g. "Server error 502".
                throw ApiException(detail?.takeIf { it.isNotBlank() } ?: "Server error ${resp.code}")
            }
            // An empty success body becomes an empty object, so the getters that follow throw
            // JSONException rather than ApiException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /** Returns (token, user). Throws ApiException with the server's detail on failure. */
    fun appLogin(email: String, password: String, code: String): Pair<String, User> {
        val r = call("POST", "/api/app-login", JSONObject()
            .put("email", email.trim()).put("password", password).put("code", code.trim())
            .put("device", Build.MANUFACTURER + " " + Build.MODEL))
        return r.getString("token") to User.from(r.getJSONObject("user"))
    }

    fun me(): User = User.from(call("GET", "/api/me"))

    fun networks(): NetworkList {
        val r = call("GET", "/api/networks")
        val arr = r.getJSONArray("networks")
        val nets = (0 until arr.length()).map { i ->
            val n = arr.getJSONObject(i)
            val t = n.optJSONArray("targets")
            Network(
                id = n.getInt("id"),
                mode = n.getString("mode"),
                modeLabel = n.getString("mode_label"),
                label = n.getString("label"),
                defaultTarget = n.optString("default_target", ""),
                missing = if (n.isNull("missing")) null else n.getString("missing"),
                targets = if (t == null) emptyList() else (0 until t.length()).map { j ->
                    val o = t.getJSONObject(j)
                    Target(o.getString("target"), o.getString("name"))
                },
                hosts = n.optBoolean("hosts", false),
            )
        }
        // A reply without "audio" yields an empty map, keyed by mode name.
        val a = r.optJSONObject("audio") ?: JSONObject()
        val audio = a.keys().asSequence().associateWith { m ->
            val o = a.getJSONObject(m)
            ModeAudio(m, o.getString("label"), o.optDouble("gain_db", 0.0).toFloat(),
                o.optBoolean("checked"), o.optBoolean("echo"))
        }
        return NetworkList(nets, audio)
    }

    fun hosts(mode: String, query: String): List<Target> {
        // Only the query is URL-encoded; mode is inserted into the path as given.
        val q = URLEncoder.encode(query, "UTF-8")
        val arr = call("GET", "/api/hosts/$mode?q=$q").getJSONArray("hosts")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val desc = o.optString("desc", "")
            Target(o.getString("id"),
                o.getString("name") + if (desc.isNotBlank() && desc != o.getString("name")) " · $desc" else "")
        }
    }
}
