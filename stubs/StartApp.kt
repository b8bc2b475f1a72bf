// Stand-in for the device: starts the app the way a user does, MainActivity under Robolectric, with the
// stand-in server (RadioServer) on loopback and the Server URL pointed at it, then saves a picture of
// the screen to target/start-screen.png. Run by the README's start command, not by the test suite.
package uk.draranex.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.draranex.app.MainActivity
import uk.draranex.app.data.Store

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test fun start() {
        AndroidKeyStore.install()
        val server = RadioServer().start()
        Store(ApplicationProvider.getApplicationContext()).serverUrl = server.url
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                val file = File("target/start-screen.png")
                file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("MainActivity started against ${server.url}; screen saved to ${file.absolutePath}")
            }
        }
        server.stop()
    }
}
