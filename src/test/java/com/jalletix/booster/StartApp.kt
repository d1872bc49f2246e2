package com.jalletix.booster

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (mvn test -Dtest=StartApp): MainActivity under Robolectric against the
 * backend stand-in, run as a user runs it; saves the screen it reaches and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = start(MainActivity::class.java)
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        waitFor { !vm.booting }
        pump(500)
        val out = File("target/start/screen.png").absoluteFile.apply { parentFile!!.mkdirs() }
        out.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("API URL: ${vm.apiUrl}")
        println("Screen: $out")
        activity.texts().forEach { println("  $it") }
    }
}
