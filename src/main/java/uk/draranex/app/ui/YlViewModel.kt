/*
 * Holds the state behind a Compose UI that moves between sign-in, a network picker, audio setup
 * and a live radio screen. Server requests go through io(), which runs them on the IO dispatcher,
 * tracks busy and error, and writes results back on the main thread. One RadioClient at a time
 * carries the live link, and its events are applied through onEvent() inside viewModelScope. An
 * audio check can interrupt a connect: the connect is parked in afterSetup and resumes when that
 * mode's "audio_checked" event arrives.
 */
package uk.draranex.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import uk.draranex.app.data.Api
import uk.draranex.app.data.ApiException
import uk.draranex.app.data.ModeAudio
import uk.draranex.app.data.Network
import uk.draranex.app.data.Store
import uk.draranex.app.data.Target
import uk.draranex.app.data.User
import uk.draranex.app.radio.RadioClient

/** Holds the app's UI state: sign-in, the network picker, audio setup and the
 *  radio screen. */
class YlViewModel(app: Application) : AndroidViewModel(app) {
    val store = Store(app)

    /**
     * The first screen depends only on whether a token is stored; init loads data under the same
     * condition.
     */
    var screen by mutableStateOf(if (store.token == null) Screen.SignIn else Screen.Connect)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    // Picker + audio profiles, loaded by refresh() and signIn().
    var user by mutableStateOf<User?>(null)
    var networks by mutableStateOf<List<Network>>(emptyList())
    var audio by mutableStateOf<Map<String, ModeAudio>>(emptyMap())

    // Connection. [connected] stays false until the server's "connected"
    // event; ptt() is ignored until then.
    var connected by mutableStateOf(false)
    var current by mutableStateOf<Network?>(null)
    var echo by mutableStateOf(false)
    var target by mutableStateOf("")
    var tx by mutableStateOf(false)
    var txSeconds by mutableStateOf(0f)
    /**
     * Transmit time-out in seconds; 180 until a "tx_start" event supplies its own "tot".
     */
    var tot by mutableStateOf(180)

    var level by mutableStateOf(Level())
    var gainDb by mutableStateOf(0f)
    var rxSource by mutableStateOf<String?>(null)
    var status by mutableStateOf("")

    /**
     * Newest first, capped at 30 entries by the "rx_start" handler.
     */
    val heard = mutableStateListOf<Heard>()

    // Host typeahead.
    var hostResults by mutableStateOf<List<Target>>(emptyList())
    /**
     * Cancelled by each searchHosts() call, so only the latest query can write hostResults.
     */
    private var hostJob: Job? = null

    // Audio setup. [afterSetup] is the connect that was waiting on an audio
    // check; it runs once that mode has been checked.
    var setupMode by mutableStateOf<String?>(null)
    var overAdvice by mutableStateOf<String?>(null)
    var oversDone by mutableStateOf(0)
    /**
     * A plain field, not Compose state, so the UI does not recompose when it changes.
     */
    var afterSetup: Pair<Network, String>? = null

    /**
     * Created only by newRadio() and cleared only by closeRadio().
     */
    private var radio: RadioClient? = null

    /**
     * Stamps each heard entry with the local time of its "rx_start" event.
     */
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.UK)

    init {
        if (store.token != null) refresh()
    }

    /**
     * Trailing slashes are trimmed, so a stored "server/" gives "server/account" rather than
     * "server//account".
     */
    val accountUrl: String get() = "${store.serverUrl.trimEnd('/')}/account"
    /**
     * Sorted by label; this order picks the default setup mode and the next unchecked mode.
     */
    val liveModes: List<ModeAudio>
        get() = audio.values.sortedBy { it.label }

    /**
     * Reads the URL and token at each call, so requests after sign-in or sign-out use the current
     * values.
     */
    private fun api() = Api(store.serverUrl, store.token)

    // -- network -------------------------------------------------------------

    private fun io(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Runs on the launching (main) thread before the block moves to IO, so the UI sees busy at
        // once.
        busy = true; error = null
        try { withContext(Dispatchers.IO) { block() } }
        catch (e: ApiException) {
            error = e.message
            // The server's "not signed in" message clears the stored token and returns the UI to
            // sign-in.
            if (e.message == "not signed in") signOut() // token died under us
        }
        catch (e: Exception) { error = e.message ?: "Something went wrong" }
        // Reached after success and after either catch, so busy does not stay set after a failed
        // request.
        busy = false
    }

    fun refresh() = io {
        val a = api()
        val me = a.me()
        val list = a.networks()
        // Both requests finished on IO; the state is assigned on Main so that Compose state is
        // written from the main thread.
        withContext(Dispatchers.Main) {
            user = me; networks = list.networks; audio = list.audio
        }
    }

    fun signIn(server: String, email: String, password: String, code: String) = io {
        // Saved before the login call, so the server address persists even if the login fails.
        store.serverUrl = server
        // The login client has no token; the token it returns is stored and used for the network
        // list.
        val (token, me) = Api(store.serverUrl).appLogin(email, password, code)
        store.token = token
        store.email = email.trim()

        val list = Api(store.serverUrl, token).networks()
        withContext(Dispatchers.Main) {
            user = me; networks = list.networks; audio = list.audio
            // If a mode's never been checked, go and check it before showing the
            // picker.
            val needCheck = list.audio.values.sortedBy { it.label }.firstOrNull { !it.checked }
            // Set before openAudioSetup(), which then switches to AudioSetup; the picker stays
            // underneath for later.
            screen = Screen.Connect
            if (needCheck != null) openAudioSetup(needCheck.mode)
        }
    }

    fun signOut() {
        // The link is closed while the token is still stored, then the token is cleared.
        closeRadio(); store.signOut(); user = null; screen = Screen.SignIn
    }

    // -- audio setup ---------------------------------------------------------

    private fun newRadio(): RadioClient? {
        // With no token, callers get null and their ?. calls send nothing.
        val token = store.token ?: return null
        // Closing the old client first keeps at most one live link.
        closeRadio()
        return RadioClient(store.serverUrl, token,
            onEvent = { m -> onEvent(m) },
            onClosed = { reason ->
                // The link dropped: reset the radio state and leave the Radio screen.
                viewModelScope.launch {
                    connected = false; tx = false; rxSource = null
                    // Only the Radio screen is left; an audio-setup screen stays where it is.
                    if (screen == Screen.Radio) { status = reason; screen = Screen.Connect }
                }
            }).also { it.open(); radio = it }
    }

    /** Open audio setup and start a check of [mode], or of the last or first
     *  live mode when none is given. */
    fun openAudioSetup(mode: String? = null) {
        closeRadio()
        // Falls back from the given mode to the previous setup mode, then to the first live mode
        // by label; if all three are null, no check starts.
        setupMode = mode ?: setupMode ?: liveModes.firstOrNull()?.mode
        overAdvice = null; oversDone = 0; level = Level()
        screen = Screen.AudioSetup
        setupMode?.let { startCheck(it) }
    }

    fun startCheck(mode: String) {
        setupMode = mode; overAdvice = null; oversDone = 0; level = Level()
        // Starts from the saved profile gain, or 0 dB for a mode with no profile.
        gainDb = audio[mode]?.gainDb ?: 0f
        status = "Starting audio check…"
        newRadio()?.audioCheck(mode)
    }

    /**
     * Confirms the check on the current link; the result comes back as an "audio_checked" event.
     */
    fun audioGood() { radio?.audioOk() }

    fun leaveAudioSetup() {
        // Reloads profiles from the server so the picker shows the saved check.
        closeRadio(); refresh(); screen = Screen.Connect
    }

    // -- connecting ----------------------------------------------------------

    fun searchHosts(mode: String, query: String) {
        hostJob?.cancel()
        hostJob = viewModelScope.launch {
            // Each keystroke cancels the pending job, so a query is sent only after 300 ms without
            // typing.
            delay(300) // debounce typing
            // Any failure shows an empty list instead of setting error.
            hostResults = runCatching { withContext(Dispatchers.IO) { api().hosts(mode, query) } }
                .getOrDefault(emptyList())
        }
    }

    fun connect(net: Network, tgt: String) {
        // A network with something missing can only be used with echo on; an
        // unchecked profile goes through audio setup first.
        if (net.missing != null && audio[net.mode]?.echo != true) {
            error = "Add ${net.missing} on the website first"; return
        }
        val profile = audio[net.mode]
        // An unchecked, non-echo profile parks this connect and opens setup for its mode.
        if (profile != null && !profile.checked && !profile.echo) {
            afterSetup = net to tgt
            openAudioSetup(net.mode)
            return
        }

        store.lastNetworkId = net.id
        store.setLastTarget(net.id, tgt)
        current = net; target = tgt; error = null
        status = "Connecting…"
        level = Level()
        // The screen switches at once; connected stays false, and ptt() is ignored, until the
        // "connected" event.
        newRadio()?.connect(net.id, tgt)
        screen = Screen.Radio
    }

    private fun onEvent(msg: JSONObject) = viewModelScope.launch {
        when (msg.optString("type")) {
            "connected" -> {
                // The server's target, echo flag and gain replace the local values.
                connected = true
                target = msg.optString("target")
                echo = msg.optBoolean("echo")
                gainDb = msg.optDouble("gain_db", 0.0).toFloat()
                status = when {
                    msg.optBoolean("audio_check") -> "Hold to talk, then listen back"
                    echo -> "Echo test: you will hear yourself back"
                    else -> "Connected"
                }
            }
            "disconnected" -> {
                status = msg.optString("reason")
                // A disconnect only leaves the Radio screen; other screens keep their state.
                if (screen == Screen.Radio) closeAndBack()
            }
            "error" -> {
                error = msg.optString("text")
                // A setup problem sends you back to setup.
                if (msg.optString("code") == "audio_setup") openAudioSetup(msg.optString("mode"))
                else if (!connected && screen == Screen.Radio) closeAndBack()
            }
            "info" -> if (screen == Screen.Radio) status = msg.optString("text")
            "tuned" -> {
                target = msg.optString("target")
                // Remembers the tuned target for the current network.
                current?.let { store.setLastTarget(it.id, target) }
                status = "Now on $target"
            }
            "rx_start" -> {
                val src = msg.optString("source", "?")
                rxSource = src
                // An update rewrites the newest entry's source instead of adding one.
                if (msg.optBoolean("update") && heard.isNotEmpty())
                    heard[0] = heard[0].copy(source = src)
                else if (screen == Screen.Radio) {
                    heard.add(0, Heard(clock.format(Date()), src, msg.optString("target", target)))
                    // Drops the oldest entry once a 31st is added.
                    if (heard.size > 30) heard.removeAt(heard.size - 1)
                }
            }
            "rx_end" -> rxSource = null

            "tx_start" -> { tx = true; txSeconds = 0f; tot = msg.optInt("tot", 180) }
            "tx_denied" -> { tx = false; status = "Channel busy" }
            "tx_end" -> { tx = false; level = Level() }
            "tx_timeout" -> { tx = false; status = "Transmit time-out" }
            "tx_level" -> {
                level = Level(
                    rmsDb = msg.optDouble("rms_db").toFloat(),
                    peakDb = msg.optDouble("peak_db").toFloat(),
                    zone = msg.optString("zone"),
                    clipped = msg.optBoolean("clipped"),
                )
                // Keeps the current count when the event has no "tx_seconds".
                txSeconds = msg.optDouble("tx_seconds", txSeconds.toDouble()).toFloat()
            }
            "over_summary" -> {
                // Counts each finished over in the current check; startCheck() resets the count.
                overAdvice = msg.optString("advice"); oversDone++
            }
            "audio_checked" -> {
                val mode = msg.optString("mode")
                // Keep the gain the check was done with.
                val was = audio[mode]
                // Records the check locally with the gain in use now; an unknown mode gets a
                // profile whose label is its upper-cased name, such as "abc" labelled "ABC".
                audio = audio + (mode to (was?.copy(checked = true, gainDb = gainDb)
                    ?: ModeAudio(mode, mode.uppercase(Locale.ROOT), gainDb, checked = true, echo = false)))
                status = "Saved. ${audio[mode]?.label ?: mode} audio is set up on this phone."

                // The connect this check was in the way of now runs by itself…
                val after = afterSetup
                // The parked connect resumes only for the mode just checked; connect() now sees a
                // checked profile and goes ahead.
                if (after != null && after.first.mode == mode) {
                    afterSetup = null
                    connect(after.first, after.second)
                } else {
                    // …otherwise check the next live mode which hasn't been checked.
                    liveModes.firstOrNull { !it.checked }?.let { startCheck(it.mode) }
                }
            }

            "gain" -> { gainDb = msg.optDouble("gain_db", 0.0).toFloat() }
        }
    }

    /**
     * Returns to the picker after closing the link.
     */
    private fun closeAndBack() { closeRadio(); screen = Screen.Connect }

    // -- transmit ------------------------------------------------------------

    fun ptt(on: Boolean) {
        if (!connected) return
        radio?.ptt(on)
        // The button shows released at once; tx is not set when pressed, and waits for "tx_start".
        if (!on) tx = false // immediate; the server's tx_end confirms
    }

    /** Move the slider without asking the server every pixel. */
    fun previewGain(db: Float) { gainDb = db }

    /**
     * Sends the gain last set by previewGain().
     */
    fun commitGain() { radio?.setGain(gainDb) }

    /**
     * Blank input is ignored; otherwise the trimmed target is sent, and the reply arrives as
     * "tuned".
     */
    fun tune(newTarget: String) { if (newTarget.isNotBlank()) radio?.tune(newTarget.trim()) }

    /**
     * The disconnect request goes out before the client is closed, and the status is set after
     * closeAndBack().
     */
    fun disconnect() { radio?.disconnect(); closeAndBack(); status = "Disconnected"; refresh() }

    private fun closeRadio() {
        // Clears every value that only means something while a link is open.
        radio?.close(); radio = null; connected = false; tx = false; rxSource = null
    }

    /**
     * Closes any open link when the ViewModel is discarded.
     */
    override fun onCleared() { closeRadio() }
}
