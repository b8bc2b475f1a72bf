/*
 * Exercises the Connect screen against RadioServer: resuming with a stored token, website links,
 * the conditions that enable or disable Connect, reflector search, reaching the Radio screen,
 * tuning, and falling back when the token or the link fails. Each test edits the server's data
 * before or during the run to produce its case. It then checks the screen, and where needed it
 * reads Store to see what the app kept.
 */
package uk.draranex.app

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uk.draranex.app.data.Store

class ConnectTest : AppTestBase() {
    private fun pickMode(label: String) {
        // Opens the mode menu through the first clickable node reading DMR, the current mode, and
        // then taps the wanted label.
        compose.onAllNodes(hasText("DMR") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText(label).performClick()
    }

    @Test fun resumesWithStoredToken() {
        startServer(); openConnect()
        waitFor("M0ABC · Alice")
        compose.onNodeWithText("Worldwide (91)").assertExists()
    }

    @Test fun unknownTokenReturnsToSignIn() {
        startServer()
        // The server never issued this token and answers it with 401 not signed in; the app is
        // expected to drop the token and show Sign in.
        Store(app).apply { serverUrl = server.url; token = "stale" }
        launch()
        waitFor("not signed in")
        compose.onNodeWithText("Sign in").assertExists()
        assertNull(Store(app).token)
    }

    @Test fun websiteLinksOpenBrowser() {
        startServer(); launch()
        // A trailing slash is typed deliberately, and the signup link must still come out with a
        // single slash.
        compose.onNodeWithText("Server URL").performTextReplacement(server.url + "/")
        compose.onNodeWithText("No account yet? Create one").performClick()
        val signup = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, signup.action)
        assertEquals(server.url + "/account/signup", signup.dataString)
        fillSignIn(ALICE, "radio-pass", "ABCD2345")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Account")
        compose.onNodeWithText("Account").performClick()
        assertEquals(server.url + "/account", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun connectButtonFollowsTargetEchoAndMissingFeature() {
        startServer(); openConnect()
        // An empty target disables Connect, and tapping a suggestion fills it again.
        compose.onNodeWithText("Target").performTextReplacement("")
        connectButton.assertIsNotEnabled()
        compose.onNodeWithText("UK (235)").performClick()
        connectButton.assertIsEnabled()
        // D-STAR lacks a feature, which echo lets through without a target.
        pickMode("D-STAR")
        waitFor("Echo test is on for this mode (set on the website)")
        connectButton.assertIsEnabled()
    }

    @Test fun missingFeatureWithoutEchoBlocksConnect() {
        // With echo off for D-STAR, the missing registration now blocks Connect, the opposite of
        // the case above.
        startServer { profile(this, "dstar").put("echo", false) }
        openConnect(); pickMode("D-STAR")
        waitFor("Add your D-STAR registration on the website")
        connectButton.assertIsNotEnabled()
    }

    @Test fun uncheckedModeAsksForSetup() {
        startServer { profile(this, "dmr").put("checked", false) }
        openConnect()
        compose.onNode(hasText("Set up audio") and hasClickAction()).assertIsEnabled()
    }

    @Test fun blockedAndUnapprovedAccountsAreTold() {
        startServer { account(ALICE, this).put("blocked", true) }
        openConnect()
        waitFor("Your account is blocked. Contact the DraraNex team.")
        connectButton.assertIsNotEnabled()
        // Closes the first activity and server, so the second case starts fresh with BOB's account
        // unapproved.
        stop(); startServer { account(BOB, this).put("approved", false) }
        openConnect(BOB)
        waitFor("Your account is waiting for approval. You can set up your audio until then.")
    }

    @Test fun searchFillsReflectorTarget() {
        startServer(); openConnect(); pickMode("D-STAR")
        compose.onNodeWithText("Search").performTextInput("uk")
        waitFor("XLX235")
        // The server keeps hosts whose id, name or description contains the query, ignoring case,
        // so the query uk drops REF001.
        compose.onNodeWithText("REF001").assertDoesNotExist()
        compose.onNodeWithText("XLX235").performClick()
        compose.onNodeWithText("Target").assert(hasText("XLX235C"))
        compose.onNodeWithText("Search").performTextReplacement("zzz")
        waitFor("No reflectors found")
    }

    @Test fun connectShowsRadioAndServerErrorReturns() {
        startServer(); connectDmr()
        compose.onNodeWithText("TG 91 Worldwide").assertExists()
        compose.onNodeWithText("Connected · BrandMeister").assertExists()
        compose.onNodeWithText("Disconnect").performClick()
        waitFor("Disconnected")
        // account() returns the server's own object, and the new list leaves out the network just
        // used, so the next connect gets Unknown network; the app is expected to stay on Connect.
        account(ALICE).put("networks", JSONArray(listOf(2, 3)))
        connectButton.performClick()
        waitFor("Unknown network")
        connectButton.assertExists()
    }

    @Test fun tuneByChipAndTypedDigits() {
        startServer(); connectDmr()
        compose.onNodeWithText("UK").performClick()
        waitFor("TG 235 UK")
        waitFor("Now on 235", substring = true)
        // lastTarget is kept per network id, here 1, the network that connectDmr uses.
        assertEquals("235", Store(app).lastTarget(1))
        // The typed text includes TG and a space, yet only 2350 is expected to be tuned and
        // stored.
        compose.onNodeWithText("Talkgroup or ID").performTextInput("TG 2350")
        compose.onNodeWithText("Go").performClick()
        waitFor("Now on 2350", substring = true)
        assertEquals("2350", Store(app).lastTarget(1))
    }

    @Test fun linkDropReturnsToConnect() {
        startServer(); connectDmr()
        server.stop()
        // Shutting down the server drops the socket; runCatching swallows the failed assertion
        // until Connect appears.
        compose.waitUntil(10_000) { runCatching { connectButton.assertExists() }.isSuccess }
    }

    @Test fun refreshAndSignOut() {
        startServer(); openConnect()
        waitFor("M0ABC · Alice")
        // The edit reaches the server's live data, so the next Refresh shows the new name.
        account(ALICE).put("name", "Alicia")
        compose.onNodeWithText("Refresh").performClick()
        waitFor("M0ABC · Alicia")
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Sign in")
        assertNull(Store(app).token)
    }
}
