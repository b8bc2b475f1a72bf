/*
 * Drives recording and playback through the whole app, with RadioServer as the far end. Before
 * each test a mic source and a playback listener are installed. Every AudioRecord read then yields
 * paced tone samples, and every AudioTrack write adds to played. The server measures each uplink
 * frame at the profile's gain and sends back the level, timer and advice that the screens show, so
 * amplitude decides which advice text a test can wait for.
 */
package uk.draranex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import uk.draranex.app.radio.AudioSpec
import uk.draranex.app.radio.RadioClient

/** The mic is Robolectric's AudioRecord fed a 400 Hz tone at [amplitude], in real time; the speaker is its AudioTrack. */
class AudioTest : AppTestBase() {
    /**
     * At 0 dB gain a sine with a 3000 peak has an RMS of 3000/√2 ≈ 2121, about -23.8 dBFS, inside
     * the server's good zone of -30 to -10 dBFS. A peak of 200 gives about -47.3 dBFS, which
     * counts as quiet.
     */
    private var amplitude = 3000
    private val played = AtomicInteger()

    @Before fun micAndSpeaker() {
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeps 20 ms for each frame's worth of bytes requested, so frames reach the
                // server in real time and its timer, which counts 0.02 s per frame, keeps pace
                // with the clock.
                Thread.sleep(20L * size / AudioSpec.FRAME_BYTES)
                for (i in 0 until size / 2) {
                    // n keeps counting across reads, so the tone continues without a jump between
                    // buffers; each 16-bit sample is written low byte first, the order in which
                    // the server reads it.
                    val s = (amplitude * sin(2 * PI * 400 * n++ / AudioSpec.SAMPLE_RATE)).toInt()
                    data[offset + 2 * i] = s.toByte(); data[offset + 2 * i + 1] = (s shr 8).toByte()
                }
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.addAndGet(bytes.size) }
    }

    /**
     * Only a press is sent, with no lift, so the app keeps transmitting until release sends the
     * up.
     */
    private fun hold() = compose.onNodeWithText("HOLD\nTO TALK").performTouchInput { down(center) }
    private fun release() = compose.onNode(hasText("RELEASE\nTO LISTEN") or hasText("HOLD\nTO TALK"))
        .performTouchInput { up() }

    /** A second station: another account's session through the app's own RadioClient. */
    private fun bob() = RadioClient(server.url, token(BOB), {}, {}).apply { open(); connect(1, "91") }

    @Test fun setupFromConnectSavesThenConnects() {
        startServer { profile(this, "dmr").put("checked", false) }
        grantMic(); openConnect()
        compose.onNode(hasText("Set up audio") and hasClickAction()).performClick()
        waitFor("Hold to talk, then listen back")
        hold(); waitFor("Good level"); waitFor("On air 1 s", substring = true); release()
        waitFor("Good level: this gain is right")
        // In a check the server plays the whole over back after release, so bytes reaching
        // AudioTrack show that the listen-back happened.
        compose.waitUntil(10_000) { played.get() > 0 }
        compose.onNodeWithText("Sounds good, save for DMR").performClick()
        waitFor("TG 91 Worldwide")
        waitFor("STANDING BY")
        assertTrue(profile(server.data, "dmr").getBoolean("checked"))
    }

    @Test fun setupAfterSignInMovesToNextModeThenDone() {
        // A quiet tone is used so that the test shows saving still moves on to the next unchecked
        // mode after poor advice.
        amplitude = 200
        startServer {
            profile(this, "dmr").put("checked", false)
            profile(this, "ysf").put("checked", false)
        }
        grantMic(); launch()
        fillSignIn(ALICE, "radio-pass", "ABCD2345")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Hold to talk, then listen back")
        hold(); waitFor("Too quiet"); release()
        waitFor("Too quiet: speak up or raise the mic gain")
        compose.onNodeWithText("Sounds good, save for DMR").performClick()
        waitFor("Sounds good, save for YSF")
        waitFor("DMR ✓")
        compose.onNodeWithText("Done setting up").performClick()
        waitFor("Refresh")
    }

    @Test fun transmitShowsLevelAndTimerThenEnds() {
        grantMic(); startServer(); connectDmr()
        hold()
        waitFor(" TX ")
        waitFor("Good level")
        waitFor("On air 1 s · 179 s left")
        release()
        waitFor("STANDING BY")
        compose.onNodeWithText(" TX ").assertDoesNotExist()
    }

    @Test fun busyChannelAndTimeOut() {
        // With a tot of 2 the server ends an over once 100 frames (2 ÷ 0.02 s) have arrived.
        grantMic(); startServer { put("tot", 2) }; connectDmr()
        val other = bob()
        other.ptt(true)
        waitFor("G4XYZ")
        // While the other station holds the same network and target, the server answers the key-up
        // with tx_denied.
        hold(); waitFor("Channel busy", substring = true); release()
        other.close()
        waitFor("STANDING BY")
        hold(); waitFor("Transmit time-out", substring = true)
    }

    @Test fun receiveShowsTalkerAndPlaysAudio() {
        grantMic(); startServer(); connectDmr()
        val other = bob()
        other.ptt(true)
        waitFor("G4XYZ")
        compose.waitUntil(10_000) { played.get() > 0 }
        waitFor("G4XYZ  TG 91", substring = true)
        other.ptt(false)
        waitFor("STANDING BY")
        other.close()
    }

    @Test fun gainSnapsToHalfDbAndIsSaved() {
        grantMic(); startServer(); connectDmr()
        compose.onNodeWithText("Mic gain +0.0 dB").performClick()
        compose.onNodeWithText("Mic gain (saved for this mode on this phone): +0.0 dB").assertExists()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6.7f) }
        waitFor("Mic gain (saved for this mode on this phone): +6.5 dB")
        compose.waitUntil(10_000) { profile(server.data, "dmr").getDouble("gain_db") == 6.5 }
    }

    @Test fun micPermissionRequestEnablesPtt() {
        startServer(); openConnect()
        compose.onNodeWithText("Allow microphone").performClick()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            grantMic()
            // Robolectric shows no dialog, so the result is delivered by hand; calling grantMic
            // first makes any later permission check agree with it.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.onNodeWithText("Allow microphone").assertDoesNotExist()
        connectButton.performClick()
        waitFor("STANDING BY")
        hold(); waitFor(" TX ")
    }
}
