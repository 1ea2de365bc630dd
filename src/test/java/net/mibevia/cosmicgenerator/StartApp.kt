/*
 * Launches CosmicActivity with the launcher's intent and lets the main looper finish the work it
 * posts. It then draws the whole decor view into an ARGB bitmap and saves it as PNG. Native
 * graphics mode makes the picture a real rendering.
 */
package net.mibevia.cosmicgenerator

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app as the launcher does and saves the whole window as target/cosmic.png:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(CosmicActivity::class.java, launch).setup().get()
        // Without this, work posted during start-up would not yet appear in the drawing.
        ShadowLooper.idleMainLooper()

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/cosmic.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
