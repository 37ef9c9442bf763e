/*
 * Points ExampleActivity at the services through system properties and the companion
 * voiceHttpClient, all set before the activity is built, because the activity reads them when it
 * sets up its controller.
 */
package com.lanlatra.sdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lanlatra.sdk.stubs.AndroidKeyStoreStandIn
import com.lanlatra.sdk.stubs.ChatServiceStandIn
import com.lanlatra.sdk.stubs.StandInTls
import com.lanlatra.sdk.stubs.VoiceServiceStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the chat and voice service stand-ins, runs [ExampleActivity] on them under Robolectric and saves a
 * screenshot of the widget to the file that `lanlatra.example.screenshot` names.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleLauncher {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        // use closes the chat service at the end; the voice service is closed by the explicit call
        // at the bottom.
        ChatServiceStandIn().use { service ->
            val voice = VoiceServiceStandIn("example-credential")
            System.setProperty("lanlatra.example.service", service.origin)
            System.setProperty("lanlatra.example.voice", voice.origin)
            ExampleActivity.voiceHttpClient = StandInTls.trustingClient()
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val root = activity.window.decorView
            // The widget loads its content from the service in the background.
            repeat(50) {
                // Fifty 100 ms sleeps give background loading about 5 s, and after each one the
                // tasks queued on the main looper are run.
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The qualifiers set a 360x640 dp screen at xhdpi, twice the base density, so about
            // 720x1280 pixels.
            val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screenshot))
            val file = File(System.getProperty("lanlatra.example.screenshot", "target/example-widget.png")).absoluteFile
            // Quality 100 has no effect for PNG, which is lossless.
            file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Example widget screenshot: $file")
            voice.close()
        }
    }
}
