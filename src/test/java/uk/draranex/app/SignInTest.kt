/*
 * Checks sign-in through the real form. A successful sign-in stores the email and a token and
 * opens Connect, and a rejected password shows the server's detail text and stores nothing. The
 * button stays disabled until the email, password and app code all look valid.
 */
package uk.draranex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.draranex.app.data.Store

class SignInTest : AppTestBase() {
    @Test fun signInKeepsTokenAndShowsConnect() {
        startServer(); launch()
        // The code is entered in lower case on purpose: RadioServer uppercases the code before
        // comparing it, so this still signs in.
        fillSignIn(ALICE, "radio-pass", "abcd2345")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("M0ABC · Alice")
        compose.onNodeWithText("Worldwide (91)").assertExists()
        val store = Store(app)
        assertEquals(ALICE, store.email)
        assertEquals(true, store.token != null)
    }

    @Test fun wrongPasswordShowsServerDetail() {
        startServer(); launch()
        fillSignIn(ALICE, "wrong", "ABCD2345")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Wrong email or password")
        assertEquals(null, Store(app).token)
    }

    @Test fun signInButtonNeedsEmailPasswordAndCode() {
        startServer(); launch()
        // An address without @ must keep the button disabled.
        fillSignIn("m0abc.example.org", "radio-pass", "ABCD2345")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        fillSignIn(ALICE, "", "ABCD2345")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        // A seven-character code keeps the button off, and typing one more character enables it.
        fillSignIn(ALICE, "radio-pass", "ABCD234")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("App code").performTextInput("5")
        compose.onNodeWithText("Sign in").assertIsEnabled()
    }
}
