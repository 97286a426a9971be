// The start command, not a test: runs the app in its host, Robolectric, as Android starts it (DzApp,
// then MainActivity), with the host stand-ins registered, an optional intent taken from the command
// line (-Ddz.view=URL to view, -Ddz.share=TEXT to share), and saves a PNG of the screen under
// target/. Named so that the normal test run leaves it out; the README gives its command.
package com.garsanix.dzbrowser.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.WindowManagerGlobal
import com.garsanix.dzbrowser.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-mdpi", shadows = [FileChooserStub::class])
class StartApp {

    @Test
    fun start() {
        HostStubs.register()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("dz.view")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("dz.share")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // Each window is drawn on one bitmap: the activity, then any dialog centred over it, as
        // Compose's dialogs are (Robolectric places every window at 0,0).
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (view in WindowManagerGlobal.getInstance().windowViews) {
            canvas.save()
            if (view !== screen) {
                canvas.drawColor(0x66000000)
                canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            }
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : ${file.absolutePath}")
    }
}
