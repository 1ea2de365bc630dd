/*
 * Robolectric tests of catalog loading: the bundled asset aliens2.json, a private file of the same
 * name and the version stored under data_pref_version decide which catalog a started app reads,
 * checked through its status line.
 */
package net.mibevia.cosmicgenerator

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun bundled() = app.assets.open("aliens2.json").readBytes()
    private fun privateCopy() = app.openFileInput("aliens2.json").readBytes()

    /**
     * commit, not apply, so the version is written before the app is started.
     */
    private fun savePrivateCopy(version: Int, text: String) {
        app.openFileOutput("aliens2.json", Context.MODE_PRIVATE).use { it.write(text.toByteArray()) }
        prefs().edit().putInt("data_pref_version", version).commit()
    }

    @Test
    fun firstStartShowsTheBundledCatalogAndSavesItsCopy() {
        val activity = startApp().get()

        assertTrue(activity.status().startsWith("9 aliens left"))
        assertArrayEquals(bundled(), privateCopy())
        assertEquals(12, prefs().getStringSet("data_alien_names", null)!!.size)
        assertEquals(1, prefs().getInt("data_pref_version", -1))
    }

    @Test
    fun privateCopyIsReadAndReplacedOnlyByAHigherBundledVersion() {
        // Stored version 5 beats the bundled 1, so the copy stays; stored 0 loses, so the file
        // becomes the bundled bytes while this start still reports one alien.
        savePrivateCopy(5, catalog(5))
        assertTrue(startApp().get().status().startsWith("1 alien left"))
        assertEquals(catalog(5), String(privateCopy()))

        savePrivateCopy(0, catalog(0))
        assertTrue(startApp().get().status().startsWith("1 alien left"))
        assertArrayEquals(bundled(), privateCopy())
        assertEquals(1, prefs().getInt("data_pref_version", -1))
    }

    @Test
    fun brokenPrivateCopyGivesAnEmptyCatalog() {
        // The stored version equals the bundled one, so the truncated text is kept and read.
        savePrivateCopy(1, "{\"version\": 2, \"list\": [")

        assertTrue(startApp().get().status().startsWith("0 aliens left"))
    }
}
