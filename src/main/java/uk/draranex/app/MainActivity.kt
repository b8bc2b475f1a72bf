/*
 * Hosts the whole Compose UI in one activity: the view model's screen value picks which of four
 * screens is drawn. A microphone-permission flag and a lambda that asks for the permission are
 * passed to the screens that record. The flag starts from the current grant and is updated when
 * the request returns, so those screens recompose without restarting the activity.
 */
package uk.draranex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import uk.draranex.app.ui.AudioSetupScreen
import uk.draranex.app.ui.ConnectScreen
import uk.draranex.app.ui.RadioScreen
import uk.draranex.app.ui.Screen
import uk.draranex.app.ui.SignInScreen
import uk.draranex.app.ui.YlTheme
import uk.draranex.app.ui.YlViewModel

/** The app's start: shows the screen that the view model names. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and the
     * chosen screen is not lost on rotation.
     */
    private val vm: YlViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Kept across recompositions but not across activity re-creation, where it is read
            // again from the system.
            var hasMic by remember {
                mutableStateOf(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED)
            }
            val micRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                hasMic = it
            }
            val askMic = { micRequest.launch(Manifest.permission.RECORD_AUDIO) }
            YlTheme {
                Surface(Modifier.fillMaxSize()) {
                    when (vm.screen) {
                        Screen.SignIn -> SignInScreen(vm)
                        Screen.Connect -> ConnectScreen(vm, hasMic, askMic)
                        Screen.AudioSetup -> AudioSetupScreen(vm, hasMic, askMic)
                        Screen.Radio -> RadioScreen(vm, hasMic)
                    }
                }
            }
        }
    }
}
