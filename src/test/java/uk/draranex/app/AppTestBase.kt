/*
 * Shared harness for the UI tests. Each test starts its own RadioServer from the loaded data,
 * optionally edited first, may store a session token, then launches MainActivity and drives it by
 * visible text. setUp installs the keystore provider before anything launches, and stop closes the
 * activity before shutting down the server. Edits to the data go to the same JSONObject the server
 * answers from, so they take effect at once.
 */
package uk.draranex.app

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.draranex.app.data.Api
import uk.draranex.app.data.Store
import uk.draranex.app.stubs.AndroidKeyStore
import uk.draranex.app.stubs.RadioServer

/** Runs MainActivity under Robolectric against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTestBase {
    /**
     * An empty rule starts no activity itself, so each test decides when MainActivity launches,
     * after the server and token are ready.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: RadioServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() {
        AndroidKeyStore.install()
        // Lifecycle keeps its first Application in a static factory; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() {
        scenario?.close()
        // Checked because a test may end without ever calling startServer.
        if (::server.isInitialized) server.stop()
    }

    /**
     * edit runs on the loaded data before start, so a test can change accounts, profiles or the
     * time-out for that run alone.
     */
    fun startServer(edit: JSONObject.() -> Unit = {}) {
        server = RadioServer(RadioServer.load().apply(edit)).start()
    }

    /**
     * Throws NoSuchElementException when no account has the email.
     */
    fun account(email: String, data: JSONObject = server.data): JSONObject = data.getJSONArray("accounts").let { a ->
        (0 until a.length()).map(a::getJSONObject).first { it.getString("email") == email }
    }

    fun profile(data: JSONObject, mode: String): JSONObject = account(ALICE, data).getJSONObject("audio").getJSONObject(mode)

    val connectButton get() = compose.onNode(hasText("Connect") and hasClickAction())

    /**
     * Signs in through the app's Api with the password and code read from the server's data,
     * keeping the first value of the returned pair.
     */
    fun token(email: String) = account(email).let { acc ->
        Api(server.url).appLogin(email, acc.getString("password"), acc.getString("code")).first
    }

    /** Stores a session token as an earlier sign-in would have. */
    fun storeToken(email: String = ALICE) {
        Store(app).apply { serverUrl = server.url; token = token(email) }
    }

    fun fillSignIn(email: String, password: String, code: String) {
        compose.onNodeWithText("Server URL").performTextReplacement(server.url)
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("App code").performTextReplacement(code)
    }

    /** Starts the app with a stored token and waits for the networks on Connect. */
    fun openConnect(email: String = ALICE) {
        storeToken(email); launch()
        waitFor("Refresh")
        // Refresh can show while the networks are still loading, so this also waits for the
        // loading text to go.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Loading networks…").fetchSemanticsNodes().isEmpty() }
    }

    /** Connects to the first DMR network's default target and waits for the Radio screen. */
    fun connectDmr() {
        openConnect()
        connectButton.performClick()
        waitFor("STANDING BY")
    }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun waitFor(text: String, substring: Boolean = false) = try { compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    companion object {
        const val ALICE = "m0abc@example.org"
        const val BOB = "g4xyz@example.org"
    }
}
