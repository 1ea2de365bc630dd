/*
 * Checks that a fresh start shows the Generator page: its toolbar title, and a status line
 * counting nine aliens, which the assert message prints on failure.
 */
package net.mibevia.cosmicgenerator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CosmicActivityTest {
    @Test
    fun startsOnTheGeneratorPage() {
        val activity = startApp().get()

        assertEquals("Generator", activity.supportActionBar!!.title)
        assertTrue(activity.status(), activity.status().startsWith("9 aliens left"))
    }
}
