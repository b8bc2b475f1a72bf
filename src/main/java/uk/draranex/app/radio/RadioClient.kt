package uk.draranex.app.radio

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Holds the live WebSocket to the site: plays downlink audio, and sends uplink
 * audio while transmitting. The mic is only captured while the key is held.
 */
class RadioClient(
    baseUrl: String,
    token: String,
    private val onEvent: (JSONObject) -> Unit,
    private val onClosed: (String) -> Unit,
) {
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private val url = baseUrl.trimEnd('/').replaceFirst("http", "ws") + "/ws?token=" + URLEncoder.encode(token, "UTF-8")

    private var ws: WebSocket? = null
    private var speaker: Speaker? = null
    private val mic = MicRecorder { frame -> ws?.send(frame.toByteString()) }

    @Volatile var transmitting = false
        private set

    /** Set by close(), so that the end of a socket closed on purpose is not reported as a drop. */
    @Volatile private var closed = false

    fun open() {
        speaker = Speaker()
        val request = Request.Builder().url(url).build()
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (msg.optString("type")) {
                    "tx_denied", "tx_timeout", "tx_end", "disconnected" -> stopMic()
                    else -> {}
                }
                onEvent(msg)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!transmitting) speaker?.write(bytes.toByteArray())
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (closed) return
                stopMic(); this@RadioClient.onClosed(reason.ifBlank { "Connection closed" })
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closed) return
                stopMic(); this@RadioClient.onClosed(t.message ?: "Connection failed")
            }
        })
    }

    private fun send(o: JSONObject) = ws?.send(o.toString())

    fun connect(networkId: Int, target: String) {
        send(JSONObject().put("type", "connect").put("network_id", networkId).put("target", target))
    }

    /** Key / unkey PTT. */
    fun ptt(on: Boolean) {
        if (on == transmitting) return
        if (on) {
            // Optimistic start: flush pending audio and capture immediately so the
            // first word goes out with no keying lag. If the server denies the key
            // we stop the recorder again (see onMessage above).
            transmitting = true
            speaker?.flush()
            send(JSONObject().put("type", "ptt").put("on", true))
            mic.start()
        } else {
            stopMic()
            send(JSONObject().put("type", "ptt").put("on", false))
        }
    }

    private fun stopMic() {
        if (transmitting) { transmitting = false; mic.stop() }
    }

    fun audioCheck(mode: String) = send(JSONObject().put("type", "audio_check").put("mode", mode))
    fun setGain(db: Float) = send(JSONObject().put("type", "set_gain").put("gain_db", db))
    fun audioOk() = send(JSONObject().put("type", "audio_ok"))
    fun tune(target: String) = send(JSONObject().put("type", "tune").put("target", target))
    fun disconnect() = send(JSONObject().put("type", "disconnect"))

    fun close() {
        closed = true
        stopMic()
        ws?.close(1000, "")
        ws = null
        speaker?.release()
        speaker = null
    }
}
