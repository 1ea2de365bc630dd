/*
 * Checks three rules the app's lists depend on: which aliens an AlienFilter lets through, how
 * Scenario.matchesSearch matches typed words, and how toSmallCaps styles text. Each test builds
 * its own inputs, so none depends on the bundled catalog.
 */
package net.mibevia.cosmicgenerator

import android.text.style.RelativeSizeSpan
import net.mibevia.cosmicgenerator.fragments.AlienFilter
import net.mibevia.cosmicgenerator.fragments.Scenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the catalog, the reference and the cards rest on.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only name, level, game and setup vary, with setup as the ninth constructor argument; power
     * and description stay fixed.
     */
    private fun alien(name: String, level: Int = 0, game: String = "Encounter", setup: String = "") =
        Scenario(name, game, level, "Power to Test", "Does <i>things</i>.", "", "", "", setup, "")

    @Test
    fun filterChecksLevelGameSetupAndExcludedNames() {
        val filter = AlienFilter()
        filter.setGames(setOf("Encounter"))
        assertTrue(filter.accepts(alien("A")))
        assertFalse(filter.accepts(alien("A", game = "Storm")))

        // With these flags the test expects levels 1 and 3 to be rejected and level 2 to be
        // accepted.
        filter.setLevels(true, false, true)
        assertFalse(filter.accepts(alien("A", level = 1)))
        assertTrue(filter.accepts(alien("A", level = 2)))
        assertFalse(filter.accepts(alien("A", level = 3)))

        val color = alien("C", setup = "color")
        val board = alien("B", setup = "board")
        // Mode 0 accepts every setup, 1 rejects only "color", and 2 rejects any non-empty setup
        // but still accepts an alien with none.
        filter.setSetupFilter(0)
        assertTrue(filter.accepts(color) && filter.accepts(board))
        filter.setSetupFilter(1)
        assertFalse(filter.accepts(color))
        assertTrue(filter.accepts(board))
        filter.setSetupFilter(2)
        assertFalse(filter.accepts(board))
        assertTrue(filter.accepts(alien("A")))

        filter.setExcludedNames(setOf("A"))
        assertFalse(filter.accepts(alien("A")))
        // The test expects a null set to leave the earlier exclusion of A in force.
        filter.setExcludedNames(null)
        assertFalse(filter.accepts(alien("A")))
    }

    @Test
    fun searchMatchesAnyWordInNamePowerOrDescription() {
        val alien = Scenario("Heron", "Encounter", 0, "Power to Wait", "Skips a turn.", "", "", "", "", "")
        // Case is ignored, and a query matches when any one of its words appears: "wait" in the
        // power, "turn" in the description.
        assertTrue(alien.matchesSearch("HER"))
        assertTrue(alien.matchesSearch("nothing wait"))
        assertTrue(alien.matchesSearch("turn"))
        assertFalse(alien.matchesSearch("ferry boat"))
    }

    @Test
    fun smallCapsShrinksTheLowerCaseRunsOnly() {
        val text = "Hello world".toSmallCaps()
        assertEquals("HELLO WORLD", text.toString())
        val spans = text.getSpans(0, text.length, RelativeSizeSpan::class.java)
            .map { text.getSpanStart(it) until text.getSpanEnd(it) }
        // Only the lower-case runs "ello" and "orld" shrink; H at 0, the space at 5 and W at 6
        // keep full size.
        assertEquals(listOf(1 until 5, 7 until 11), spans)
    }
}
