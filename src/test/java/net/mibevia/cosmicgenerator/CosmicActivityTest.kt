package net.mibevia.cosmicgenerator

import android.support.v7.widget.AppCompatTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CosmicActivityTest {
    @Test
    fun startsOnTheGeneratorPage() {
        val activity = Robolectric.setupActivity(CosmicActivity::class.java)
        ShadowLooper.idleMainLooper()

        assertEquals("Generator", activity.supportActionBar!!.title)
        val status = activity.findViewById<AppCompatTextView>(R.id.txtStatus).text.toString()
        assertTrue(status, status.startsWith("9 aliens left"))
    }
}
