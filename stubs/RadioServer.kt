// Stand-in for the radio network's server (the real one commands radio gateways and is not rebuilt).
// It speaks ../shared/PROTOCOL.md on OkHttp's MockWebServer at 127.0.0.1: the JSON API, and the /ws
// WebSocket with its audio. Accounts, networks, hosts, audio profiles and the transmit time-out come
// from server.json beside this file, or from the caller; every answer is computed from them.
package uk.draranex.app.stubs

import java.net.InetAddress
import java.util.UUID
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class RadioServer(val data: JSONObject = load()) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }
    private val tokens = mutableMapOf<String, JSONObject>()
    private val sessions = mutableListOf<Session>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start() = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }
    fun stop() = server.shutdown()

    private fun accounts() = data.getJSONArray("accounts").let { a -> (0 until a.length()).map(a::getJSONObject) }
    private fun networks() = data.getJSONArray("networks").let { a -> (0 until a.length()).map(a::getJSONObject) }
    private fun accountNetworks(acc: JSONObject): List<JSONObject> {
        val ids = acc.getJSONArray("networks").let { a -> (0 until a.length()).map(a::getInt) }
        return networks().filter { it.getInt("id") in ids }
    }

    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun fail(code: Int, detail: String) = json(JSONObject().put("detail", detail), code)

    private fun user(acc: JSONObject) = JSONObject().put("callsign", acc.getString("callsign"))
        .put("name", acc.getString("name")).put("email", acc.getString("email"))
        .put("approved", acc.getBoolean("approved")).put("blocked", acc.getBoolean("blocked"))

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (request.method == "POST" && path == "/api/app-login") {
            val body = JSONObject(request.body.readUtf8())
            val acc = accounts().firstOrNull { it.getString("email").equals(body.optString("email"), true) }
            if (acc == null || acc.getString("password") != body.optString("password"))
                return fail(401, "Wrong email or password")
            if (acc.getString("code") != body.optString("code").uppercase())
                return fail(401, "Wrong app code")
            val token = UUID.randomUUID().toString()
            tokens[token] = acc
            return json(JSONObject().put("token", token).put("user", user(acc)))
        }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val acc = tokens[bearer ?: url.queryParameter("token")] ?: return fail(401, "not signed in")
        when {
            path == "/ws" -> MockResponse().withWebSocketUpgrade(Session(acc))
            path == "/api/me" -> json(user(acc))
            path == "/api/networks" -> json(JSONObject()
                .put("networks", JSONArray(accountNetworks(acc)))
                .put("audio", acc.getJSONObject("audio")))
            path.startsWith("/api/hosts/") -> {
                val q = url.queryParameter("q").orEmpty()
                val all = data.getJSONObject("hosts").optJSONArray(path.removePrefix("/api/hosts/")) ?: JSONArray()
                val hits = (0 until all.length()).map(all::getJSONObject).filter { h ->
                    listOf("id", "name", "desc").any { h.optString(it).contains(q, ignoreCase = true) }
                }
                json(JSONObject().put("hosts", JSONArray(hits)))
            }
            else -> fail(404, "Not found")
        }
    }

    /** One app's WebSocket: its network and target, or the mode it is checking, and its over. */
    private inner class Session(val acc: JSONObject) : WebSocketListener() {
        lateinit var ws: WebSocket
        var network: JSONObject? = null
        var target = ""
        var checkMode: String? = null
        var echo = false
        var gainDb = 0.0
        var tx = false
        var over = mutableListOf<ByteArray>()
        var overSquares = 0.0
        var heardBy = listOf<Session>()

        val mode get() = checkMode ?: network?.getString("mode")
        val callsign: String get() = acc.getString("callsign")

        fun send(type: String, vararg kv: Pair<String, Any>) {
            ws.send(JSONObject().put("type", type).also { o -> kv.forEach { o.put(it.first, it.second) } }.toString())
        }

        fun others() = sessions.filter {
            it !== this && it.checkMode == null && network != null &&
                it.network?.getInt("id") == network?.getInt("id") && it.target == target
        }

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            ws = webSocket
            synchronized(this@RadioServer) { sessions += this }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@RadioServer) { endOver(); sessions -= this }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            synchronized(this@RadioServer) { endOver(); sessions -= this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@RadioServer) {
            val m = JSONObject(text)
            when (m.optString("type")) {
                "connect" -> connect(m.optInt("network_id"), m.optString("target"))
                "audio_check" -> {
                    val p = acc.getJSONObject("audio").optJSONObject(m.optString("mode"))
                        ?: return send("error", "text" to "No audio profile for ${m.optString("mode")}")
                    checkMode = m.optString("mode"); network = null; echo = false
                    gainDb = p.optDouble("gain_db", 0.0)
                    send("connected", "target" to "", "echo" to false, "gain_db" to gainDb, "audio_check" to true)
                }
                "ptt" -> if (m.optBoolean("on")) keyUp() else endOver()
                "set_gain" -> {
                    gainDb = m.optDouble("gain_db", 0.0)
                    mode?.let { acc.getJSONObject("audio").optJSONObject(it)?.put("gain_db", gainDb) }
                    send("gain", "gain_db" to gainDb)
                }
                "audio_ok" -> checkMode?.let { cm ->
                    acc.getJSONObject("audio").getJSONObject(cm).put("checked", true).put("gain_db", gainDb)
                    send("audio_checked", "mode" to cm)
                }
                "tune" -> {
                    endOver(); target = m.optString("target")
                    send("tuned", "target" to target)
                }
                "disconnect" -> {
                    endOver(); network = null; checkMode = null
                    send("disconnected", "reason" to "Disconnected")
                }
            }
        }

        fun connect(id: Int, tgt: String) {
            val net = accountNetworks(acc).firstOrNull { it.getInt("id") == id }
                ?: return send("error", "text" to "Unknown network")
            val p = acc.getJSONObject("audio").optJSONObject(net.getString("mode"))
            val isEcho = p?.optBoolean("echo") == true
            when {
                acc.getBoolean("blocked") -> send("error", "text" to "Your account is blocked")
                !net.isNull("missing") && !isEcho -> send("error", "text" to "Add ${net.getString("missing")} on the website first")
                p != null && !p.optBoolean("checked") && !isEcho -> send("error",
                    "text" to "Set up ${p.getString("label")} audio first", "code" to "audio_setup", "mode" to net.getString("mode"))
                else -> {
                    network = net; target = tgt; checkMode = null; echo = isEcho
                    gainDb = p?.optDouble("gain_db", 0.0) ?: 0.0
                    send("connected", "target" to tgt, "echo" to echo, "gain_db" to gainDb, "audio_check" to false)
                }
            }
        }

        fun keyUp() {
            if (others().any { it.tx }) return send("tx_denied")
            tx = true; over = mutableListOf(); overSquares = 0.0; heardBy = emptyList()
            send("tx_start", "tot" to data.getInt("tot"))
        }

        /** A 20 ms uplink frame: the session's gain applied, measured, and relayed. */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(this@RadioServer) {
            if (!tx) return@synchronized
            val pcm = bytes.toByteArray()
            val factor = 10.0.pow(gainDb / 20)
            var sum = 0.0; var peak = 0; var clipped = false
            for (i in 0 until pcm.size / 2) {
                val raw = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
                var s = (raw * factor).roundToInt()
                if (s > 32767 || s < -32768) { clipped = true; s = s.coerceIn(-32768, 32767) }
                pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
                sum += s.toDouble() * s; peak = maxOf(peak, abs(s))
            }
            over.add(pcm); overSquares += sum
            val rms = dbfs(sqrt(sum / (pcm.size / 2)))
            send("tx_level", "rms_db" to rms, "peak_db" to dbfs(peak.toDouble()), "zone" to zone(rms),
                "clipped" to clipped, "tx_seconds" to over.size * 0.02)
            if (checkMode == null && !echo) {
                if (heardBy.isEmpty()) {
                    heardBy = others()
                    heardBy.forEach { it.send("rx_start", "source" to callsign, "target" to target) }
                }
                heardBy.forEach { it.ws.send(pcm.toByteString()) }
            }
            if (over.size * 0.02 >= data.getInt("tot")) { send("tx_timeout"); endOver(played = false) }
        }

        /** Ends a transmission; in a check or on echo the over is judged and played back. */
        fun endOver(played: Boolean = true) {
            if (!tx) return
            tx = false
            heardBy.forEach { it.send("rx_end") }
            heardBy = emptyList()
            if (played) send("tx_end")
            if ((checkMode != null || echo) && over.isNotEmpty()) {
                val rms = dbfs(sqrt(overSquares / over.sumOf { it.size / 2 }))
                send("over_summary", "advice" to when (zone(rms)) {
                    "quiet" -> "Too quiet: speak up or raise the mic gain"
                    "loud" -> "Too loud: lower the mic gain"
                    else -> "Good level: this gain is right"
                })
                send("rx_start", "source" to callsign, "target" to target)
                over.forEach { ws.send(it.toByteString()) }
                send("rx_end")
            }
        }
    }

    companion object {
        fun load() = JSONObject(RadioServer::class.java.getResource("/server.json")!!.readText())
        fun dbfs(v: Double) = if (v < 1) -90.0 else 20 * log10(v / 32768)
        fun zone(rmsDb: Double) = when { rmsDb < -30 -> "quiet"; rmsDb > -10 -> "loud"; else -> "good" }
    }
}
